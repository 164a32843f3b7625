/*
 * Holds a lock over a whole lock file. The lock is taken in the constructor, which throws if it
 * cannot be taken, and released with the file closed by unlock, or by finalize if unlock was never
 * called. Names given together with a directory get a .lock suffix.
 */
package com.zenralix.security.sdk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import miui.util.IOUtils;

public class AutoFileLock {
	private FileLock mLock;
	private File mLockFile;
	private RandomAccessFile mFile;
	
	public AutoFileLock(File lockFile, boolean exclusive) throws IOException {
		mLockFile = lockFile;
		lock(exclusive);
	}
	
	public AutoFileLock(String lockFileName, boolean exclusive) throws IOException {
		this(new File(lockFileName), exclusive);
	}
	
	public AutoFileLock(String rootDir, String fileName, boolean exclusive) throws IOException {
		this(new File(rootDir, fileName + ".lock"), exclusive);
	}
	
	public AutoFileLock(File rootDir, String fileName, boolean exclusive) throws IOException {
		this(new File(rootDir, fileName + ".lock"), exclusive);
	}
	
	private void lock(boolean exclusive) throws IOException {
		try {
			// Both kinds open the file read-write, creating it if needed, so a shared lock is
			// taken on a file that does not exist yet. The call blocks until the lock is
			// granted; any failure closes the file and is thrown on to the caller.
			mFile = new RandomAccessFile(mLockFile, exclusive ? "rws" : "rw");
			mLock = mFile.getChannel().lock(0, Long.MAX_VALUE, !exclusive);
		} catch (Exception e) {
			unlock();
			throw e;
		}
	}
	
	public void unlock() {
		try {
			mLock.release();
		} catch (Exception e) {
		} finally {
			mLock = null;
			IOUtils.closeQuietly(mFile);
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
