/*
 * Replays JPEG files from one directory as sensor images, keyed by the number at the start of each
 * file name. The constructor loads the directory into a sorted map. getImage seeks a time and
 * stores that caller's cursor, and getNextImage then steps the same cursor one file at a time.
 * getLastImage reads the newest file, and the configuration calls return fixed answers that name
 * the module. Each read loads a whole file into memory, and a read failure yields an image left
 * uninitialized.
 */
package com.zenlania.arena.impl;

import com.zenlania.arena.SensorManagerInterface;

import eu.arena_fp7._1.Command;
import eu.arena_fp7._1.Configuration;
import eu.arena_fp7._1.ConfigurationResult;
import eu.arena_fp7._1.DataConfiguration;
import eu.arena_fp7._1.SensorManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;

public class TestSensorManagerProxy extends SensorManagerProxy {

	private static String MODULENAME = "TestSensorManagerProxy";

	private File _directory;
	/**
	 * Image files sorted by timestamp; the ascending key order is what the seek in getImage and
	 * the stepping in getNextImage rely on.
	 */
	private TreeMap<Long, File> _images = new TreeMap<Long, File>();
	/**
	 * Cursor per caller name into the keys of _images: getImage replaces it, and getNextImage
	 * creates it on first use and advances it.
	 */
	private Map<String, Iterator<Long>> _clientsPositions = new HashMap<String, Iterator<Long>>();

	private static FileFilter filterJPG = new FileFilter() {

		@Override
		public boolean accept(File pathname) {
			return pathname.exists() && pathname.canRead() && pathname.isFile()
					&& pathname.getName().toLowerCase().endsWith(".jpg");
		}

	};

	private static byte[] readFile(File file) throws IOException {
		// Open file
		RandomAccessFile f = new RandomAccessFile(file, "r");
		try {
			// Get and check length
			long longlength = f.length();
			// Casting and comparing back detects a length beyond int range, which no Java array
			// can hold.
			int len = (int) longlength;
			if (len != longlength)
				throw new IOException("File size >= 2 GB");
			// Read file and return data
			byte[] data = new byte[len];
			f.readFully(data);
			return data;
		} finally {
			f.close();
		}
	}

	private void loadDirectory(File directory) {
		this._directory = directory;
		File[] files = this._directory.listFiles(TestSensorManagerProxy.filterJPG);
		for (File file : files) {
			String name = file.getName();
			// Keeps the digits before the first non-digit, e.g. "1500.jpg" gives 1500; a name that
			// starts with a non-digit gives an empty string and parseLong throws. Files with the
			// same prefix overwrite each other, so the one listed later wins.
			String timeStampStr = name.split("\\D")[0];
			Long timeStamp = Long.parseLong(timeStampStr);
			this._images.put(timeStamp, file);
		}
	}

	public TestSensorManagerProxy(Client client, File directory) {
		super(client, new SensorManager());

		this.loadDirectory(directory);
	}

	@Override
	public DataConfiguration getSensorConfiguration() {
		DataConfiguration res = this._factory.createDataConfiguration();
		res.setId(TestSensorManagerProxy.MODULENAME);
		return res;
	}

	@Override
	public ConfigurationResult configureSensor(DataConfiguration configuration) {
		ConfigurationResult res = this._factory.createConfigurationResult();
		res.setSuccess(true);

		return res;
	}

	@Override
	public boolean onSetSensor(Command command, long replayStartTime, long synchronizedStartTime) {
		return true;
	}

	@Override
	public SensorManagerInterface.SMImage getImage(String callerName, long timeStamp) {
		SensorManagerInterface.SMImage img = new SensorManagerInterface.SMImage();

		img.initialized = false;
		if (!this._images.isEmpty()) {
			try {
				NavigableSet<Long> existingTimeStamps = this._images.navigableKeySet();
				Iterator<Long> it = existingTimeStamps.iterator();
				// The iterator is stored before it is advanced, so the caller's next getNextImage
				// continues right after the file chosen here.
				this._clientsPositions.put(callerName, it);
				// Starts at the smallest key; the loop stops at the first key not below timeStamp
				// or at the last key. With keys 100, 200, 300, a request for 150 selects 200 and a
				// request for 400 selects 300.
				Long idx = it.next();

				while (it.hasNext() && idx < timeStamp)
					idx = it.next();
				File toRead = this._images.get(idx);
				img.buffer = TestSensorManagerProxy.readFile(toRead);
				img.initialized = true;
				// Reports the requested time, not the key of the file that was read.
				img.timeStamp = timeStamp;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return img;

	}

	@Override
	public SensorManagerInterface.SMImage getNextImage(String callerName) {
		SensorManagerInterface.SMImage img = new SensorManagerInterface.SMImage();

		img.initialized = false;
		if (this._images.isEmpty())
			return img;
		Iterator<Long> it = this._clientsPositions.get(callerName);
		// A caller that never called getImage starts from the earliest image.
		if (it == null) {
			it = this._images.navigableKeySet().iterator();
			this._clientsPositions.put(callerName, it);
		}
		// Once the cursor is past the last key, every later call returns an uninitialized image.
		if (!it.hasNext())
			return img;

		Long timeStamp = it.next();
		try {
			img.buffer = TestSensorManagerProxy.readFile(this._images.get(timeStamp));
			img.initialized = true;
			img.timeStamp = timeStamp;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return img;

	}

	@Override
	public SensorManagerInterface.SMImage getLastImage(String callerName) {
		SensorManagerInterface.SMImage img = new SensorManagerInterface.SMImage();

		img.initialized = false;
		if (!this._images.isEmpty()) {
			try {
				// Reads the largest timestamp and leaves the caller's cursor untouched.
				Map.Entry<Long, File> e = this._images.lastEntry();
				img.buffer = TestSensorManagerProxy.readFile(e.getValue());
				img.initialized = true;
				img.timeStamp = e.getKey();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}
		return img;
	}

	@Override
	public Configuration getConfiguration() {
		Configuration res = this._factory.createConfiguration();
		res.setId(TestSensorManagerProxy.MODULENAME);

		return res;
	}

	@Override
	public ConfigurationResult setConfiguration(Configuration configuration) {
		ConfigurationResult res = this._factory.createConfigurationResult();
		res.setSuccess(true);
		return res;
	}

	@Override
	public String getModuleName() {
		return TestSensorManagerProxy.MODULENAME;
	}

}
