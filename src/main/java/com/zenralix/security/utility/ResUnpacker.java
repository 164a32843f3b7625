/*
 * Serves resources listed in Resources.RESOURCE_FILES: it reads JSON assets as text, reports their
 * version code, and checks whether the version recorded in shared preferences matches. A lazily
 * created singleton does the work behind synchronized static methods. Each file access also takes
 * an exclusive lock on resunpacker.lock, which keeps out other processes using the same lock.
 */
package com.zenralix.security.utility;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.zenralix.security.LBEApplication;
import com.zenralix.security.Resources;
import com.zenralix.security.Resources.ResourceInfo;
import com.zenralix.security.Resources.ResourceType;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;

import miui.util.IOUtils;

public class ResUnpacker {
    private static int BLOCKSIZE = 4096;
    private File mLibraryDir;
    private File mDbDir;
    private File mRawDir;
    private File mJarDir;
    private File mLockFile;
    private Context mContext;
    private HashSet<String> mPreparedFiles;

    private static ResUnpacker _instance = null;

    /**
     * @param jsonFile json资源的文件名称
     * @return json资源文件的文本内容编码，如果为空表示不存在或者错误
     */
    synchronized public static String getJSON(String jsonFile) {
    	return getInstance().getTextFile(ResourceType.JSON, jsonFile);
    }

    synchronized public static boolean checkJSONVersion(String jsonFile) {
    	return getInstance().checkFileVersion(ResourceType.JSON, jsonFile);
    }

    /**
     * @param fileName 文件名称
     * @return 当前版本号, 如果没有发布, 返回 0
     */
    synchronized public static int getVersionCode(String fileName) {
    	Resources.ResourceInfo info = getInstance().getTargetResource(ResourceType.ANY, fileName);
    	// A file not listed in RESOURCE_FILES gives 0.
    	return info != null ? info.versionCode : 0;
    }

    /**
     * Called only from the synchronized static methods, so creation happens once per process; a
     * failed construction is printed and leaves the instance null.
     */
    private static ResUnpacker getInstance() {
        if (_instance == null) {
            try {
                _instance = new ResUnpacker(LBEApplication.getApplication());
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        return _instance;
    }

    private ResUnpacker(Application context) throws Exception {
        mLibraryDir = context.getDir("lib", Context.MODE_WORLD_READABLE);
        mJarDir = context.getDir("jar", Context.MODE_WORLD_READABLE);
        // The databases directory sits beside the files directory under the app data directory and
        // is created if absent.
        mDbDir = new File(context.getFilesDir().getParentFile(), "databases");
        mDbDir.mkdirs();
        mRawDir = context.getFilesDir();
        mLockFile = context.getFileStreamPath("resunpacker.lock");
        mContext = context;
        mPreparedFiles = new HashSet<String>();
    }

    private SharedPreferences getSharedPreferences() {
        // MODE_MULTI_PROCESS makes these preferences reload values written by other processes.
        return mContext.getSharedPreferences("ResUnpacker", Context.MODE_MULTI_PROCESS);
    }

    private String getTextFile(ResourceType rt, String fileName) {
        final AutoFileLock lock = new AutoFileLock(mLockFile, true);
        try {
        	ResourceInfo info = getTargetResource(rt, fileName);
        	// Only files registered with a matching type are read; others give null without
        	// opening any asset.
        	if (info == null)
        		return null;

        	InputStream reader = null;
			try {
				reader = mContext.getAssets().open(fileName);
				BufferedReader br = new BufferedReader(new InputStreamReader(reader, "UTF-8"));

				StringBuffer sb = new StringBuffer();
				String line = null;
				// Lines are joined without separators, so every line break is dropped; any read
				// error gives null.
				while (true) {
					line = br.readLine();
					if (line == null)
						break;
					sb.append(line);
				}

				return sb.toString();
			} catch (Exception e) {
			} finally {
				IOUtils.closeQuietly(reader);
			}
        } finally {
            lock.unlock();
        }
        
        return null;
    }

    private boolean checkFileVersion(ResourceType rt, String fileName) {
        final AutoFileLock lock = new AutoFileLock(mLockFile, true);
        try {
            ResourceInfo info = getTargetResource(rt, fileName);
            // An unregistered file counts as up to date.
            if (info == null)
            	return true;

            // A version never recorded reads as -1 and so never matches; e.g. stored 3 against
            // versionCode 4 gives false.
            int version = getSharedPreferences().getInt(info.fileName, -1);
            return version == info.versionCode;
        } finally {
            lock.unlock();
        }
    }

    private ResourceInfo getTargetResource(ResourceType rt, String fileName) {
    	ResourceInfo ri = Resources.RESOURCE_FILES.get(fileName);
    	if (ri == null)
    		return null;

		// ANY matches every type; a file registered as JSON is returned for JSON or ANY and gives
		// null for any other type.
		if (rt != ResourceType.ANY && rt != ri.type)
			return null;

		return ri;
    }
}
