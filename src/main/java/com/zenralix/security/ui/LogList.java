/*
 * Shows every event in the event log, newest first, grouped by day under a header pinned at the
 * top of the list. LogLoadThread queries all events off the main thread and replaces the shared
 * logs list on the main thread. LogListAdapter binds rows, resolving package labels through the
 * labels cache, and drives the pinned header from scroll events. A new event or a removed package
 * reloads the list while the screen is resumed. The menu can clear the whole log after
 * confirmation.
 */
package com.zenralix.security.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenralix.security.miui.R;
import com.zenralix.security.service.core.Action;
import com.zenralix.security.service.core.EventLog;
import com.zenralix.security.service.core.Permission;
import com.zenralix.security.service.core.sdk.internal.SpecialUID;
import com.zenralix.security.service.manager.LocalBroadcastManager;
import com.zenralix.security.service.privacy.HIPSService;
import com.zenralix.security.ui.support.PinnedHeaderListView;
import com.zenralix.security.utility.PackageUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogList extends Activity {
    // UI
    ProgressBar progressBar;
    PinnedHeaderListView listView;

    // Data
    private LocalBroadcastManager broadcastManager;
    private LogLoadThread loadThread;
    /**
     * Maps package name to label. It is seeded in onCreate with the special uid entries and filled
     * lazily by getView on the main thread.
     */
    HashMap labels;
    List logs;
    LogListAdapter adapter;

    private BroadcastReceiver logReceiver = new LogChangeReceiver(this);

    final void startLoading() {
        if (loadThread == null || !loadThread.isAlive()) {
            loadThread = new LogLoadThread(this);
            loadThread.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_list);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        listView = (PinnedHeaderListView) findViewById(android.R.id.list);

        labels = new HashMap();
        // Special uids get fixed labels here, so the adapter never asks PackageUtil for them.
        for (Map.Entry entry : SpecialUID.getUidMap().entrySet())
            labels.put((String) entry.getKey(), ((SpecialUID) entry.getValue()).pkgLabel);

        logs = new ArrayList();
        adapter = new LogListAdapter(this, logs);
        broadcastManager = LocalBroadcastManager.getInstance();

        // Inflated with the list as parent but not attached to it, then handed to the list as its
        // pinned header.
        View view = LayoutInflater.from(this).inflate(R.layout.widget_log_group, listView, false);
        listView.setAdapter(adapter);
        listView.setHeaderView(view);
        // The adapter is also the scroll listener, so every scroll passes the first visible
        // position to the list for the header update.
        listView.setOnScrollListener(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 0, 0, getString(R.string.Dashboard_Log_Clear_Title));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
        case 0:
            new AlertDialog.Builder(this)
                    .setTitle(R.string.Dashboard_Log_Clear_Title)
                    .setMessage(R.string.Dashboard_Log_Clear_Content)
                    .setPositiveButton(android.R.string.ok, new ClearLogListener(this))
                    .setNegativeButton(android.R.string.cancel, null).create().show();
            break;
        default:
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onPause() {
        broadcastManager.unregisterReceiver(logReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        broadcastManager.registerReceiver(logReceiver, "com.zenralix.security.intent.package_remove");
        broadcastManager.registerReceiver(logReceiver, "com.zenralix.security.intent.hips_event");
        // Reloads on every resume, after the receivers are registered.
        startLoading();
    }

    /** The day of an event, the key that groups the log under one header. */
    final String dayOf(int position) {
        // Formats the event's date in the default locale's date style. Two events share a day
        // exactly when these strings are equal.
        return DateFormat.getDateInstance().format(new Date(((EventLog) logs.get(position)).getTimestamp()));
    }

    /**
     * One row per event, newest first, with the day's header on the first event of each day; the
     * list pins the header of the day at the top and lets the next day push it up.
     */
    static final class LogListAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter,
            AbsListView.OnScrollListener {
        private final LogList activity;
        private final List logs;

        LogListAdapter(LogList activity, List logs) {
            this.activity = activity;
            this.logs = logs;
        }

        @Override
        public int getCount() {
            return logs.size();
        }

        @Override
        public Object getItem(int position) {
            return logs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from the events themselves.
            return ((EventLog) logs.get(position)).getId();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null)
                view = LayoutInflater.from(activity).inflate(R.layout.widget_log_item, parent, false);
            EventLog log = (EventLog) logs.get(position);
            String day = activity.dayOf(position);
            TextView group = (TextView) view.findViewById(R.id.log_group);
            group.setText(day);
            // Only the first event of each day shows the inline day header: position 0, or any
            // event whose day differs from the one above. Example: days A, A, B show headers at
            // positions 0 and 2.
            group.setVisibility(position == 0 || !day.equals(activity.dayOf(position - 1)) ? View.VISIBLE : View.GONE);
            String label = (String) activity.labels.get(log.getPkg());
            // A label seen for the first time is looked up once and then cached for later rows.
            if (label == null) {
                label = PackageUtil.getLabelByPackageName(activity, log.getPkg()).toString();
                activity.labels.put(log.getPkg(), label);
            }
            ((TextView) view.findViewById(R.id.log_label)).setText(label);
            Permission permission = Permission.getAllPermissions().getPermissionByType(log.getType());
            ((TextView) view.findViewById(R.id.log_type)).setText(permission == null ? log.getTitle()
                    : permission.getName(activity));
            ((TextView) view.findViewById(R.id.log_time)).setText(DateFormat.getTimeInstance().format(
                    new Date(log.getTimestamp())));
            // An action of 0 on a known permission is shown as that permission's default action; a
            // null Action leaves the column empty.
            Action action = Action.getAction(log.getAction() == 0 && permission != null ? permission.getDefaultAction()
                    : log.getAction());
            ((TextView) view.findViewById(R.id.log_action)).setText(action == null ? "" : action.getColoredName(activity));
            return view;
        }

        @Override
        public int getHeaderState(int position) {
            // A position past the end, as in an empty list, gets state 0; otherwise 1 is returned
            // unless the check below gives 2.
            if (position >= logs.size())
                return 0;
            // the last event of a day: the next day's header pushes this one up
            if (position + 1 < logs.size() && !activity.dayOf(position).equals(activity.dayOf(position + 1)))
                return 2;
            return 1;
        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            ((TextView) header).setText(activity.dayOf(position));
            // alpha is divided by 255 to fit setAlpha's 0 to 1 scale, so 255 gives a fully opaque
            // header.
            header.setAlpha(alpha / 255f);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            ((PinnedHeaderListView) view).updatePinnedHeader(firstVisibleItem);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    /** Loads the whole event log, newest first, and hands it to the list on the main thread. */
    static final class LogLoadThread extends Thread {
        private final LogList activity;

        LogLoadThread(LogList activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // A null selection loads every event. The newest-first order is what the day grouping
            // relies on, since it compares neighbouring rows.
            final EventLog[] events = HIPSService.getSDKHelper().queryEventLog(null, "timestamp DESC");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.logs.clear();
                    activity.logs.addAll(Arrays.asList(events));
                    activity.adapter.notifyDataSetChanged();
                    activity.progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /** Reloads the log on a new event or when an app is removed. */
    static final class LogChangeReceiver extends BroadcastReceiver {
        private final LogList activity;

        LogChangeReceiver(LogList activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.startLoading();
        }
    }

    /** Deletes the whole event log once the user confirms, and reloads the list. */
    static final class ClearLogListener implements DialogInterface.OnClickListener {
        private final LogList activity;

        ClearLogListener(LogList activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            HIPSService.getSDKHelper().deleteEventLog(null);
            // Reloads right away so the emptied list shows without waiting for a broadcast.
            activity.startLoading();
        }
    }
}
