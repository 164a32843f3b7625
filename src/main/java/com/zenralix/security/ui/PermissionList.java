/*
 * Base screen that lists apps for one permission, chosen by the "extra_permission" intent extra;
 * the activity finishes if the id does not resolve. A PermissionLoaderThread is started on each
 * resume, and a receiver for package, permission, trust and HIPS events is registered while the
 * screen is resumed. The options menu offers one item per permission level. Choosing one writes
 * that level into every app in selectedItems and saves each app's config. buildLabels lazily fills
 * titles and subtitles from the permission's level set.
 */
package com.zenralix.security.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenralix.security.miui.R;
import com.zenralix.security.service.core.Action;
import com.zenralix.security.service.core.Action.ActionList;
import com.zenralix.security.service.core.Permission;
import com.zenralix.security.service.core.sdk.SDKHelper;
import com.zenralix.security.service.core.sdk.dao.AppPermission;
import com.zenralix.security.service.manager.LocalBroadcastManager;
import com.zenralix.security.service.privacy.HIPSService;
import com.zenralix.security.utility.AppInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PermissionList extends Activity
{
    protected ActionBar actionBar;
    /**
     * Shared with the adapter and the item click listener; the options menu applies its chosen
     * level to exactly these apps.
     */
    protected List selectedItems;
    protected TextView header;

    private PermissionLoaderThread loaderThread;

    private BroadcastReceiver receiver = new ListReceiver(this);

    PermissionListAdapter adapter;

    private LocalBroadcastManager broadcastManager;
    ProgressBar loading;
    protected ListView list;

    SDKHelper sdkHelper;

    Permission permission;

    private void buildLabels()
    {
        // The labels are built once; later calls, such as the one from onCreateOptionsMenu, reuse
        // them.
        if (titles == null || subtitles == null) {
            ActionList levels;

            if (permission == null) {
                // With no permission loaded, the labels come from the default level set.
                levels = Action.actionAPR;
            } else {
                levels = permission.getActionList();

            }
            titles = new String[levels.getActions().length];
            subtitles = new String[titles.length];

            // Load Labels
            for (int m = 0; m < levels.getActions().length; m++) {
                titles[m] = levels.getActions()[m].getName(this);

                // The subtitle is chosen by level flags: 3 allow all, 2 prompt all, 1 reject all.
                // Any other flag value leaves that entry null.
                switch (levels.getActions()[m].getId()) {
                case 3:
                    subtitles[m] = getString(R.string.HIPS_Perm_AllowAll);
                    break;

                case 2:
                    subtitles[m] = getString(R.string.HIPS_Perm_PromptAll);
                    break;

                case 1:
                    subtitles[m] = getString(R.string.HIPS_Perm_RejectAll);
                    break;
                }
            }
        }
    }

    protected final void startLoading()
    {
        // Keeps at most one loader alive; a resume during a load does not start another thread.
        if (loaderThread == null || !loaderThread.isAlive()) {
            loaderThread = new PermissionLoaderThread(this);
            loaderThread.start();
        }
    }

    CharSequence[] titles;
    private CharSequence[] subtitles;

    /**
     * Does nothing in this class. It is protected so subclasses can override it.
     */
    protected void onDataChanged()
    {

    }

    int permissionId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_perm_list);

        loading = (ProgressBar) findViewById(R.id.loading);
        list = (ListView) findViewById(android.R.id.list);

        actionBar = this.getActionBar();

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        broadcastManager = LocalBroadcastManager.getInstance();
        sdkHelper = HIPSService.getSDKHelper();

        // A missing extra becomes -1 and is looked up like any other id; if no permission results,
        // the activity finishes.
        int extraPermission = getIntent().getIntExtra("extra_permission", -1);

        permission = Permission.getAllPermissions().getPermissionByType(extraPermission);

        if (permission == null) {
            finish();
        } else {
            // Built here so that the header, adapter and menu all use the same labels.
            buildLabels();

            header = (TextView) findViewById(R.id.header);
            header.setText(permission.getDescription(this));

            selectedItems = new ArrayList();
            adapter = new PermissionListAdapter(this, permission, selectedItems);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new PermissionItemClickListener(this));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        buildLabels();

        if (menu != null) {
            // Each item id is its index into subtitles. With three levels the ids are 0, 1 and 2,
            // and onOptionsItemSelected uses that id to index the level set.
            for (int m = 0; m < subtitles.length; m++) {
                menu.add(Menu.NONE, m, Menu.NONE, subtitles[m]);
            }
            return true;
        }
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;

        default:
            // The range check lets only the level items through; android.R.id.home and any other
            // id fall out with false.
            if (item.getItemId() >= 0 && item.getItemId() < subtitles.length) {
                int currentFlag = permission.getActionList().getActions()[item.getItemId()].getId();

                for (int m = 0; m < selectedItems.size(); m++) {
                    AppInfo appInfo = (AppInfo) selectedItems.get(m);
                    // Only this permission's bits are rewritten in each selected app's config, and
                    // each app is saved on its own. selectedItems is not cleared afterwards.
                    appInfo.getConfig().setAction(permission.getId(), currentFlag);
                    sdkHelper.setPermission(appInfo.getPackageName(), appInfo.getConfig());
                }
                return true;
            }
            break;
        }
        // Returns false for ids this screen does not handle.
        return false;
    }

    @Override
    public void onPause()
    {
        broadcastManager.unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // The receivers are registered before the loader starts, so events that arrive during the
        // load are delivered.
        broadcastManager.registerReceiver(receiver, "com.zenralix.security.intent.package_add");
        broadcastManager.registerReceiver(receiver, "com.zenralix.security.intent.package_permission");
        broadcastManager.registerReceiver(receiver, "com.zenralix.security.intent.package_remove");
        broadcastManager.registerReceiver(receiver, "com.zenralix.security.intent.package_trust");
        broadcastManager.registerReceiver(receiver, "com.zenralix.security.intent.hips_event");
        startLoading();
        super.onResume();
    }

    /** One row per app holding the permission: icon, label, its level, and whether it is selected. */
    static final class PermissionListAdapter extends BaseAdapter
    {
        private final PermissionList activity;
        private final Permission permission;
        private final List selectedItems;
        /** The loaded apps; the loader replaces them on the main thread. */
        final List<AppInfo> items = new ArrayList<AppInfo>();

        PermissionListAdapter(PermissionList activity, Permission permission, List selectedItems)
        {
            this.activity = activity;
            this.permission = permission;
            this.selectedItems = selectedItems;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            if (view == null)
                view = LayoutInflater.from(activity).inflate(R.layout.widget_app_item, parent, false);
            AppInfo app = items.get(position);
            Action level = permission.getActionList().getAction(app.getConfig().getAction(permission));
            ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(app.getIcon());
            ((TextView) view.findViewById(R.id.app_label)).setText(app.getLabel());
            ((TextView) view.findViewById(R.id.app_state)).setText(level == null ? "" : level.getColoredName(activity));
            ((CheckBox) view.findViewById(R.id.app_check)).setChecked(selectedItems.contains(app));
            return view;
        }
    }

    /** A tap selects or unselects the app for the level items of the menu. */
    static final class PermissionItemClickListener implements AdapterView.OnItemClickListener
    {
        private final PermissionList activity;

        PermissionItemClickListener(PermissionList activity)
        {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id)
        {
            Object app = activity.adapter.getItem(position);
            if (!activity.selectedItems.remove(app))
                activity.selectedItems.add(app);
            activity.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the apps holding the permission, sorted by label, and hands them to the list on the
     * main thread, keeping the selection of the apps that are still there.
     */
    static final class PermissionLoaderThread extends Thread
    {
        private final PermissionList activity;

        PermissionLoaderThread(PermissionList activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            Map<PackageInfo, AppPermission> result = activity.sdkHelper.queryPermissionDatabase(activity, null,
                    null, null, new int[] { activity.permission.getId() });
            final List<AppInfo> loaded = new ArrayList<AppInfo>();
            for (Map.Entry<PackageInfo, AppPermission> entry : result.entrySet())
                loaded.add(new AppInfo(activity, entry.getKey(), entry.getValue()));
            MonitoredAppList.sortByLabel(loaded);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    HashSet<String> selected = new HashSet<String>();
                    for (Object app : activity.selectedItems)
                        selected.add(((AppInfo) app).getPackageName());
                    activity.selectedItems.clear();
                    for (AppInfo app : loaded)
                        if (selected.contains(app.getPackageName()))
                            activity.selectedItems.add(app);
                    activity.adapter.items.clear();
                    activity.adapter.items.addAll(loaded);
                    activity.adapter.notifyDataSetChanged();
                    activity.loading.setVisibility(View.GONE);
                    activity.onDataChanged();
                }
            });
        }
    }

    /** Reloads the list on the package, permission, trust and event broadcasts. */
    static final class ListReceiver extends BroadcastReceiver
    {
        private final PermissionList activity;

        ListReceiver(PermissionList activity)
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
