package com.zenralix.security.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zenralix.security.miui.R;
import com.zenralix.security.service.manager.ReceiverRegistry;

import java.util.ArrayList;

public class AutoStartAppList extends Activity {
    // UI
    protected ActionBar actionBar;
    ProgressBar progressBar;
    protected ListView listView;
    ProgressDialog progressDialog;

    // Data
    AutoStartAdapter adapter;
    private ReceiverRegistry broadcastManager;
    private AutoStartLoadThread loadThread;
    ArrayList apps;

    private BroadcastReceiver packageReceiver = new PackageChangeReceiver(this);

    final void startLoading() {
        if (loadThread == null || !loadThread.isAlive()) {
            loadThread = new AutoStartLoadThread(this, (byte) 0);
            loadThread.start();
        }
    }

    private void applyToAll(boolean disable) {
        new AutoStartToggleThread(this, disable).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup ActionBar
        actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(R.string.Dashboard_Perm_AutoStart);
        setContentView(R.layout.privacy_perm_list_autostart);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        listView = (ListView) findViewById(android.R.id.list);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.Generic_Operating));

        broadcastManager = ReceiverRegistry.getInstance();
        apps = new ArrayList();
        adapter = new AutoStartAdapter(this, apps);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AutoStartItemClickListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 0, 0, getString(R.string.HIPS_Perm_AllowAll));
        menu.add(Menu.NONE, 1, 0, getString(R.string.HIPS_Perm_RejectAll));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == 0) {
            applyToAll(false);
        } else if (itemId == 1) {
            applyToAll(true);
        } else {
            ret = false;
        }

        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();
        broadcastManager.unregister(packageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        startLoading();
        broadcastManager.register(packageReceiver, "com.zenralix.security.intent.package_add");
        broadcastManager.register(packageReceiver, "com.zenralix.security.intent.package_remove");
    }
}
