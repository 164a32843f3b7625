/*
 * Lists the apps that receive BOOT_COMPLETED and lets the user reject or allow their boot
 * receivers, one app per tap or all apps from the menu. AutoStartLoadThread builds APKFile entries
 * off the main thread, each tagged with its receiver components, and swaps them into the shared
 * apps list on the main thread. The adapter reads each app's state from PackageManager on every
 * bind. Menu actions run AutoStartToggleThread behind a progress dialog and reload when it
 * finishes. Package add and remove broadcasts also reload the list while the screen is resumed.
 */
package com.zenralix.security.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenralix.security.miui.R;
import com.zenralix.security.service.core.Action;
import com.zenralix.security.service.manager.LocalBroadcastManager;
import com.zenralix.security.utility.APKFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AutoStartAppList extends Activity {
    // UI
    protected ActionBar actionBar;
    ProgressBar progressBar;
    protected ListView listView;
    ProgressDialog progressDialog;

    // Data
    AutoStartAdapter adapter;
    private LocalBroadcastManager broadcastManager;
    private AutoStartLoadThread loadThread;
    /**
     * Changed only on the main thread. The load thread builds a separate list, and only its posted
     * runnable replaces these contents, so the adapter never sees a partial list.
     */
    ArrayList apps;

    private BroadcastReceiver packageReceiver = new PackageChangeReceiver(this);

    /**
     * Starts a load unless one is still running; a call made during a load is dropped, not queued.
     */
    final void startLoading() {
        if (loadThread == null || !loadThread.isAlive()) {
            loadThread = new AutoStartLoadThread(this);
            loadThread.start();
        }
    }

    /**
     * disable true rejects every listed app; false returns each one to its default state.
     */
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

        broadcastManager = LocalBroadcastManager.getInstance();
        apps = new ArrayList();
        adapter = new AutoStartAdapter(this, apps);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AutoStartItemClickListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0 and 1 are the ones matched in onOptionsItemSelected.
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
        broadcastManager.unregisterReceiver(packageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads on every resume, so changes made elsewhere show on return.
        startLoading();
        broadcastManager.registerReceiver(packageReceiver,
 "com.zenralix.security.intent.package_add");
        broadcastManager.registerReceiver(packageReceiver,
 "com.zenralix.security.intent.package_remove");
    }

    /** Whether an app's auto-start is rejected: its boot receivers are disabled. */
    static boolean isRejected(PackageManager pm, List<ComponentName> components) {
        // Only the first component decides the state. The load thread creates each list together
        // with its first component, so get(0) always has an element for listed apps.
        return pm.getComponentEnabledSetting(components.get(0)) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    static void setRejected(PackageManager pm, List<ComponentName> components, boolean reject) {
        for (ComponentName component : components) {
            // DEFAULT rather than ENABLED hands each component back to its manifest setting.
            pm.setComponentEnabledSetting(component, reject ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
        }
    }

    /** One row per app: its label, and its auto-start state as text and icon. Each APKFile's tag holds its boot receivers. */
    static final class AutoStartAdapter extends BaseAdapter {
        private final AutoStartAppList activity;
        private final List apps;

        AutoStartAdapter(AutoStartAppList activity, List apps) {
            this.activity = activity;
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and every field is rewritten on each bind.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(activity).inflate(R.layout.widget_app_perm_list, parent, false);
            APKFile app = (APKFile) apps.get(position);
            // The state is read fresh from PackageManager on each bind, so notifyDataSetChanged
            // after a toggle shows the new state.
            boolean rejected = isRejected(activity.getPackageManager(), (List<ComponentName>) app.getTag());
            ((TextView) view.findViewById(R.id.perm_name)).setText(app.getLabel());
            ((TextView) view.findViewById(R.id.perm_desc)).setText(Action.getAction(rejected ? 1 : 3).getName(activity));
            view.findViewById(R.id.perm_action).setBackgroundResource(rejected ? R.drawable.reject : R.drawable.accept);
            return view;
        }
    }

    static final class AutoStartItemClickListener implements AdapterView.OnItemClickListener {
        private final AutoStartAppList activity;

        AutoStartItemClickListener(AutoStartAppList activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The new state is the inverse of what the app's first component currently shows.
            List<ComponentName> components = (List<ComponentName>) ((APKFile) activity.apps.get(position)).getTag();
            PackageManager pm = activity.getPackageManager();
            setRejected(pm, components, !isRejected(pm, components));
            activity.adapter.notifyDataSetChanged();
        }
    }

    /** Finds the apps that receive BOOT_COMPLETED (this program aside) and shows them by label. */
    static final class AutoStartLoadThread extends Thread {
        private final AutoStartAppList activity;

        AutoStartLoadThread(AutoStartAppList activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            PackageManager pm = activity.getPackageManager();
            LinkedHashMap<String, List<ComponentName>> receivers = new LinkedHashMap<String, List<ComponentName>>();
            // GET_DISABLED_COMPONENTS keeps already-rejected receivers in the result so they can
            // be re-enabled.
            for (ResolveInfo info : pm.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), PackageManager.GET_DISABLED_COMPONENTS)) {
                String pkg = info.activityInfo.packageName;
                // This program's own receivers are never listed.
                if (pkg.equals(activity.getPackageName()))
                    continue;
                // Groups receivers by package in first-seen order; each list is created together
                // with its first component.
                if (!receivers.containsKey(pkg))
                    receivers.put(pkg, new ArrayList<ComponentName>());
                receivers.get(pkg).add(new ComponentName(pkg, info.activityInfo.name));
            }
            final ArrayList<APKFile> result = new ArrayList<APKFile>();
            for (Map.Entry<String, List<ComponentName>> entry : receivers.entrySet()) {
                try {
                    // A package whose info or label fails to load is skipped silently.
                    APKFile app = new APKFile(activity, pm.getPackageInfo(entry.getKey(), 0));
                    app.setTag(entry.getValue());
                    // Runs on this background thread with its result dropped; if it throws, the
                    // app is left out.
                    app.getLabel();
                    result.add(app);
                } catch (Exception e) {
                }
            }
            // Sorted by label before handing over, so the main thread only copies the list.
            Collections.sort(result, new APKFile.APKLabelComparator<APKFile>());
            // The shared list and the views are changed only inside this main-thread runnable.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.apps.clear();
                    activity.apps.addAll(result);
                    activity.adapter.notifyDataSetChanged();
                    activity.progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /** Sets every listed app's auto-start behind the progress dialog, then reloads the list. */
    static final class AutoStartToggleThread extends Thread {
        private final AutoStartAppList activity;
        private final boolean disable;
        private final ArrayList apps;

        AutoStartToggleThread(AutoStartAppList activity, boolean disable) {
            this.activity = activity;
            this.disable = disable;
            // The list is copied when the thread is created, so a reload during the run cannot
            // change which apps get toggled.
            this.apps = new ArrayList(activity.apps);
        }

        @Override
        public synchronized void start() {
            // start is overridden so that the dialog is shown on the calling thread, the main
            // thread from applyToAll, before the work begins.
            activity.progressDialog.show();
            super.start();
        }

        @Override
        public void run() {
            PackageManager pm = activity.getPackageManager();
            for (Object app : apps) {
                setRejected(pm, (List<ComponentName>) ((APKFile) app).getTag(), disable);
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.progressDialog.dismiss();
                    // Reloads so that each row reflects the new component states.
                    activity.startLoading();
                }
            });
        }
    }

    static final class PackageChangeReceiver extends BroadcastReceiver {
        private final AutoStartAppList activity;

        PackageChangeReceiver(AutoStartAppList activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any package add or remove reloads the whole list.
            activity.startLoading();
        }
    }
}
