/*
 * Keeps a string-to-bytes map backed by one file, loading each value from disk only when it is
 * first read. The constructor reads just the index of keys, lengths and offsets; get and getAll
 * pull values through the open read-only file, while put and remove change only memory. recycle
 * writes everything back and releases the exclusive lock taken at construction. Saving rebuilds
 * the file from in-memory values, so every value must be loaded before the read handle closes,
 * which readAllObjects ensures.
 */
package com.zenralix.security.utility;

import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class LockedFileHashMap {
    private File mFile;
    private File mBackupFile;
    private HashMap <String, Entry> mMap;
    private RandomAccessFile mOpenedFile;
    private AutoFileLock mFileLock;
    private boolean mReadOnly;

    /**
     * @param filedir    存放内容文件的目录
     * @param filename   存放内容的文件名称
     * @param readOnly   是否只用于读取，如果否，则进行常规读写加锁，如果是，则不进行读写加锁
     */
    public LockedFileHashMap(String filedir, String filename, boolean readOnly)
    {
        mReadOnly = readOnly;
        mFile = new File(filedir, filename);
        // The backup path is the main file's absolute path with .bak appended.
        mBackupFile = new File(mFile.getAbsoluteFile() + ".bak");
        mMap = new HashMap <String, Entry> ();
        if (!mReadOnly)
        {
            // In read-write mode, an exclusive lock on the sibling .lock file is held for the
            // object's whole life, which keeps writers in other processes out.
            mFileLock = new AutoFileLock(filedir, filename, !mReadOnly);
            if (!mFile.exists())
            {
                try {
                    mFile.createNewFile();
                } catch (Exception e) {
                }
                // Permissions are set only when the file is newly created.
                FileUtils.setPermissions(mFile, 0775);
                FileUtils.setPermissions(mBackupFile, 0775);
            }
        }
        try
        {
            // A missing or unreadable file leaves mOpenedFile null and the map empty; in read-only
            // mode the file is never created.
            mOpenedFile = new RandomAccessFile(mFile, "r");
            readIndex();
        }
        catch (Throwable e)
        {
        }
    }
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    private boolean recycled;

    /**
     * Runs only once, and later calls return at once; it must be called to persist changes and to
     * release the lock.
     */
    public void recycle()
    {
        if (recycled)
        {
            return;
        }
        recycled = true;
        try
        {
            if (!mReadOnly)
            {
                save();
            }
            if (mOpenedFile != null)
            {
                mOpenedFile.close();
                mOpenedFile = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!mReadOnly)
        {
            mFileLock.unlock();
        }
    }

    public byte[] get(String key) throws IOException
    {
        Entry e = mMap.get(key);
        if (e != null)
        {
            updateValue(e);
            // The stored array itself is returned, and a later save writes whatever it then holds.
            return e.value;
        }
        return null;
    }
    
    public void put(String key, byte[] value)
    {
        Entry e = mMap.get(key);
        if (e == null)
        {
            // The offset is never used once value is set, since updateValue reads from disk only
            // when value is null.
            e = new Entry(0, value.length, value);
            mMap.put(key, e);
        }
        else
        {
            e.value = value;
            e.valueOffset = 0;
            e.valueLength = value.length;
        }
    }
    public void remove(String key)
    {
        mMap.remove(key);
    }
    
    public HashMap<String, byte[]> getAll()
    {
        HashMap<String, byte[]> result = new HashMap<String, byte[]>();
        // Loads every value but keeps entries that failed to load; they are only left out of the
        // result.
        readAllObjects(false);
        for (Map.Entry<String, Entry> entry : mMap.entrySet())
        {
            if (entry.getValue() != null && entry.getValue().value != null)        
            {
                result.put(entry.getKey(), entry.getValue().value);
            }
        }
        return result;
    }
    // layout: entry count, then per entry key length, key bytes, value length, value offset; values follow the index
    private void save() throws IOException{
        if (!mReadOnly)
        {
            // All values are loaded first, and unreadable entries dropped, because the read handle
            // closes next and the new file is built only from memory.
            Pair<Integer, Integer> sizes = readAllObjects(true);
            mOpenedFile.close();
            mOpenedFile = null;
            // Example: one entry with key "ab" and a 3-byte value gives a header of 4 for the
            // count plus 4+2+4+8, so 22; the data area is 3, the capacity 25, and the value lands
            // at offset 22.
            int headerSize = sizes.first;
            int dataAreaSize = sizes.second;
            int capacity = headerSize + dataAreaSize;
            ByteBuffer buffer = ByteBuffer.allocate(capacity);
            int contentOffset = sizes.first;
            buffer.putInt(mMap.size());
            for (Map.Entry<String, Entry> entry: mMap.entrySet())
            {
                String key = entry.getKey();
                Entry e = entry.getValue();
                // Key bytes use the platform default charset, which matches new String(keyData) in
                // readIndex.
                byte[] keyData = key.getBytes();
                int keyLen = keyData.length;
                buffer.putInt(keyLen);
                buffer.put(keyData);
                buffer.putInt(e.valueLength);
                // The value goes into the data area at the running contentOffset, and the position
                // then returns to the index to record that offset as a long.
                int indexPosition = buffer.position();
                buffer.position(contentOffset);
                buffer.put(e.value);
                buffer.position(indexPosition);
                buffer.putLong(contentOffset);
                contentOffset += e.valueLength;
            }
            byte[] fileImage = buffer.array();
            // The whole image is written synchronously to the backup path and renamed over the
            // main file, then written to the backup path again so a copy stays beside it.
            RandomAccessFile bakFile = new RandomAccessFile(mBackupFile, "rws");
            try {
                bakFile.write(fileImage);
            } finally {
                bakFile.close();
            }
            FileUtils.setPermissions(mBackupFile, 0775);
            mBackupFile.renameTo(mFile);

            bakFile = new RandomAccessFile(mBackupFile, "rws");
            try {
                bakFile.write(fileImage);
            } finally {
                bakFile.close();
            }
        }
    }
    private void readIndex() throws IOException
    {
        FileChannel fc = mOpenedFile.getChannel();
        // The mapping covers the whole file; at length 0 nothing is parsed and the map stays
        // empty.
        MappedByteBuffer buffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, mOpenedFile.length());
        if(mOpenedFile.length() > 0)
        {
            int count = buffer.getInt();
            for(int i = 0; i < count; i++)
            {
                int keylen = buffer.getInt();
                byte[] keyData = new byte[keylen];
                buffer.get(keyData);
                int valueLen = buffer.getInt();
                long offset = buffer.getLong();
                String key = new String(keyData);
                // Entries start with a null value and only the stored offset and length, so their
                // values are read on demand.
                Entry e = new Entry(offset, valueLen, null);
                mMap.put(key, e);
            }
        }
    }
    /**
     * Returns the header size and data-area size for entries whose values can be loaded, which
     * save() needs to size its buffer; with removeInvalid it also deletes entries whose value is
     * still null.
     */
    private Pair<Integer, Integer> readAllObjects(boolean removeInvalid)
    {
        int headerSize = 4;
        int dataAreaSize = 0;
        HashSet<String> invalidObjects = new HashSet<String>();
        for (Map.Entry<String, Entry> entry: mMap.entrySet())
        {
            Entry e = entry.getValue();
            if (e.value == null)
            {
                try
                {
                    // Any failure, including a closed read handle, is caught here, and the entry
                    // is treated as invalid.
                    updateValue(e);
                }
                catch (Exception e1)
                {
                }
            }
            if (e.value == null)
            {
                invalidObjects.add(entry.getKey());
            }
            else
            {
                headerSize += 4;
                headerSize += entry.getKey().getBytes().length + 4;
                headerSize += 8;
                dataAreaSize += e.valueLength;
            }
        }
        if (removeInvalid)
        {
            for (String o : invalidObjects)
            {
                mMap.remove(o);
            }
        }
        return new Pair<Integer, Integer>(headerSize, dataAreaSize);
    }
    
    private void updateValue(Entry e) throws IOException {
        if (e.value == null)
        {
            // Reads valueLength bytes at the stored offset once and caches them in the entry; a
            // value that runs past the end of the file throws and stays unloaded.
            mOpenedFile.seek(e.valueOffset);
            byte[] data = new byte[e.valueLength];
            mOpenedFile.readFully(data);
            e.value = data;
        }
    }

    private static class Entry{
        /**
         * Position of the value in the file; it matters only while value is null.
         */
        public long valueOffset;
        public int valueLength;
        public byte[] value;
        public Entry(long offset, int length, byte[] value)
        {
            super();
            this.valueOffset = offset;
            this.valueLength = length;
            this.value = value;
        }
        
    }
}
