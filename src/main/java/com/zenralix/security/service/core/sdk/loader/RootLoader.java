/*
 * Starts the HIPS core by spawning su and writing the bootstrap command to its shell. It then
 * polls until the "secloader2" service appears or the shell exits. Support is judged only by an su
 * file existing somewhere on PATH. mReason holds the outcome code for fillSDKMessage, while
 * mInterrupted and mProc hold state only for the length of one load.
 */
package com.zenralix.security.service.core.sdk.loader;

import Reflection.android.os.ServiceManager;

import android.content.Context;
import android.os.SystemClock;

import com.zenralix.security.service.core.sdk.SDKMessage;

import java.io.File;
import java.io.OutputStream;
import java.util.StringTokenizer;

public class RootLoader implements LoaderInterface {
    private int mReason = 1;
    /**
     * Checked between the steps of loadFromSU and cleared at the start and end of each load.
     */
    private boolean mInterrupted = false;
    private Process mProc = null;

    public RootLoader() {

    }

    @Override
    public boolean supported() {
        return findSuInPathEnv();
    }

    @Override
    public boolean loadHIPSServiceSync(final Context context, final File sourcePath, final String APIKey, String key) {
        return loadFromSU(context, sourcePath);
    }

    private boolean findSuInPathEnv() {
        boolean ret = false;
        String PATH = System.getenv("PATH");
        if (PATH != null) {
            // Checks each PATH element for an su file. With PATH "/sbin:/system/bin", for example,
            // the loop tests /sbin/su and then /system/bin/su. Existence alone is enough.
            StringTokenizer stok = new StringTokenizer(PATH, ":");
            File f;
            while (stok.hasMoreTokens()) {
                f = new File(stok.nextToken(), "su");
                if (f.exists()) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    private boolean loadFromSU(final Context context, final File sourcePath) {
        boolean ret = false;
        // Reset to the failure value, so every exit except the success path reports 1.
        mReason = 1;
        try {
            mInterrupted = false;
            mProc = Runtime.getRuntime().exec("su");
            String cmd = String.format(
                    "%1$s/bootstrap com.zenralix.security.service.core.loader2.LoaderServiceEx %2$s\n",
                    sourcePath.getAbsolutePath(), context.getPackageName());
            // The trailing exit makes the shell end once the bootstrap command returns.
            String cmd2 = String.format("exit\n");
            if (!mInterrupted) {
                OutputStream os = mProc.getOutputStream();
                os.write(cmd.getBytes("ISO-8859-1"));
                os.write(cmd2.getBytes("ISO-8859-1"));
                os.close();
            }
            // First wait, once a second: stop as soon as secloader2 is registered, killing the su
            // process, or as soon as the shell has exited. exitValue throws while the process is
            // still running, which keeps the loop going.
            while (!mInterrupted) {
                SystemClock.sleep(1000);
                if (ServiceManager.checkService.invoke("secloader2") != null) {
                    mProc.destroy();
                    break;
                }
                try {
                    mProc.exitValue();
                    break;
                } catch (Exception e) {
                }
            }
            // Second wait: up to 10 more seconds for an exit status. A zero status or a registered
            // secloader2 both count as success, so a killed shell still succeeds when the service
            // is up.
            int status = -1;
            int counter = 0;
            while (!mInterrupted && counter < 10) {
                SystemClock.sleep(1000);
                counter++;
                try {
                    status = mProc.exitValue();
                    break;
                } catch (Exception e) {
                }
            }
            if (status != 0 && ServiceManager.checkService.invoke("secloader2") == null)
                return ret;
            else
                mReason = 0;
            ret = true;
        } catch (Exception e) {
            // On an exception, mReason keeps its failure value and false is returned; the finally
            // block clears the per-load state in every case.
            e.printStackTrace();
        } finally {
            mInterrupted = false;
            if (mProc != null)
                mProc.destroy();
            mProc = null;
        }
        return ret;
    }

    @Override
    public void fillSDKMessage(SDKMessage msg) {
        msg.setFailure(mReason, null);
    }

    @Override
    public String getName() {
        return "root";
    }

}
