/*
 * Keeps a private "hips" directory filled with the files from the bundled hips.jar asset and
 * records each file's CRC32 in the "hips" shared preferences. prepareFiles first checks the stored
 * version marker and every recorded checksum against the files on disk, and re-extracts the jar
 * only when a check fails. A successful extraction stores one long per file name plus the version
 * marker. A failed one deletes what it wrote and clears those entries, so the next call extracts
 * again.
 */
package com.zenralix.security.service.core.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.zenralix.security.utility.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;

public class ResourceManager {

    private static final String[] LEGACY_PACKAGES = { "com.zenralix.security", "com.zenralix.security.su",
            "com.zenralix.security.miui", "com.zenralix.security.shuame", "com.zenralix.security.lite" };

    private File mSourcePath;
    private Context mContext;
    private SharedPreferences mPref;

    public ResourceManager(Context context) {
        mContext = context;
        // getDir creates the directory if needed. Extracted files are written under it, and the
        // preference keys are their names relative to it.
        mSourcePath = mContext.getDir("hips", 0);
        mPref = mContext.getSharedPreferences("hips", 0);
    }

    public File getSourcePath() {
        return mSourcePath;
    }

    /**
     * Returns true when the files on disk already match the recorded checksums; otherwise returns
     * the result of a fresh extraction.
     */
    public boolean prepareFiles() {
        if (!verifySelf()) {
            return extractPackage();
        }
        return true;
    }

    private boolean extractPackage() {
        boolean ret = false;
        try {
            AssetManager am = mContext.getAssets();
            // The true flag asks JarInputStream to verify entry signatures while it reads.
            JarInputStream jis = new JarInputStream(am.open("hips.jar"), true);
            // doExtract fills this as files are written, so on failure it lists exactly the files
            // to delete.
            HashMap<File, Long> entryMap = new HashMap<File, Long>();

            try {
                doExtract(jis, entryMap);
            } catch (Exception e) {
                // Removing each file's key and the version marker makes verifySelf fail next time,
                // so a partial extraction is never accepted.
                SharedPreferences.Editor editor = mPref.edit();
                for (File f : entryMap.keySet()) {
                    f.delete();
                    editor.remove(f.getName());
                }
                editor.remove("hipsversion");
                editor.commit();
                return false;
            } finally {
                jis.close();
            }

            SharedPreferences.Editor editor = mPref.edit();
            for (Map.Entry<File, Long> entry : entryMap.entrySet()) {
                editor.putLong(entry.getKey().getName(), entry.getValue());
            }
            // The version marker goes out in the same commit as the checksums; verifySelf rejects
            // any other stored value.
            editor.putInt("hipsversion", 58);
            editor.commit();

            ret = true;
        } catch (Exception e) {

        }
        return ret;
    }

    private void doExtract(JarInputStream jis, HashMap<File, Long> entryMap) throws IOException, CertificateException {
        entryMap.clear();
        Manifest man = jis.getManifest();
        // A jar without a manifest is rejected before any file is written, and the caller then
        // rolls back.
        if (man == null) {
            throw new SecurityException("The JAR is not signed");
        }
        while (true) {
            JarEntry je = jis.getNextJarEntry();
            if (je == null)
                break;
            // Directories and META-INF entries are skipped. Entry names are used as paths under
            // the source directory, and no parent folders are created here.
            if (je.isDirectory() || je.getName().startsWith(("META-INF")))
                continue;

            File target = new File(mSourcePath, je.getName());
            target.delete();
            FileOutputStream fos = new FileOutputStream(target);

            // The placeholder 0 registers the file before any bytes are written, so a failure
            // during the copy still gets it deleted.
            entryMap.put(target, 0l);

            // read returns -1 at the end of the current entry, so each loop copies exactly one
            // entry while the CRC32 covers the same bytes.
            byte[] buffer = new byte[8192];
            int count;
            CRC32 crc32 = new CRC32();
            while ((count = jis.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
                crc32.update(buffer, 0, count);
            }
            fos.close();

            // The real checksum replaces the placeholder once the entry is fully copied.
            entryMap.put(target, crc32.getValue());
            FileUtils.setPermissions(target, 0775);
        }

    }

    /**
     * Treats every preference key except the version marker as a file name and recomputes that
     * file's CRC32. A missing file, a read error or a mismatch returns false. If the marker is the
     * only key, nothing is checked and the files count as valid.
     */
    private boolean verifySelf() {
        byte[] buffer = new byte[8192];
        if (!mPref.contains("hipsversion")) {
            return false;
        }
        if (mPref.getInt("hipsversion", 0) != 58) {
            return false;
        }
        for (String name : mPref.getAll().keySet()) {
            // The version entry is not an extracted file
            if ("hipsversion".equals(name)) {
                continue;
            }
            try {
                File target = new File(mSourcePath, name);
                FileInputStream fis = new FileInputStream(target);

                CRC32 crc32 = new CRC32();
                int count;
                while ((count = fis.read(buffer)) != -1) {
                    crc32.update(buffer, 0, count);
                }
                fis.close();
                if (mPref.getLong(name, 0) != crc32.getValue()) {
                    return false;
                }
                // Permissions are reapplied on every successful check, not only after extraction.
                FileUtils.setPermissions(target, 0775);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }
}
