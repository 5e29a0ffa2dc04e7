/*
 * Loads game resources from bundled files or from one record store per type into a per-type cache,
 * with one shared flag byte per entry that tracks its state. The constructor lays out the cache
 * and the flat entry offsets. start runs run on a new thread, which calls checkSecurity to create
 * or read the "sec" store and, on result 0, calls loadAll to preload flagged entries while a
 * progress form is shown. The getters load entries lazily through loadResource, which sets the
 * loaded flag, and unload clears that flag. run passes its outcome code to the MIDlet's
 * onSystemMessage.
 */
package com.ixvovio.resource;

import com.ixvovio.game.GameMIDlet;
import com.ixvovio.game.ResourceTable;
import com.ixvovio.wnet.TaskWorker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Central resource loading and cache manager.
 */
public class ResourceLoader implements Runnable {

	// resource counts per type 
	static final int[] sizes = ResourceTable.counts;
	// flags per resource entry 
	static final byte[] flags = ResourceTable.flags;

	// entry flags: 0x01 stored in record store, 0x02 bundled file,
	// 0x04 preload, 0x08 loaded, 0x10 record present,
	// 0x20 indexed image kept as raw bytes

	// index of each type's first entry; [0] holds the total count 
	int[] offsets;

	// resource containers per type 
	Object[][] cache;
	// record stores opened while loading
	RecordStore[] stores;

	// resource filename extensions 
	public static final String[] extensions = {null, ".png", ".mid", ".str", null, ".dat", ".plt"};

	// progress indication 
	int progressValue = 0;
	/**
	 * The current pass in loadAll, from 0 to 2 for each type.
	 */
	int passes = 0;

	/**
	 * Created by showLoading with the total entry count as its maximum; loadAll advances it and
	 * drops it when finished.
	 */
	Gauge progressGauge = null;

	// Reference to the owning MIDlet
	GameMIDlet midlet;

	// Reference to the TaskWorker
	TaskWorker network = null;

	// Values read from the "sec" record store
	String version = null;
	String storedName = null;
	/**
	 * An 8 KB scratch buffer that exists only while loadAll runs. loadResource reuses it and
	 * allocates its own array when it is null.
	 */
	private byte[] buffer = null;

	public String status = null;

	/**
	 * Set by each constructor so the static readInto can find bundled resources through
	 * getResourceAsStream.
	 */
	private static Class ownerClass;
	/**
	 * Written over a record that failed to load; loadRecordFlags counts only records longer than
	 * one byte, so this reads as absent.
	 */
	static final byte[] zeroRecord = {0};


	/**
	 * Builds the containers and offsets from the per-type counts; counts[0] is ignored and
	 * offsets[0] ends up as the total. Example: counts {x,3,0,5} give offsets {8,0,3,3}, and
	 * cache[2] stays null.
	 */
	public ResourceLoader(GameMIDlet midlet, TaskWorker network) {

		int resType;  // loops through resource types
		int offset;  // running entry index
		final int totalTypes;

		this.network = network;
		this.midlet = midlet;
		ownerClass = getClass();

		int sum = 0;

		totalTypes = sizes.length;  // number of resource types

		offset = 0;

		cache = new Object[totalTypes][];
		stores = new RecordStore[totalTypes];

		offsets = new int[totalTypes];

		// make resource containers
		for (resType = 1; resType < totalTypes; resType++) {

			sum = sizes[resType];
			if (sum > 0) {
				cache[resType] = new Object[sizes[resType]];
			}
			offsets[resType] = offset;
			stores[resType] = null;

			offset += sum;
		}

		offsets[0] = offset;  // total resource count

	}


	public void release() {
		cache = null;
		buffer = null;
	}

	/**
	 * Returns 0 on success. On failure it closes and deletes "sec" and returns 4 when the store is
	 * full, 3 for other record store errors, 2 for I/O errors and 6 for anything else. A new store
	 * gets four records: the creation time as an 8-byte long, a one-byte flag, and two zero-length
	 * records that later runs read as version and stored name.
	 */
	public int checkSecurity() { // Initialize & validate
		RecordStore rsLocal = null;
		byte[] local = null;
		boolean notLocal = false;
		byte nRec = 0;

		try {

			try {
				// Opening without create throws when the store is absent, which is how a first run
				// is detected.
				rsLocal = RecordStore.openRecordStore("sec", false);
			} catch (RecordStoreException insaneidea) {
				// not found; created below
				notLocal = true;
			}

			if (notLocal) {

				long now = System.currentTimeMillis();
				rsLocal = RecordStore.openRecordStore("sec", true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
				DataOutputStream o = new DataOutputStream(baos);
				o.writeLong(now);
				o.close();
				local = baos.toByteArray();
				rsLocal.addRecord(local, 0, local.length);

				// Reuses the timestamp array so that record 2 is written as its single first byte,
				// set to zero.
				local[0] = 0;
				rsLocal.addRecord(local, 0, 1);

				byte[] empty = "".getBytes();
				rsLocal.addRecord(empty, 0, empty.length);

				rsLocal.addRecord(empty, 0, empty.length);

			} else { // Exist
				byte[] nam_local = rsLocal.getRecord(1);

				ByteArrayInputStream bais = new ByteArrayInputStream(nam_local);
				DataInputStream di = new DataInputStream(bais);
				// The timestamp is read but not kept; a record shorter than 8 bytes throws here
				// and gives result 2.
				di.readLong();

				nam_local = rsLocal.getRecord(2);
				if (nam_local != null) {
					nRec = nam_local[0];
				}

				nam_local = rsLocal.getRecord(3);
				if (nam_local != null) {
					version = new String(nam_local);
				}

				local = rsLocal.getRecord(4);
				if (local != null) {
					storedName = new String(local);
				}
			}

			// mark record 2 as set
			if (nRec == 0) {
				// On a new store local is still the timestamp array. On an existing one it holds
				// record 4, which may be null, so a one-byte array is made before writing 1 into
				// record 2.
				if (local == null) {
					local = new byte[1];
				}
				local[0] = 1;
				rsLocal.setRecord(2, local, 0, 1);
			}

			return 0;

		} catch (RecordStoreFullException RFE) {
			closeAndDelete(rsLocal);
			return 4;
		} catch (RecordStoreException RExcep) {
			closeAndDelete(rsLocal);
			return 3;
		} catch (IOException E) {
			closeAndDelete(rsLocal);
			return 2;
		} catch (Exception E) {
			closeAndDelete(rsLocal);
			return 6;
		} finally {
			// Runs after every return. On failure paths the store was already closed by
			// closeAndDelete, and closeStore swallows any error from closing it again.
			closeStore(rsLocal);
		}

	}

	/**
	 * The store is closed before deleting because an open record store cannot be deleted. Errors
	 * are swallowed so the caller still returns its code.
	 */
	public void closeAndDelete(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("sec");
			} catch (Exception ex) {}
			// ignore
		}
	}


	/**
	 * Loading and the progress form run on a separate thread, so the caller is not blocked.
	 */
	public void start() {

		Thread thread = new Thread(this);
		thread.start();
	}


	/**
	 * For each type that has entries, it marks which records exist and then makes up to three
	 * passes. Stored entries whose record is present, and bundled-file entries, are loaded when
	 * they are flagged preload and not yet loaded. Stored entries without a record are queued as
	 * four bytes (0, type, index, index) for processChunk. A type's passes end once processChunk
	 * reports at least as many handled as were queued, so a pass that queues nothing ends them.
	 */
	private void loadAll()
	throws IOException, RecordStoreException {
		final byte updated = 0x08;
		final byte waiting = 4;
		final byte file = 0x02;
		final int pass = 3;

		int remaining;
		int total;
		byte flag;



		int resourceType;
		int resourceIndex;

		final int RS_RECORD = 0;
		int handled = 0;
		int loadedCount = 0;

		showLoading("Initializing game");

		ByteArrayOutputStream recordBuffer = new ByteArrayOutputStream(64);
		try {
			resourceIndex = 0;
			total = sizes.length;
			// Kept for the whole load so that loadResource reads files without allocating each
			// time.
			buffer = new byte[8192];
			passes = 0;

			for (resourceType = 1; resourceType < total; resourceType++) {
				loadedCount = sizes[resourceType];
				if (loadedCount < 1) {
					continue;
				}

				loadRecordFlags(resourceType);
				for (passes = 0; passes < pass; passes++) {

					remaining = 0;
					handled = 0;

					for (int j = 0; j < loadedCount; j++) {

						flag = flags[resourceIndex + j];

						if ((flag & 0x01) != 0) {
							if ((flag & 0x10) != 0) {
								if (((flag & waiting) != 0) && (flag & updated) == 0) {
									loadResource(resourceType, j);
									progressGauge.setValue(++progressValue);
									Thread.yield();
								}
							} else {
								// queue the missing record for processChunk
								recordBuffer.write(RS_RECORD);
								recordBuffer.write(resourceType);
								// ByteArrayOutputStream.write keeps only the low byte of each
								// value.
								recordBuffer.write(j);
								recordBuffer.write(j);
								++remaining;
							}
						} else {
							if (((flag & file) != 0) && (((flag & waiting) != 0) && ((flag & updated) == 0))) {
								loadResource(resourceType, j);
							}

							progressGauge.setValue(++progressValue);
							Thread.yield();
						}
					}

					if (recordBuffer.size() > 0) {
						handled = processChunk(resourceType, recordBuffer.toByteArray());
					}

					// Emptied after every pass so that the next pass queues only what is still
					// missing.
					recordBuffer.reset(); // size=0
					System.gc();

					// stop once all queued records were handled
					if (handled >= remaining) {
						break;
					}
				}

				// Moves the flat index to the next type's first entry, in the same way the
				// constructor built offsets.
				resourceIndex += loadedCount;
			}
			progressGauge = null;

		} finally {
			// cleanup
			if (stores != null) {
				// Closes every store opened by loadRecordFlags, even when loading threw.
				total = stores.length;
				for (resourceType = 1; resourceType < total; resourceType++) {

					closeStore(stores[resourceType]);
				}
			}
			stores = null;
			buffer = null;
		}

	}


	int processChunk(int kind, byte[] data) throws IOException, RecordStoreException {
		// Returns how many queued records were handled; none here.
		return 0;
	}


	/**
	 * The low 16 bits give the image index and the bits above give the palette, e.g. 0x00020005
	 * means image 5 with palette 2.
	 */
	public Image getImage(int cacheCode) {

		return getImageWithPalette(cacheCode & 0xFFFF, cacheCode >> 16);
	}


	/**
	 * Indexed images are cached as encoded bytes and decoded on every call, so each call returns a
	 * new Image; other images are returned straight from the cache. A nonzero palette copies the
	 * bytes and overwrites them from offset 41 with the type-6 palette resource, so the cached
	 * bytes stay unchanged.
	 */
	public Image getImageWithPalette(int imageIndex, int paletteIndex) {

		Image img = null;

		final int IMAGE = 1;
		final int PALETTE = 6;
		final byte INDEXED = 0x20;
		final int PALETTE_OFFSET = 41;

		// When the load fails the slot stays null, because loadResource swallows the error.
		if (cache[IMAGE][imageIndex] == null) {
			loadResource(IMAGE, imageIndex);
		}

		if ((flags[offsets[IMAGE] + imageIndex] & INDEXED) != 0) {
			byte[] data = (byte[]) cache[IMAGE][imageIndex];
			byte[] creator = null;
			// Palette 0 keeps the image's own palette, so the cached bytes are decoded without a
			// copy.
			if (paletteIndex == 0) {
				creator = data;
			} else { // new palette
				creator = new byte[data.length];
				byte[] palette = getBytes(PALETTE, paletteIndex);
				System.arraycopy(data, 0, creator, 0, creator.length);
				System.arraycopy(palette, 0, creator, PALETTE_OFFSET, palette.length);
			}
			img = Image.createImage(creator, 0, creator.length);
		} else {
			img = (Image) cache[IMAGE][imageIndex];
		}
		return img;
	}

	/**
	 * Loads the entry on first use and returns null when that load failed.
	 */
	public byte[] getBytes(int cat, int resIdx) {
		// Ensure loaded
		if (cache[cat][resIdx] == null) {
			loadResource(cat, resIdx);
		}
		return (byte[]) cache[cat][resIdx];
	}


	/**
	 * Returns at once if the entry is already loaded. Stored entries come from the type's record
	 * store and bundled ones from "/<index><extension>", e.g. type 1, index 7 gives "/7.png". An
	 * entry with neither flag, or any exception, leaves the entry unloaded and the caller is not
	 * told. Type 1 becomes a decoded Image unless it is indexed, and type 3 keeps nothing but is
	 * still marked loaded. Other types and indexed images become a byte array trimmed to the
	 * length read.
	 */
	public void loadResource(int catIdx, int resIdx) {
		// Resource loaded?
		try {
			int flatIndex = offsets[catIdx] + resIdx;
			final int LOADED = 8;
			if ((flags[flatIndex] & LOADED) != 0) {
				return;
			}

			final int STORED = 0x01;
			final int FILE = 0x02;

			if ((flags[flatIndex] & STORED) != 0) {
				readRecord(null, catIdx, resIdx);
			} else {
				if ((flags[flatIndex] & FILE) == 0) {
					throw new IOException("err res:" + catIdx + "," + resIdx);
				}

				final int PALETTE_SWAP = 0x20;
				final int IMAGE_CAT = 1;
				final int RAW_CAT = 3;

				String fullPath = null;

				StringBuffer path = new StringBuffer(8);
				path.append('/');
				path.append(resIdx);
				path.append(extensions[catIdx]);
				fullPath = path.toString();

				// indexed images are kept as raw bytes
				int actualCat = (((flags[flatIndex] & PALETTE_SWAP) != 0) ? 0 : catIdx);

				switch (actualCat) {

					case IMAGE_CAT:
						cache[IMAGE_CAT][resIdx] = Image.createImage(fullPath);
						break;

					case RAW_CAT:
						break;

					default:
						// Outside loadAll a fresh 8 KB array is used, and only the first 8192
						// bytes of a file are kept either way.
						byte[] buf = buffer;
						if (buf == null) {
							buf = new byte[8192];
						}
						int br = readInto(path.toString(), buf);

						// trim to the bytes actually read
						byte[] data = new byte[br];
						System.arraycopy(buf, 0, data, 0, br);
						cache[catIdx][resIdx] = data;
						break;
				}
			}

			// Set only after a successful load, so a failed entry is tried again on its next
			// access.
			flags[flatIndex] |= LOADED;
			// Set loaded flag
			if (catIdx == 1 && resIdx == 1) {
				// Image 1 is the splash, so once it loads the loading screen is rebuilt to show
				// it.
				showLoading("Initializing game");
			}

		} catch (Exception e) {
			// ignore
		}
	}


	/**
	 * Reads until end of stream or until the buffer is full. A full buffer ends the loop because
	 * the remaining length is 0 and read returns 0.
	 */
	public static int readInto(String resPath, byte[] buffer)
	throws IOException {
		InputStream in = ownerClass.getResourceAsStream(resPath);
		DataInputStream din = new DataInputStream(in);

		int numRead = 0;
		int capacity = buffer.length;
		int n = 0;
		while ((n = din.read(buffer, numRead, capacity - numRead)) >= 1) {
			numRead += n;
		}
		in.close();
		return numRead;
	}


	/**
	 * Shows the label, then the splash when type-1 entry 1 is cached or can be loaded from a
	 * bundled file, then a new gauge from 0 to the total entry count starting at the current
	 * progress. Storing the gauge in progressGauge is what lets loadAll advance the one on screen.
	 */
	public void showLoading(String label) {
		final int IMAGE = 1;
		final byte FILE = 0x02;

		Image splash = (Image) cache[IMAGE][1];
		if (splash == null) { // load from file
			if ((flags[offsets[IMAGE] + 1] & FILE) != 0) {
				splash = getImage(1);
			}
		}
		progressGauge = new Gauge(null, false, offsets[0], progressValue);
		showScreen(label, splash, progressGauge);

	}


	/**
	 * Takes the same codes as getImage, and a code that carries a palette in its upper 16 bits is
	 * ignored. Otherwise it drops the cached object and clears the loaded flag so that the next
	 * get reloads it.
	 */
	public void unload(int categoryIndex, int subIndex) {
		// flush memory

		if ((subIndex >> 16) != 0) {
			return;
		}

		final int LOADED = 8;

		int groupOffset = offsets[categoryIndex];
		cache[categoryIndex][subIndex] = null;  // frees memory
		flags[groupOffset + subIndex] = (byte) (flags[groupOffset + subIndex] & ~LOADED);

	}

	//========= PRIVATE PART

	void loadRecordFlags(int category) throws RecordStoreException {
		final int RECORDED = 0x10;

		String name = storeName(category);

		int n = 0;

		// Creates "res<category>" if it is missing and keeps it open in stores so that loadAll can
		// close it.
		if (stores[category] == null) {
			stores[category] = RecordStore.openRecordStore(name, true);
		}

		RecordStore store = stores[category];
		n = store.getNumRecords();
		int base = offsets[category];

		for (int i = 0; i < n; ++i) {

			// Record ids start at 1, so record i+1 maps to entry i, and records of one byte or
			// less are treated as absent.
			if (store.getRecordSize(i + 1) > 1) {
				flags[base + i] |= RECORDED;
			}

		}
	}


	/**
	 * Opens the type's store and reads record resIdx+1. Type 1 is decoded to an Image unless it is
	 * indexed, type 3 keeps nothing, and the rest keep raw bytes under the original type. On
	 * failure the record is overwritten with zeroRecord so later loads see it as absent, then the
	 * exception is rethrown. The store is closed in finally.
	 */
	void readRecord(RecordStore accessor, int categoryIndex, int resIdx)
			throws RecordStoreException, IOException, Exception {
		RecordStore openStore = accessor;

		try {
			String name = storeName(categoryIndex);

			openStore = RecordStore.openRecordStore(name, false);
			byte[] bytes = openStore.getRecord(resIdx + 1);
			int cat = categoryIndex;
			// indexed images are kept as raw bytes
			if ((flags[offsets[categoryIndex] + resIdx] & 0x20) != 0) {
				categoryIndex = 0;
			}

			switch (categoryIndex) {
				case 1:
					cache[categoryIndex][resIdx] = Image.createImage(bytes, 0, bytes.length);
					break;

				case 3:
					break;

				default:
					cache[cat][resIdx] = bytes;
					break;
			}


		} catch (Exception e) {
			if (openStore != null) {
				openStore.setRecord(resIdx + 1, zeroRecord, 0, 1);  // mark the record as empty
			}
			throw e;
		} finally {
			if (openStore != null) {
				closeStore(openStore);
			}
		}

	}


	/**
	 * For example, type 2 uses the store "res2".
	 */
	String storeName(int categoryIdx) {

		return "res" + categoryIdx;
	}


	/**
	 * Ignores null and swallows close errors, so it is harmless on a store that is already closed.
	 */
	public void closeStore(RecordStore rec) {
		// Closing recordstores
		if (rec != null) {
			try {
				rec.closeRecordStore();
			} catch (Exception e) {
				// ignore
			}

		}
	}


	/**
	 * checkSecurity's code is passed on, and only 0 or 5 go on to loading. A full store, or a
	 * record store error from loadAll, gives 4 with fromRemote set to "". Other I/O errors give 2
	 * and anything else gives 6.
	 */
	public void run()
	{

		final int SECURITY_ERROR = 6;
		final int STORE_FULL = 4;

		String fromRemote = null;
		int c = 1;
		try {

			c = checkSecurity();

			switch (c) {

				case 0:
				case 5:
					loadAll();
					break;

				case STORE_FULL:
					fromRemote = "";
					break;

				default:
					break;
			}
		} catch (RecordStoreException Ere) {

			c = STORE_FULL;
			fromRemote = "";

		} catch (IOException e) {
			c = 2;

		} catch (Exception W) {

			c = SECURITY_ERROR;
		}

		midlet.onSystemMessage(c, fromRemote);

	}


	/**
	 * Builds a new Form on each call and makes it current on the MIDlet's display; the image and
	 * gauge are optional.
	 */
	public void showScreen(String text, Image image, Gauge gauge) {
		Form form = new Form(null);
		if (image != null) {
			form.append(new ImageItem(null, image, Item.LAYOUT_CENTER |
				Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE, null));
		}
		form.append(text);
		if (gauge != null) {
			form.append(gauge);
		}
		Display.getDisplay(midlet).setCurrent(form);
	}

}
