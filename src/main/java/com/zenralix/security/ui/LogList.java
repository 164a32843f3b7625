package com.zenralix.security.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.zenralix.security.miui.R;
import com.zenralix.security.service.core.sdk.label.AppLabelEntry;
import com.zenralix.security.service.manager.ReceiverRegistry;
import com.zenralix.security.ui.support.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogList extends Activity {
    // UI
    ProgressBar progressBar;
    PinnedHeaderListView listView;

    // Data
    private ReceiverRegistry broadcastManager;
    private LogLoadThread loadThread;
    HashMap labels;
    List logs;
    LogListAdapter adapter;

    private BroadcastReceiver logReceiver = new LogChangeReceiver(this);

    final void startLoading() {
        if (loadThread == null || !loadThread.isAlive()) {
            loadThread = new LogLoadThread(this, (byte) 0);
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
        for (Map.Entry entry : (Set<Map.Entry>) AppLabelEntry.getAll().entrySet())
            labels.put((String) entry.getKey(), ((AppLabelEntry) entry.getValue()).label);

        logs = new ArrayList();
        adapter = new LogListAdapter(this, logs);
        broadcastManager = ReceiverRegistry.getInstance();

        View view = LayoutInflater.from(this).inflate(R.layout.widget_log_group, listView, false);
        listView.setAdapter(adapter);
        listView.setPinnedHeaderView(view);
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
        broadcastManager.unregister(logReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        broadcastManager.register(logReceiver, "com.zenralix.security.intent.package_remove");
        broadcastManager.register(logReceiver, "com.zenralix.security.intent.hips_event");
        startLoading();
    }
}
