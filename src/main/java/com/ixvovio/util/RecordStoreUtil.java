package com.ixvovio.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Provides convenience utility methods that assist in the management of
 * record stores.
 */
public class RecordStoreUtil
{
    private static Random random = null;
    
    public static int randomInRange( int a, int b ) {
        // Both ends are inclusive and may come in either order: randomInRange(5, 2) yields 2..5.
        return ( Math.min(a,b) + RecordStoreUtil.randomBelow( 1 + Math.abs(b-a) ) );
    }

    /**
     * range must be positive; zero throws ArithmeticException. The generator is created on first
     * use, seeded from the clock.
     */
    public static int randomBelow( int range ) {
        if( random == null ) {
            random = new Random( System.currentTimeMillis() );
        }
        return (Math.abs(random.nextInt())%range);
    }

    /**
     * buildKey(3, 15, 1, 2, 4, 9) gives "3_15_1_2_4_9".
     */
    public static String buildKey( int day, int minute, int swarm, int from, int to, int upperLimit )
    {
        StringBuffer key = new StringBuffer();
	key.append( day );
	key.append( "_" );
	key.append( minute );
	key.append( "_" );
	key.append( swarm );
	key.append( "_" );
	key.append( from );
	key.append( "_" );
	key.append( to );
	key.append( "_" );
	key.append( upperLimit );

	return key.toString();
    }
    
    /**
     * Only length 2, 4 or 8 is hashed; any other length returns hash unchanged. bar1 is mixed in
     * before bar2, and bytes are added as signed values -128..127.
     */
    public static int computeHash( int hash, byte [] bar1, byte [] bar2, int length )
    {
	if( length == 2 || length == 4 || length == 8 )
	{
	    if( bar1 != null )
	    {
		int ii = 0;
		while( ii < bar1.length )
		{
		    hash += bar1[ii];
		    hash += hash << 10;
		    hash ^= hash >> 6;
		    ii++;
		}
	    }

	    if( bar2 != null )
	    {
		int jj = 0;
		while( jj < bar2.length )
		{
		    hash += bar2[jj];
		    hash += hash << 10;
		    hash ^= hash >> 6;
		    jj++;
		}
	    }

	    hash += hash << 3;
	    hash ^= hash >> 11;
	    hash += hash << 15;

	    if( length != 4 )
	    {
		// Folds the high and low 16 bits together, giving 0..0xFFFF for length 2.
		hash = ( ( hash >> 16 ) & 0xFFFF ) ^ ( hash & 0xFFFF );

		if( length != 2 )
		{
		    // Length 8 folds once more, giving 0..0xFF.
		    hash = ( ( hash >> 8 ) & 0x00FF ) ^ ( hash & 0x00FF );
		}
	    }
	}

	return hash;
    }

    /**
      * Writes data to a record store.
      * @param filename the name of the record store
      * @return the success or failure of the write operation
      */
    public static boolean writeRecord( String filename, int index, byte [] data ) {
        boolean result = true;
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore( filename, true );
            byte [] add = new byte[]{(byte)0};
            // Pads with one-byte zero records until the ID exists, so an empty store and index 3
            // adds records 1, 2 and 3. This relies on IDs running from 1 with no gaps.
            while( rs.getNumRecords() < index ) {
                rs.addRecord(add,0,add.length);
            }
            rs.setRecord( index, data, 0, data.length );

            rs.closeRecordStore();
        } catch( Exception ex ) {
            result = false;
            // The store is closed even on failure; errors from closing are ignored.
            if( rs != null ) try { rs.closeRecordStore(); } catch( Exception e ) { }
        }

        return result;
    }

    /**
      * Reads data from a record store.
      * @param filename the name of the record store
      */
    public static byte [] readRecord( String filename, int index )
    {
	byte [] data = null;
	RecordStore rs = null;
	
        try
        {
            // Opening with create set means a read of a missing store creates it empty and then
            // yields null.
            rs = RecordStore.openRecordStore( filename, true );
            data = new byte[ rs.getRecordSize(index) ];
            System.arraycopy( rs.getRecord( index ), 0, data, 0, data.length );
        }
	catch( InvalidRecordIDException ex )
	{
	}
	catch( Exception ex )
	{
	}
	finally
	{
	    if( rs != null )
	    {
		try
		{
		   rs.closeRecordStore();
		}
		catch( Exception ex )
		{
		}
	    }
	}
	// Null when the store or record could not be read.
	return data;
    }

    
	
    
    public static void touchStore(String filename){//do nothing
    }
    /**
     * Deletes a record store if it exists.
     * @param name name of the store to be deleted
     */
    public static void deleteStore(String name)
    {
        try
        {
            RecordStore.deleteRecordStore( name );
        }
        catch( Exception ex )
        {
        }
    }

    /**
      * Reads a record and returns it as an input stream.
      *
      * @param filename the name of the record store
      * @return an input stream to the record
      */
    public static DataInputStream readRecordStream( String filename, int index ) {
        DataInputStream stream = null;
        // Null when the record could not be read.
        byte [] buffer = readRecord( filename, index );
        if( buffer != null ) {
            stream = new DataInputStream( new ByteArrayInputStream(buffer) );
        }
        return stream;
    }

    public static int getAvailableSize(String storeName){
	int availSize = -1;
	try{
	    // The store is not created here, so a missing store yields -1.
	    RecordStore rs = RecordStore.openRecordStore(storeName,false);
	    availSize = rs.getSizeAvailable();    
	    rs.closeRecordStore();
        }catch( Exception ex ) {
        }	
	return availSize;
    }
    

}
