/*
 * Reads unsigned bytes and 16-bit big-endian values from byte arrays and writes integers into them
 * big-endian. It also derives an 8-byte key by hashing kh and then an underscore-joined string of
 * six integers with RecordStoreUtil.computeHash, and stores the same 4-byte hash twice.
 */
package com.ixvovio.util;

/**
 * A utility class that provides utility methods that relate to processing bytes.
 */
public class ByteUtil
{

    public static byte[] buildKeyBytes(int sp1, int sp2, int sp3, int sp4, int sp5, int sp6, String kh )
	{
	    String key =
		RecordStoreUtil.buildKey(sp1, sp2, sp3, sp4, sp5, sp6);

	    int hash = RecordStoreUtil.computeHash(
			    RecordStoreUtil.computeHash(
				0, null, kh.getBytes(), 4), null, key.getBytes(), 4);

	    byte [] bytes = new byte[8];

	    ByteUtil.writeBigEndian(hash, 4, bytes, 0);
	    ByteUtil.writeBigEndian(hash, 4, bytes, 4);

	    return bytes;
	}

    public static int unsignedByteAt(byte[] array, int index)
	{
	    int b = array[index];

	    return (b < 0) ? (b + 256) : b;
	}

    public static int readUnsignedShort(byte[] array, int start)
	{   
	    return (unsignedByteAt(array, start) << 8) + unsignedByteAt(array, start+1);
	}

    public static void writeBigEndian(long value, int size, byte[] array, int start)
	{
	    for(int i=0;i<size;i++){
		// Bytes are filled from the end backwards, so value 0x1234 with size 2 yields 0x12 then
		// 0x34; bits beyond size bytes are dropped.
		array[start+size-i-1] = (byte) (value & 0xFF);
		value >>= 8;
	    }
	}


}
