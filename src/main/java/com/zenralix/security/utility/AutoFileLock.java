/*
 * Holds an OS file lock from construction until unlock() or finalization, either shared or
 * exclusive, over the whole file.
 */
package com.zenralix.security.utility;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import miui.util.IOUtils;

public class AutoFileLock
{
    private File mLockFile;
    private FileLock mLock;
    private RandomAccessFile mFile;
    public AutoFileLock(File lockFile, boolean exclusive)
    {
        mLockFile = lockFile;
        lock(exclusive);
    }
    public AutoFileLock(String filedir, String filename, boolean exclusive)
    {
        // The lock file is the named file with .lock appended, in the given directory; e.g.
        // directory d and name map give d/map.lock.
        this(new File(filedir, filename +".lock"), exclusive);
    }
    private void lock(boolean exclusive){
        try
        {
            // Both kinds open the file read-write, creating it if needed, so a shared lock is
            // taken on a file that does not exist yet; any failure closes the file and leaves
            // mLock null, so the object then holds no lock.
            mFile = new RandomAccessFile(mLockFile, exclusive? "rws" : "rw");
            // Covers offset 0 to Long.MAX_VALUE, so the whole file whatever its size.
            mLock = mFile.getChannel().lock(0, Long.MAX_VALUE, !exclusive);
        }
        catch (Exception e)
        {
            unlock();
        }
    }

    public void unlock()
    {
        try
        {
            mLock.release();
        }
        catch (Exception e)
        {
        }
        finally 
        {
            // Cleared in every case, so finalize skips the release after an explicit unlock.
            mLock = null;
            IOUtils.closeQuietly(mFile);
        }
    }
    protected void finalize() throws Throwable 
    {
        if (mLock != null)
        {
            unlock();
        }
        super.finalize();
    }
}
