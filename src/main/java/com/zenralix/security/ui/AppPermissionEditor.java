/*
 * Shows and edits one app's settings: a trust switch, an auto-start row backed by the app's
 * BOOT_COMPLETED receivers, one row per permission its policy holds, and its event log. onCreate
 * loads the AppInfo named by the "pkg_name" extra and finishes if it cannot. onResume registers
 * ChangeReceiver and calls refreshState, which rebuilds every view from appEntry. Dialog edits are
 * saved with SDKHelper.setPermission, and ChangeReceiver reloads appEntry and redraws on package
 * broadcasts naming this app. Auto-start edits instead write component states directly and update
 * their row in place.
 */
package com.zenralix.security.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenralix.security.miui.R;
import com.zenralix.security.service.core.Action;
import com.zenralix.security.service.core.EventLog;
import com.zenralix.security.service.core.Permission;
import com.zenralix.security.service.core.Permission.PermissionGroup;
import com.zenralix.security.service.core.sdk.SDKHelper;
import com.zenralix.security.service.core.sdk.dao.AppPermission;
import com.zenralix.security.service.manager.LocalBroadcastManager;
import com.zenralix.security.service.privacy.HIPSService;
import com.zenralix.security.utility.AppDetailsOpener;
import com.zenralix.security.utility.AppInfo;
import com.zenralix.security.utility.RootChecker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity listens for clicks on every row and for checked changes on the trust switch;
 * onClick tells rows apart by their PermissionRow tag.
 */
public class AppPermissionEditor extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private LayoutInflater inflater;

    private ActionBar actionBar;
    private CheckBox trustToggle;
    private TextView trustSummary;
    private LinearLayout permissionContainer;
    private LinearLayout logContainer;

    // data
    AppInfo appEntry;
    SDKHelper sdkHelper;
    private LocalBroadcastManager broadcastManager;
    /**
     * Registered only between onResume and onPause.
     */
    private BroadcastReceiver changeReceiver = new ChangeReceiver(this);

    /**
     * Recomputed by each refreshState. It is true when any package with the app's uid declares a
     * receiver, and it alone decides whether the auto-start row appears.
     */
    private boolean hasAutoStartReceivers;
    private CharSequence[] autoStartOptions;
    /**
     * Boot receivers of every package with the app's uid, enabled or disabled.
     * AutoStartConfirmListener sets the state of exactly these components.
     */
    private ArrayList<ComponentName> autoStartComponents;
    /**
     * Set by refreshState from the package flags or from the state of the first boot component,
     * and kept in step with the dialog choice afterwards.
     */
    boolean autoStartRejected;

    /**
     * Rebuilds everything shown from appEntry. Any exception outside the inner auto-start block
     * finishes the activity.
     */
    final void refreshState() {
        try {
            // header information
            actionBar.setTitle(RootChecker.buildTitle(this, appEntry.getLabel().toString(), getString(R.string.Generic_Version, appEntry.getPackageInfo().versionName)));

            // trust toggle
            trustToggle.setOnCheckedChangeListener(null);
            // The listener was removed just above, so this setChecked does not reach
            // onCheckedChanged and cannot open the trust dialog or save; it is put back right
            // after.
            trustToggle.setChecked(appEntry.getConfig().isTrust());
            trustToggle.setOnCheckedChangeListener(this);
            if (appEntry.getConfig().isTrust())
                trustSummary.setText(R.string.Privacy_App_Trust_Summary_On);
            else
                trustSummary.setText(R.string.Privacy_App_Trust_Summary_Off);

            // permissions
            {
                // These are reset before the lookup, so a failure swallowed below leaves the row
                // hidden and auto-start shown as allowed.
                hasAutoStartReceivers = false;
                autoStartComponents = new ArrayList<ComponentName>();
                autoStartRejected = false;
                try {
                    // Scans every installed package because several packages can share one uid; a
                    // receiver in any of them is enough to show the row.
                    for (PackageInfo pkgInfo : getPackageManager().getInstalledPackages(PackageManager.GET_RECEIVERS | PackageManager.GET_DISABLED_COMPONENTS)) {
                        if (pkgInfo.applicationInfo.uid == appEntry.getPackageInfo().applicationInfo.uid) {
                            if (pkgInfo.receivers != null && pkgInfo.receivers.length != 0)
                                hasAutoStartReceivers = true;
                        }
                    }
                    // Only BOOT_COMPLETED receivers count as auto-start components.
                    // Already-disabled ones are included so that a rejected app can be re-enabled.
                    for (ResolveInfo resInfo : getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), PackageManager.GET_DISABLED_COMPONENTS)) {
                        if (resInfo.activityInfo.applicationInfo.uid == appEntry.getPackageInfo().applicationInfo.uid) {
                            autoStartComponents.add(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
                        }
                    }
                    PackageInfo detailInfo = getPackageManager().getPackageInfo(appEntry.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
                    // The app counts as rejected when bit 1 << 30 is set in its application flags,
                    // or when the first boot component is explicitly disabled; only that first
                    // component is checked.
                    if ((detailInfo.applicationInfo.flags & (1 << 30)) != 0 || (autoStartComponents.size() > 0
                            && getPackageManager().getComponentEnabledSetting(autoStartComponents.get(0)) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED))
                        autoStartRejected = true;
                } catch (Exception e) {}
                // Permission rows are disabled while the app is trusted. The auto-start row is
                // never disabled by this flag.
                populatePermissions(!appEntry.getConfig().isTrust());
            }

            // logs
            populateLogs();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Offers every action in the permission's list. The saved level preselects its matching entry,
     * or index 0 when none matches. Example: actions with ids 3, 2 and 1 and a saved level of 2
     * open the dialog on index 1.
     */
    private void showPermissionChoices(PermissionRow row) {
        // permission choice
        final Permission perm = Permission.getAllPermissions().getPermissionByType(row.permissionId);
        final Action[] defaults = perm.getActionList().getActions();
        int selectedLevel = appEntry.getConfig().getAction(perm.getId());
        final String[] choices = new String[defaults.length];
        // selectedIndex is a field rather than a local because ChoiceSelectListener writes it and
        // ChoiceConfirmListener reads it once OK is pressed.
        selectedIndex = 0;
        for (int i = 0; i < choices.length; i++) {
            choices[i] = defaults[i].getName(this);
            if (defaults[i].getId() == selectedLevel)
                selectedIndex = i;
        }
        new AlertDialog.Builder(this)
                .setTitle(perm.getName(this))
                .setSingleChoiceItems(choices, selectedIndex, new ChoiceSelectListener(this))
                .setPositiveButton(android.R.string.ok, new ChoiceConfirmListener(this, perm, defaults))
                .setNegativeButton(android.R.string.cancel, null).create()
                .show();
    }

    /**
     * Clears and refills the permission list; enable false greys out and disables each permission
     * row.
     */
    private void populatePermissions(boolean enable) {
        permissionContainer.removeAllViews();
        AppPermission policy = appEntry.getConfig();

        // autoStart
        if (hasAutoStartReceivers) {
            View groupView = inflater.inflate(R.layout.widget_perm_group, permissionContainer, false);
            TextView groupHeader = (TextView) groupView.findViewById(R.id.group_header);
            groupHeader.setText(R.string.SysOpt_Boost_AutoStart_Group);
            permissionContainer.addView(groupView);
            {
                View permView = inflater.inflate(R.layout.widget_app_perm_list, permissionContainer, false);
                PermissionRow holder = new PermissionRow();
                // Integer.MIN_VALUE marks the auto-start row, and onClick uses it to open the
                // auto-start dialog instead of a permission dialog.
                holder.permissionId = Integer.MIN_VALUE;
                holder.actionView = permView.findViewById(R.id.perm_action);
                holder.nameView = (TextView) permView.findViewById(R.id.perm_name);
                holder.descView = (TextView) permView.findViewById(R.id.perm_desc);
                holder.nameView.setText(R.string.SysOpt_Boost_AutoStart);
                // When boot components exist, both descriptions are joined; otherwise only the
                // receiver text is shown.
                if (autoStartComponents.size() > 0)
                    holder.descView.setText(getString(R.string.SysOpt_Boost_Boot) + " " + getString(R.string.SysOpt_Boost_Receiver));
                else
                    holder.descView.setText(getString(R.string.SysOpt_Boost_Receiver));

                if (autoStartRejected)
                    holder.actionView.setBackgroundResource(R.drawable.reject);
                else
                    holder.actionView.setBackgroundResource(R.drawable.accept);
                permView.setTag(holder);

                permView.setOnClickListener(this);
                permissionContainer.addView(permView);
            }
        }

        for (PermissionGroup group : Permission.getAllGroups()) {
            if (group.getId() == 384)
                continue;

            List<Permission> perms = new ArrayList<Permission>();
            // Only permissions the policy holds are listed, and a group holding none of them gets
            // no header.
            for (Permission perm : group.getPermissions()) {
                if (policy.hasPermission(perm))
                    perms.add(perm);
            }
            if (perms.size() > 0) {
                // group header
                View groupView = inflater.inflate(R.layout.widget_perm_group, permissionContainer, false);
                TextView groupHeader = (TextView) groupView.findViewById(R.id.group_header);
                groupHeader.setText(group.getName(this));
                permissionContainer.addView(groupView);

                for (int i = 0; i < perms.size(); i++) {
                    Permission perm = perms.get(i);
                    int level = policy.getAction(perm);
                    View permView = inflater.inflate(R.layout.widget_app_perm_list, permissionContainer, false);
                    PermissionRow holder = new PermissionRow();
                    holder.permissionId = perm.getId();
                    holder.actionView = permView.findViewById(R.id.perm_action);
                    holder.nameView = (TextView) permView.findViewById(R.id.perm_name);
                    holder.descView = (TextView) permView.findViewById(R.id.perm_desc);
                    holder.nameView.setText(perm.getName(this));
                    holder.descView.setText(perm.getDescription(this));

                    // Level 3 shows the accept icon and 2 the prompt icon; any other value shows
                    // reject.
                    if (level == 3)
                        holder.actionView.setBackgroundResource(R.drawable.accept);
                    else if (level == 2)
                        holder.actionView.setBackgroundResource(R.drawable.prompt);
                    else
                        holder.actionView.setBackgroundResource(R.drawable.reject);

                    if (!enable) {
                        holder.nameView.setEnabled(false);
                        holder.descView.setEnabled(false);
                        holder.actionView.setEnabled(false);
                        permView.setEnabled(false);
                    }
                    // The tag carries the row's permission id and views to onClick.
                    permView.setTag(holder);
                    permView.setOnClickListener(this);
                    permissionContainer.addView(permView);
                }
            }
        }
    }

    /**
     * Lists this package's events, newest first, under a single header; with no events only the
     * header is shown.
     */
    private void populateLogs() {
        logContainer.removeAllViews();

        // Caches keyed by event type and by verdict avoid repeating the lookups and the string
        // building for rows of the same kind.
        SparseArray<CharSequence> nameCache = new SparseArray<CharSequence>();
        SparseArray<CharSequence> actionCache = new SparseArray<CharSequence>();
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);

        EventLog[] events = sdkHelper.queryEventLog(EventLog.buildQuery(new String[] { appEntry.getPackageName() }, null, null, null, null).toString(), "timestamp DESC");

        View groupView = inflater.inflate(R.layout.widget_perm_group, logContainer, false);
        TextView groupHeader = (TextView) groupView.findViewById(R.id.group_header);
        groupHeader.setText(getString(R.string.Privacy_App_Log));
        logContainer.addView(groupView);

        for (int i = 0; i < events.length; i++) {
            EventLog log = events[i];
            View view = inflater.inflate(R.layout.widget_app_log_list, logContainer, false);
            TextView timeView = (TextView) view.findViewById(R.id.log_time);
            TextView typeView = (TextView) view.findViewById(R.id.log_type);
            TextView actionView = (TextView) view.findViewById(R.id.log_action);

            CharSequence name = nameCache.get(log.getType());
            if (name == null) {
                Permission permission = Permission.getAllPermissions().getPermissionByType(log.getType());
                // An unknown type falls back to the event's own title and is not cached, since the
                // title belongs to that one event.
                name = "[" + (permission == null ? log.getTitle() : permission.getName(this)) + "]";
                if (permission != null)
                    nameCache.put(log.getType(), name);
            }

            int verdict = log.getAction();
            // A stored action of 0 is shown as the permission's default action; for an unknown
            // type the 0 is kept.
            if (verdict == 0) {
                Permission permission = Permission.getAllPermissions().getPermissionByType(log.getType());
                if (permission != null)
                    verdict = permission.getDefaultAction();
            }
            CharSequence action = actionCache.get(verdict);
            if (action == null) {
                action = Action.getAction(verdict).getColoredName(this);
                actionCache.put(verdict, action);
            }

            Date date = new Date(log.getTimestamp());
            timeView.setText(dateFormat.format(date) + " " + timeFormat.format(date));
            typeView.setText(name);
            actionView.setText(action);
            logContainer.addView(view);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning trust on waits for confirmation in a dialog before anything is saved; turning it
        // off saves at once.
        if (buttonView == trustToggle) {
            if (isChecked) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.Privacy_App_TrustDialog_Title)
                        .setMessage(R.string.Privacy_App_TrustDialog_Content)
                        .setPositiveButton(android.R.string.ok, new TrustConfirmListener(this))
                        .setNegativeButton(android.R.string.cancel, new TrustCancelListener(this))
                        .setOnCancelListener(new TrustDismissListener(this)).create().show();
            } else {
                appEntry.getConfig().setTrust(false);
                sdkHelper.setPermission(appEntry.getPackageName(), appEntry.getConfig());
            }
        }
    }

    // permission choices
    int selectedIndex;

    @Override
    public void onClick(View v) {
        // Views without a PermissionRow tag are ignored.
        PermissionRow row = (PermissionRow) v.getTag();
        if (row != null) {
            if (row.permissionId == Integer.MIN_VALUE) {
                // Preselects the current state: index 1 (action 1) when rejected and index 0
                // (action 3) otherwise, matching autoStartOptions.
                selectedIndex = autoStartRejected ? 1 : 0;
                new AlertDialog.Builder(this)
                        .setTitle(R.string.SysOpt_Boost_AutoStart)
                        .setSingleChoiceItems(autoStartOptions, selectedIndex, new AutoStartChoiceListener(this))
                        .setPositiveButton(android.R.string.ok, new AutoStartConfirmListener(this, row))
                        .setNegativeButton(android.R.string.cancel, null).create()
                        .show();
            } else {
                showPermissionChoices(row);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_appconfig);

        inflater = LayoutInflater.from(this);
        sdkHelper = HIPSService.getSDKHelper();
        broadcastManager = LocalBroadcastManager.getInstance();

        actionBar = getActionBar();
        Context context;
        try {
            // Wraps the activity in theme 101515285 for the switch; if that throws, the activity
            // itself serves as the context.
            context = new ContextThemeWrapper(this, 101515285);
        } catch (Exception e) {
            context = this;
        }
        // prefer the MIUI SlidingButton, fall back to a plain CheckBox
        try {
            // The reflected class needs a Context constructor and must be a CheckBox. Any failure,
            // including a failed cast, falls back to a plain CheckBox in the themed context, and
            // then to one in the activity.
            trustToggle = (CheckBox) Class.forName("miui.widget.SlidingButton").getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            try {
                trustToggle = new CheckBox(context);
            } catch (Exception e1) {
                trustToggle = new CheckBox(this);
            }
        }
        ((ViewGroup) findViewById(R.id.appconfig_trust_container)).addView(trustToggle);
        trustSummary = (TextView) findViewById(R.id.appconfig_trust_summary);
        permissionContainer = (LinearLayout) findViewById(R.id.appconfig_perm);
        logContainer = (LinearLayout) findViewById(R.id.appconfig_log);

        try {
            // Without a loadable pkg_name, appEntry stays null and the activity closes before any
            // view is filled.
            appEntry = AppInfo.load(this, getIntent().getStringExtra("pkg_name"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (appEntry == null) {
            finish();
            return;
        }

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        // cache
        autoStartOptions = new CharSequence[] { Action.getAction(3).getName(this), Action.getAction(1).getName(this) };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.appconfig, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        int itemId = item.getItemId();
        if (itemId == R.id.app_manage) {
            AppDetailsOpener.open(this, appEntry.getPackageName());
        } else if (itemId == R.id.app_uninstall) {
            // Asks the system to uninstall the app. The request starts in a new task and is kept
            // out of recents.
            Uri packageURI = Uri.parse("package:" + appEntry.getPackageName());
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
            uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(uninstallIntent);
        } else if (itemId == android.R.id.home) {
            finish();
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onPause() {
        // The receiver is only live while the screen is visible.
        broadcastManager.unregisterReceiver(changeReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        broadcastManager.registerReceiver(changeReceiver,
 "com.zenralix.security.intent.package_permission");
        broadcastManager.registerReceiver(changeReceiver,
 "com.zenralix.security.intent.package_remove");
        broadcastManager.registerReceiver(changeReceiver,
 "com.zenralix.security.intent.package_trust");
        // refreshState runs on every resume, so changes made while paused are shown on return.
        refreshState();

        super.onResume();
    }

    /**
     * Stored as each row's tag: the permission id, or Integer.MIN_VALUE for auto-start, and the
     * views to update.
     */
    static final class PermissionRow {
        int permissionId;
        View actionView;
        TextView nameView;
        TextView descView;
    }

    static final class ChoiceSelectListener implements DialogInterface.OnClickListener {
        private final AppPermissionEditor editor;

        ChoiceSelectListener(AppPermissionEditor editor) {
            this.editor = editor;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            editor.selectedIndex = which;
        }
    }

    /** Saves the chosen level; the engine's package_permission broadcast refreshes the screen. */
    static final class ChoiceConfirmListener implements DialogInterface.OnClickListener {
        private final AppPermissionEditor editor;
        private final Permission perm;
        private final Action[] choices;

        ChoiceConfirmListener(AppPermissionEditor editor, Permission perm, Action[] choices) {
            this.editor = editor;
            this.perm = perm;
            this.choices = choices;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // choices is the same action array the dialog listed, so selectedIndex picks the
            // action in that order.
            editor.appEntry.getConfig().setAction(perm.getId(), choices[editor.selectedIndex].getId());
            editor.sdkHelper.setPermission(editor.appEntry.getPackageName(), editor.appEntry.getConfig());
        }
    }

    static final class TrustConfirmListener implements DialogInterface.OnClickListener {
        private final AppPermissionEditor editor;

        TrustConfirmListener(AppPermissionEditor editor) {
            this.editor = editor;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            editor.appEntry.getConfig().setTrust(true);
            editor.sdkHelper.setPermission(editor.appEntry.getPackageName(), editor.appEntry.getConfig());
        }
    }

    /** Cancel puts the switch back off without saving. */
    static class TrustCancelListener implements DialogInterface.OnClickListener {
        final AppPermissionEditor editor;

        TrustCancelListener(AppPermissionEditor editor) {
            this.editor = editor;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The listener is detached so that setChecked(false) does not reach onCheckedChanged,
            // which would save trust as off.
            editor.trustToggle.setOnCheckedChangeListener(null);
            editor.trustToggle.setChecked(false);
            editor.trustToggle.setOnCheckedChangeListener(editor);
        }
    }

    /** Back or a touch outside the dialog undoes the switch as Cancel does. */
    static final class TrustDismissListener extends TrustCancelListener implements DialogInterface.OnCancelListener {
        TrustDismissListener(AppPermissionEditor editor) {
            super(editor);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    static final class AutoStartChoiceListener implements DialogInterface.OnClickListener {
        private final AppPermissionEditor editor;

        AutoStartChoiceListener(AppPermissionEditor editor) {
            this.editor = editor;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            editor.selectedIndex = which;
        }
    }

    /** Choice 0 allows and 1 rejects auto-start: the app's boot receivers are enabled or disabled. */
    static final class AutoStartConfirmListener implements DialogInterface.OnClickListener {
        private final AppPermissionEditor editor;
        private final PermissionRow row;

        AutoStartConfirmListener(AppPermissionEditor editor, PermissionRow row) {
            this.editor = editor;
            this.row = row;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Index 1 rejects. Index 0 returns each component to its manifest default rather than
            // forcing it enabled.
            boolean reject = editor.selectedIndex == 1;
            PackageManager pm = editor.getPackageManager();
            for (ComponentName component : editor.autoStartComponents) {
                // DONT_KILL_APP keeps the app's process running while its components change.
                pm.setComponentEnabledSetting(component, reject ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
            }
            editor.autoStartRejected = reject;
            // The row is updated in place instead of calling refreshState.
            row.actionView.setBackgroundResource(reject ? R.drawable.reject : R.drawable.accept);
        }
    }

    /** Reloads the app on the engine's broadcasts for it, and closes the editor when it is removed. */
    static final class ChangeReceiver extends BroadcastReceiver {
        private final AppPermissionEditor editor;

        ChangeReceiver(AppPermissionEditor editor) {
            this.editor = editor;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts whose pkg_name extra names another package are ignored.
            String pkg = editor.appEntry.getPackageName();
            if (!pkg.equals(intent.getStringExtra("pkg_name")))
                return;
            if ("com.zenralix.security.intent.package_remove".equals(intent.getAction())) {
                editor.finish();
                return;
            }
            try {
                // Reloads appEntry so that refreshState reads the saved policy; a load failure
                // closes the editor.
                editor.appEntry = AppInfo.load(editor, pkg);
            } catch (Exception e) {
                editor.finish();
                return;
            }
            editor.refreshState();
        }
    }
}
