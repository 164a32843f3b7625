/*
 * Lists monitored apps in a ListView whose adapter shares the apps list, and opens
 * AppPermissionEditor with the tapped app's package name. While the activity is resumed, one
 * receiver is registered with ReceiverRegistry for the package add, remove and trust intents. An
 * AppLoaderThread is started on each resume unless one is still running.
 */
package com.zenralix.security.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenralix.security.miui.R;
import com.zenralix.security.service.manager.ReceiverRegistry;
import com.zenralix.security.utility.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class MonitoredAppList extends Activity implements AdapterView.OnItemClickListener
{
    private ReceiverRegistry serviceManager;
    private AppLoaderThread loaderThread;

    private BroadcastReceiver receiver = new AppListReceiver(this);

    /**
     * This is the same list instance given to the adapter, so list positions in onItemClick index
     * it directly.
     */
    List apps;
    AppListAdapter adapter;

    ProgressBar loading;
    TextView header;
    ListView list;

    final void startLoading()
    {
        // Keeps at most one loader alive. A resume that happens while a load is still running
        // reuses that load instead of starting a second thread.
        if (loaderThread == null || !loaderThread.isAlive()) {
            loaderThread = new AppLoaderThread(this);
            loaderThread.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacy_perm_list);

        loading = (ProgressBar) findViewById(R.id.loading);
        header = (TextView) findViewById(R.id.header);
        list = (ListView) findViewById(android.R.id.list);
        serviceManager = ReceiverRegistry.getInstance();

        apps = new ArrayList();
        adapter = new AppListAdapter(this, apps);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // The position maps straight into apps because the adapter was built over this list.
        AppInfo appInfo = (AppInfo) apps.get(position);

        Intent targetIntent = new Intent(this, AppPermissionEditor.class);
        targetIntent.putExtra("pkg_name", appInfo.getPackageName());
        startActivity(targetIntent);
    }

    @Override
    public void onPause()
    {
        // Pairs with the registrations in onResume, so the receiver only hears events while this
        // screen is in the foreground.
        serviceManager.unregister(receiver);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        serviceManager.register(receiver, "com.zenralix.security.intent.package_add");
        serviceManager.register(receiver, "com.zenralix.security.intent.package_remove");
        serviceManager.register(receiver, "com.zenralix.security.intent.package_trust");
        // Runs on every resume, so changes made while the screen was paused are picked up.
        startLoading();
    }

    /**
     * super is not called, so the Activity's default saving of view state is skipped for this
     * screen.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Do nothing;
    }
}
