/*
 * Keeps, in one process-wide instance, a receiver list per action and the last sticky intent of
 * each action, all guarded by the instance lock. sendBroadcast copies the receivers of the
 * intent's action under the lock and posts a single task to the main looper. That task calls each
 * copied receiver in turn, skipping any that was unregistered before its turn came.
 * registerReceiver returns the stored sticky intent so a late receiver can act on it at once; the
 * stored sticky is not posted to that receiver again.
 */
package com.zenralix.security.service.manager;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zenralix.security.LBEApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Broadcasts inside the program: the engine tells the screens and the gatherers of its events.
 * Receivers run on the main thread; a sticky broadcast stays for the receivers that come later.
 */
public class LocalBroadcastManager {
    private static final LocalBroadcastManager sInstance = new LocalBroadcastManager();

    /**
     * Lists are created on the first registration of an action. They are emptied by
     * unregisterReceiver but never removed from the map.
     */
    private final HashMap<String, List<BroadcastReceiver>> mReceivers = new HashMap<String, List<BroadcastReceiver>>();
    /**
     * Only the newest sticky intent per action is kept; nothing here ever removes one.
     */
    private final HashMap<String, Intent> mSticky = new HashMap<String, Intent>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static LocalBroadcastManager getInstance() {
        return sInstance;
    }

    /** Registers the receiver for the action and returns the sticky intent of that action, if any. */
    public synchronized Intent registerReceiver(BroadcastReceiver receiver, String action) {
        if (receiver != null) {
            List<BroadcastReceiver> list = mReceivers.get(action);
            if (list == null) {
                list = new ArrayList<BroadcastReceiver>();
                mReceivers.put(action, list);
            }
            // A receiver registered twice for one action is stored once, so each broadcast reaches
            // it once.
            if (!list.contains(receiver)) {
                list.add(receiver);
            }
        }
        // The sticky intent is returned even when receiver is null, so a caller can just look it
        // up.
        return mSticky.get(action);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        // The receiver is removed from every action it was registered for, and empty lists stay in
        // the map.
        for (List<BroadcastReceiver> list : mReceivers.values()) {
            list.remove(receiver);
        }
    }

    public void sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> targets;
        synchronized (this) {
            List<BroadcastReceiver> list = mReceivers.get(intent.getAction());
            // With no receivers nothing is posted and a plain broadcast is dropped. A sticky one
            // was already stored by sendStickyBroadcast.
            if (list == null || list.isEmpty()) {
                return;
            }
            // The copy lets receivers register or unregister during delivery without disturbing
            // this iteration.
            targets = new ArrayList<BroadcastReceiver>(list);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : targets) {
                    // The check runs again under the lock, so a receiver unregistered after the
                    // post is skipped. The lock is released before onReceive, so a receiver may
                    // register or unregister from inside it.
                    synchronized (LocalBroadcastManager.this) {
                        List<BroadcastReceiver> list = mReceivers.get(intent.getAction());
                        if (list == null || !list.contains(receiver)) {
                            continue;
                        }
                    }
                    receiver.onReceive(LBEApplication.getApplication(), intent);
                }
            }
        });
    }

    public void sendStickyBroadcast(Intent intent) {
        synchronized (this) {
            // The sticky intent is stored before sending, so a receiver registering meanwhile gets
            // it by delivery, by return value or both.
            mSticky.put(intent.getAction(), intent);
        }
        sendBroadcast(intent);
    }
}
