package com.qualcomm.suapp.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Keeps a single instance of the application running, through an exclusive lock on a file of the
 * temporary folder. The operating system releases the lock when the process ends, so a crash
 * never leaves it held.
 */
public class AppLock {

	private static final String LOCK_FILE = System.getProperty("java.io.tmpdir")
			+ File.separator + "suapp.lock";

	private static FileChannel channel;

	private static FileLock lock;

	private AppLock() {}

	/**
	 * Takes the application lock.
	 * @return true if this instance now holds the lock, false if another instance holds it or the
	 * lock file cannot be used.
	 */
	public static synchronized boolean lockApplication() {
		try {
			channel = new RandomAccessFile(LOCK_FILE, "rw").getChannel();
			lock = channel.tryLock();
		} catch (IOException | OverlappingFileLockException e) {
			lock = null;
		}
		if (lock == null) {
			closeChannel();
			return false;
		}
		return true;
	}

	/**
	 * Releases the application lock, if held. The file is kept, so another instance that has it
	 * open still locks the same file.
	 */
	public static synchronized void unlockApplication() {
		try {
			if (lock != null) {
				lock.release();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		lock = null;
		closeChannel();
	}

	private static void closeChannel() {
		try {
			if (channel != null) {
				channel.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		channel = null;
	}
}
