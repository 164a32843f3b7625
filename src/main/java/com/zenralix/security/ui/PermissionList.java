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
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenralix.security.miui.R;
import com.zenralix.security.service.core.Permission;
import com.zenralix.security.service.core.PermissionLevel;
import com.zenralix.security.service.core.PermissionSet;
import com.zenralix.security.service.core.sdk.PermissionService;
import com.zenralix.security.service.manager.ReceiverRegistry;
import com.zenralix.security.service.privacy.PrivacyManager;
import com.zenralix.security.utility.AppInfo;

import java.util.ArrayList;
import java.util.List;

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

    private ReceiverRegistry serviceManager;
    ProgressBar loading;
    protected ListView list;

    PermissionService permissionService;

    Permission permission;

    private void buildLabels()
    {
        // The labels are built once; later calls, such as the one from onCreateOptionsMenu, reuse
        // them.
        if (titles == null || subtitles == null) {
            PermissionSet permissions;

            if (permission == null) {
                // With no permission loaded, the labels come from the default level set.
                permissions = PermissionLevel.DEFAULT_SET;
            } else {
                permissions = permission.getLevelSet();

            }
            titles = new String[permissions.getItems().length];
            subtitles = new String[titles.length];

            // Load Labels
            for (int m = 0; m < permissions.getItems().length; m++) {
                titles[m] = permissions.getItems()[m].getLabel(this);

                // The subtitle is chosen by level flags: 3 allow all, 2 prompt all, 1 reject all.
                // Any other flag value leaves that entry null.
                switch (permissions.getItems()[m].getFlags()) {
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

        serviceManager = ReceiverRegistry.getInstance();
        permissionService = PrivacyManager.getInstance();

        // A missing extra becomes -1 and is looked up like any other id; if no permission results,
        // the activity finishes.
        int extraPermission = getIntent().getIntExtra("extra_permission", -1);

        permission = Permission.getInstance().getById(extraPermission);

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
                int currentFlag = permission.getLevelSet().getItems()[item.getItemId()].getFlags();

                for (int m = 0; m < selectedItems.size(); m++) {
                    AppInfo appInfo = (AppInfo) selectedItems.get(m);
                    // Only this permission's bits are rewritten in each selected app's config, and
                    // each app is saved on its own. selectedItems is not cleared afterwards.
                    appInfo.getConfig().setMask(permission.getFlags(), currentFlag);
                    permissionService.savePermissionSet(appInfo.getPackageName(), appInfo.getConfig());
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
        serviceManager.unregister(receiver);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // The receivers are registered before the loader starts, so events that arrive during the
        // load are delivered.
        serviceManager.register(receiver, "com.zenralix.security.intent.package_add");
        serviceManager.register(receiver, "com.zenralix.security.intent.package_permission");
        serviceManager.register(receiver, "com.zenralix.security.intent.package_remove");
        serviceManager.register(receiver, "com.zenralix.security.intent.package_trust");
        serviceManager.register(receiver, "com.zenralix.security.intent.hips_event");
        startLoading();
        super.onResume();
    }
}
