/*
 * Holds a lock over a whole lock file. The lock is taken in the constructor and released by
 * unlock, or by finalize if unlock was never called. Names given together with a directory get a
 * .lock suffix.
 */
package com.zenralix.security.sdk;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

public class AutoFileLock {
	private FileLock mLock;
	private File mLockFile;
	
	public AutoFileLock(File lockFile, boolean exclusive) {
		mLockFile = lockFile;
		lock(exclusive);
	}
	
	public AutoFileLock(String lockFileName, boolean exclusive) {
		this(new File(lockFileName), exclusive);
	}
	
	public AutoFileLock(String rootDir, String fileName, boolean exclusive) {
		this(new File(rootDir, fileName + ".lock"), exclusive);
	}
	
	public AutoFileLock(File rootDir, String fileName, boolean exclusive) {
		this(new File(rootDir, fileName + ".lock"), exclusive);
	}
	
	private void lock(boolean exclusive) {
		try {
			// Exclusive locks open the file read-write, creating it if needed, and shared locks
			// open it read-only, as FileChannel requires. The call blocks until the lock is
			// granted; any failure is swallowed and leaves mLock null.
			mLock = new RandomAccessFile(mLockFile, exclusive ? "rws" : "r").getChannel().lock(0, Long.MAX_VALUE, !exclusive);
		} catch (Exception e) {
		}
	}
	
	public void unlock() {
		try {
			mLock.release();
		} catch (Exception e) {
		} finally {
			mLock = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		if (null != mLock) {
			unlock();
		}
		super.finalize();
	}
}
