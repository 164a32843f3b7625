/*
 * Lists monitored apps in a ListView whose adapter shares the apps list, and opens
 * AppPermissionEditor with the tapped app's package name. While the activity is resumed, one
 * receiver is registered with LocalBroadcastManager for the package add, remove and trust intents. An
 * AppLoaderThread is started on each resume unless one is still running.
 */
package com.zenralix.security.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenralix.security.miui.R;
import com.zenralix.security.service.core.Permission;
import com.zenralix.security.service.core.sdk.dao.AppPermission;
import com.zenralix.security.service.manager.LocalBroadcastManager;
import com.zenralix.security.service.privacy.HIPSService;
import com.zenralix.security.utility.AppInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class MonitoredAppList extends Activity implements AdapterView.OnItemClickListener
{
    private LocalBroadcastManager broadcastManager;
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
        broadcastManager = LocalBroadcastManager.getInstance();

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
        broadcastManager.unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        broadcastManager.registerReceiver(receiver, "com.zenralix.security.intent.package_add");
        broadcastManager.registerReceiver(receiver, "com.zenralix.security.intent.package_remove");
        broadcastManager.registerReceiver(receiver, "com.zenralix.security.intent.package_trust");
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

    /** One row per app: icon, label and its state (trusted or not, with its number of monitored permissions). */
    static final class AppListAdapter extends BaseAdapter
    {
        private final MonitoredAppList activity;
        private final List apps;

        AppListAdapter(MonitoredAppList activity, List apps)
        {
            this.activity = activity;
            this.apps = apps;
        }

        @Override
        public int getCount()
        {
            return apps.size();
        }

        @Override
        public Object getItem(int position)
        {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.widget_app_item, parent, false);
                view.findViewById(R.id.app_check).setVisibility(View.GONE);
            }
            AppInfo app = (AppInfo) apps.get(position);
            AppPermission config = app.getConfig();
            int count = Integer.bitCount(config.getPermissionBitmap());
            ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(app.getIcon());
            ((TextView) view.findViewById(R.id.app_label)).setText(app.getLabel());
            ((TextView) view.findViewById(R.id.app_state)).setText(activity.getString(
                    config.isTrust() ? R.string.Privacy_AppPerm_Count_Trust : R.string.Privacy_AppPerm_Count, count));
            return view;
        }
    }

    /** Sorts apps by label, as the app lists show them. */
    static void sortByLabel(List<AppInfo> apps)
    {
        final Collator collator = Collator.getInstance();
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b)
            {
                return collator.compare(a.getLabel().toString(), b.getLabel().toString());
            }
        });
    }

    /** Loads the monitored non-system apps, sorted by label, and hands them to the list on the main thread. */
    static final class AppLoaderThread extends Thread
    {
        private final MonitoredAppList activity;

        AppLoaderThread(MonitoredAppList activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            Map<PackageInfo, AppPermission> result = HIPSService.getSDKHelper().queryPermissionDatabase(activity, null,
                    null, null, Permission.getAllPermissions().getPermissionTypes());
            final List<AppInfo> loaded = new ArrayList<AppInfo>();
            for (Map.Entry<PackageInfo, AppPermission> entry : result.entrySet()) {
                if ((entry.getKey().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                    loaded.add(new AppInfo(activity, entry.getKey(), entry.getValue()));
            }
            sortByLabel(loaded);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    activity.apps.clear();
                    activity.apps.addAll(loaded);
                    activity.adapter.notifyDataSetChanged();
                    activity.header.setText(activity.getString(R.string.Dashboard_Perm_HIPS_Desc2, loaded.size()));
                    activity.loading.setVisibility(View.GONE);
                }
            });
        }
    }

    /** Reloads the list when an app is added, removed or trusted. */
    static final class AppListReceiver extends BroadcastReceiver
    {
        private final MonitoredAppList activity;

        AppListReceiver(MonitoredAppList activity)
        {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            activity.startLoading();
        }
    }
}
