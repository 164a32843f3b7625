/*
 * Editor for a single package, opened by the PACKAGE_INSTALLED intent whose data URI names the
 * package. It shows the app's icon, label, a launch button and a trust switch, plus an expandable
 * list of the permissions that apply to the app, split into two groups. refresh reloads the
 * AppInfo and rebuilds both groups on each resume. Trust changes and level changes are written
 * back with SDKHelper.setPermission. Whenever the trust switch is set from code, its
 * listener is detached first, so only user taps reach onCheckedChanged.
 */
package com.zenralix.security.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenralix.security.service.core.Action;
import com.zenralix.security.service.core.Permission;
import com.zenralix.security.service.core.sdk.SDKHelper;
import com.zenralix.security.service.manager.LocalBroadcastManager;
import com.zenralix.security.service.privacy.HIPSService;
import com.zenralix.security.miui.R;
import com.zenralix.security.utility.AppInfo;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class PackageInstallerPermissionEditor extends Activity implements CompoundButton.OnCheckedChangeListener,
        ExpandableListView.OnChildClickListener
{
    private ActionBar actionBar;
    private TextView pkgDesc;
    private ExpandableListView permList;
    private PermissionRowAdapter permAdapter;
    private LocalBroadcastManager broadcastManager;

    private CheckBox trustToggle;
    private TextView trustSummary;
    private ImageView icon;
    private TextView pkgName;
    private Button launchButton;
    private Button finishButton;
    private LinearLayout infoContainer;

    private String packageName;
    SDKHelper sdkHelper;
    /**
     * promptPerms backs group 0 and otherPerms backs group 1 of the adapter. Both lists, and the
     * adapter, are only created when a package name was found.
     */
    List promptPerms;
    List otherPerms;

    private BroadcastReceiver receiver = new EditorReceiver(this);

    /**
     * 刷新权限和单元信息
     */
    final void refresh()
    {
        try {
            // Reloads the app data on every refresh. Any exception anywhere in this block ends the
            // activity through the catch below.
            appInfo = AppInfo.load(this, packageName);
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appInfo.getPackageName());
            boolean canLaunch = false;

            // canLaunch becomes true only when a launch intent exists and resolves to at least one
            // activity.
            if (launchIntent != null) {
                List<ResolveInfo> apps = getPackageManager().queryIntentActivities(launchIntent, 0);
                if (apps != null && apps.size() > 0) {
                    canLaunch = true;
                }
            }

            if (canLaunch) {
                launchButton.setOnClickListener(new LaunchClickListener(launchIntent));
            } else {
                // INVISIBLE keeps the button's space in the layout.
                launchButton.setVisibility(View.INVISIBLE);
            }

            finishButton.setOnClickListener(new FinishClickListener());

            // The listener is detached while the state is set from code; otherwise a trusted app
            // would raise the trust confirmation dialog on every refresh.
            trustToggle.setOnCheckedChangeListener(null);
            trustToggle.setChecked(appInfo.getConfig().isTrust());
            trustToggle.setOnCheckedChangeListener(this);

            if (appInfo.getConfig().isTrust()) {
                trustSummary.setText(R.string.Privacy_App_Trust_Summary_On);
            } else {
                trustSummary.setText(R.string.Privacy_App_Trust_Summary_Off);
            }

            // The lists are emptied and the adapter notified before refilling, so the list never
            // shows stale rows from the previous AppInfo.
            promptPerms.clear();
            otherPerms.clear();
            permAdapter.notifyDataSetChanged();

            int mask = appInfo.getConfig().getPermissionBitmap();
            Permission[] defaultPerms = Permission.getAllPermissions().getPermissions();

            for (Permission p : defaultPerms) {
                // A permission is kept only if none of its bits fall in 0x180 and it shares at
                // least one bit with the app's mask. For example, flags 0x200 with mask 0x204 is
                // kept, while any flags containing 0x80 are always skipped.
                if ((p.getId() & 0x180) == 0 && (p.getId() & mask) != 0) {
                    // Default action 3 goes to the second group; every other one goes to the first.
                    if (p.getDefaultAction() != 3) {
                        promptPerms.add(p);
                    } else {
                        otherPerms.add(p);
                    }
                }
            }

            permAdapter.notifyDataSetChanged();

            // 加载应用信息
            icon.setImageDrawable(appInfo.getIcon());
            pkgName.setText(appInfo.getLabel());
            pkgDesc.setText(R.string.Privacy_App_Installed);
        } catch (Exception e) {
            // Any failure while loading, including a missing package, closes the editor.
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Turning trust on is not saved until the dialog's OK is pressed. Turning it off is saved
        // at once, with no confirmation.
        if (buttonView == trustToggle) {
            if (isChecked) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.Privacy_App_TrustDialog_Title);
                builder.setMessage(R.string.Privacy_App_TrustDialog_Content);
                builder.setPositiveButton(android.R.string.ok, new TrustPositiveListener())
                        .setNegativeButton(android.R.string.cancel, new TrustNegativeListener())
                        .setOnCancelListener(new TrustCancelListener());
                builder.create().show();

            } else {
                appInfo.getConfig().setTrust(false);
                sdkHelper.setPermission(appInfo.getPackageName(), appInfo.getConfig());
            }
        }
    }

    // ***********************************************************
    // 权限编辑
    // ***********************************************************/

    AppInfo appInfo;

    /**
     * Shared between ChoiceSelectListener, which updates it on each radio tap, and
     * ChoiceConfirmListener, which reads it on OK. onChildClick resets it to the current level's
     * index before each dialog.
     */
    int selectedChoice;

    /**
     * 保存权限选择框中选定的级别
     */
    private class ChoiceConfirmListener implements DialogInterface.OnClickListener
    {
        Permission perm;
        Action[] choices;

        ChoiceConfirmListener(Permission perm, Action[] choices)
        {
            this.perm = perm;
            this.choices = choices;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // choices is the same array the dialog's labels were built from, so selectedChoice
            // indexes the level that was shown. Only the bits in this permission's flags are
            // rewritten with that level's flags.
            appInfo.getConfig().setAction(perm.getId(), choices[selectedChoice].getId());
            sdkHelper.setPermission(appInfo.getPackageName(), appInfo.getConfig());
        }
    }

    private class ChoiceSelectListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            selectedChoice = which;
        }
    }

    int redColor;
    int textColor;

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        Permission perm = null;

        if (groupPosition == 0) {
            perm = (Permission) promptPerms.get(childPosition);
        } else if (groupPosition == 1) {
            perm = (Permission) otherPerms.get(childPosition);
        }

        if (perm != null) {

            // The app's current value for this permission's bits, which perm.resolveAction maps back
            // to an action object.
            int currentFlags = appInfo.getConfig().getRawAction(perm.getId());
            Action[] levels = perm.getActionList().getActions();

            String[] levelNames = new String[levels.length];
            selectedChoice = 0;
            // Builds the label list and pre-selects the index whose level equals the current one.
            // If no level matches, the first entry stays selected.
            for (int m = 0; m < levelNames.length; m++) {
                levelNames[m] = levels[m].getName(this);
                // Compares by identity against the level objects in the set.
                if (levels[m] == perm.resolveAction(currentFlags)) {
                    selectedChoice = m;
                }
            }

            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(perm.getName(this))
                    .setSingleChoiceItems(levelNames, selectedChoice, new ChoiceSelectListener())
                    .setPositiveButton(android.R.string.ok, new ChoiceConfirmListener(perm, levels))
                    .setNegativeButton(android.R.string.cancel, null).create();

            dialog.show();
        }

        // Always reports the click as handled, including for a group position that has no list.
        return true;
    }

    // *****************************************************
    // Entrances
    // *****************************************************/

    private class TrustNegativeListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Puts the switch back to off without running onCheckedChanged again. Nothing is
            // saved, so the stored trust state stays as it was.
            trustToggle.setOnCheckedChangeListener(null);
            trustToggle.setChecked(false);
            trustToggle.setOnCheckedChangeListener(PackageInstallerPermissionEditor.this);
        }
    }

    private class TrustPositiveListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // This is the only path that saves trusted as true.
            appInfo.getConfig().setTrust(true);
            sdkHelper.setPermission(appInfo.getPackageName(), appInfo.getConfig());
        }
    }

    private class TrustCancelListener implements DialogInterface.OnCancelListener
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            // Dismissing the dialog with back or by touching outside undoes the switch in the same
            // way Cancel does.
            trustToggle.setOnCheckedChangeListener(null);
            trustToggle.setChecked(false);
            trustToggle.setOnCheckedChangeListener(PackageInstallerPermissionEditor.this);
        }
    }

    private class FinishClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            finish();
        }
    }

    private class LaunchClickListener implements View.OnClickListener
    {
        private Intent launchIntent;

        /**
         * The intent is captured when refresh runs and reused for every click until the next
         * refresh.
         */
        LaunchClickListener(Intent launchIntent)
        {
            this.launchIntent = launchIntent;
        }

        @Override
        public void onClick(View v)
        {
            startActivity(launchIntent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_appconfig_pm);

        broadcastManager = LocalBroadcastManager.getInstance();

        sdkHelper = HIPSService.getSDKHelper();

        actionBar = this.getActionBar();

        // Find all required UI elements
        Context context;
        try {
            // Uses a themed context for the switch, and falls back to the activity itself if
            // creating it throws.
            context = new ContextThemeWrapper(this, 101515285);
        } catch (Exception e) {
            context = this;
        }
        try {
            // MIUI sliding switch
            Class clazz = Class.forName("miui.widget.SlidingButton");
            Constructor c = clazz.getConstructor(new Class[] { Context.class });
            trustToggle = (CheckBox) c.newInstance(context);
        } catch (Exception e) {
            // Plain check box when the sliding switch is unavailable
            try {
                trustToggle = new CheckBox(context);
            } catch (Exception ex) {
                trustToggle = new CheckBox(this);
            }
        }

        ((ViewGroup) findViewById(R.id.appconfig_trust_container)).addView(trustToggle);

        trustSummary = (TextView) findViewById(R.id.appconfig_trust_summary);
        infoContainer = (LinearLayout) findViewById(R.id.app_info);
        icon = (ImageView) infoContainer.findViewById(R.id.pkg_icon);
        pkgName = (TextView) infoContainer.findViewById(R.id.pkg_name);
        pkgDesc = (TextView) infoContainer.findViewById(R.id.pkg_desc);
        permList = (ExpandableListView) findViewById(R.id.appconfig);
        launchButton = (Button) findViewById(R.id.launch);
        finishButton = (Button) findViewById(R.id.finish);

        Intent intent = getIntent();

        // Only this action supplies a package name; any other intent leaves packageName null and
        // the activity finishes.
        if ("com.zenralix.security.intent.PACKAGE_INSTALLED".equals(intent.getAction())) {
            // Collect from intent
            packageName = intent.getData().getSchemeSpecificPart();
        }

        // Finish without an available package name
        if (packageName == null) {
            // Finishing inside onCreate skips onResume, so refresh never runs against the lists
            // and adapter that are left uncreated on this path.
            finish();
        } else {
            redColor = getResources().getColor(R.color.textcolor_red);
            textColor = getResources().getColor(android.R.color.secondary_text_light);

            promptPerms = new ArrayList();
            otherPerms = new ArrayList();

            permAdapter = new PermissionRowAdapter();
            permList.setAdapter(permAdapter);
            permList.setOnChildClickListener(this);

            // Hides the action bar, so the screen shows only the layout's own header and buttons.
            actionBar.hide();
        }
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
        // The receivers are registered before refresh, so events that arrive after the reload are
        // not missed.
        broadcastManager.registerReceiver(receiver, "com.zenralix.security.intent.package_permission");
        broadcastManager.registerReceiver(receiver, "com.zenralix.security.intent.package_remove");
        broadcastManager.registerReceiver(receiver, "com.zenralix.security.intent.package_trust");
        refresh();
        super.onResume();
    }

    private class PermissionRowAdapter extends BaseExpandableListAdapter
    {

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            // Returns null for any group other than 0 or 1.
            Permission result = null;
            switch (groupPosition) {
                case 0:
                    result = (Permission) promptPerms.get(childPosition);
                    break;

                case 1:
                    result = (Permission) otherPerms.get(childPosition);
                    break;
            }
            return result;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // The child id is just its position within the group.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                final ViewGroup parent)
        {
            View child = null;

            // Reuses a recycled row when the list offers one, and only inflates a new row
            // otherwise.
            if (convertView == null) {
                LayoutInflater inflater = ((LayoutInflater) parent.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE));

                child = inflater.inflate(R.layout.widget_prem, parent, false);
            } else {
                child = convertView;
            }

            Permission perm = (Permission) getChild(groupPosition, childPosition);

            TextView permName = ((TextView) child.findViewById(R.id.perm_name));
            TextView permDesc = ((TextView) child.findViewById(R.id.perm_desc));

            permName.setText(perm.getName(PackageInstallerPermissionEditor.this));
            permName.invalidate();

            // The level flags choose the description colour: 3 is green, 1 is red and 2 is orange.
            // Any other value leaves textColorId at 0, and the colour is not set.
            int level = appInfo.getConfig().getRawAction(perm.getId());
            int textColorId = 0;

            Action permissionLevel = perm.resolveAction(level);

            switch (permissionLevel.getId()) {

                case 3:
                    textColorId = R.color.textcolor_green;
                    break;

                case 1:
                    textColorId = R.color.textcolor_red;
                    break;

                case 2:
                    textColorId = R.color.textcolor_orange;
                    break;
            }

            // Null when no colour was chosen, so setTextColor is skipped.
            ColorStateList textColor = (textColorId != 0 ? getResources().getColorStateList(textColorId) : null);
            permDesc.setText(perm.getDescription(PackageInstallerPermissionEditor.this));
            if (textColor != null) {
                permDesc.setTextColor(textColor);
            }
            permDesc.invalidate();

            child.invalidate();

            return child;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            switch (groupPosition) {
                case 0:
                    return promptPerms.size();

                case 1:
                    return otherPerms.size();
            }

            // Any group other than 0 or 1 has no children.
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            switch (groupPosition) {
                case 0:
                    return getString(R.string.Privacy_Unit_Section_List);

                case 1:
                    return getString(R.string.Privacy_Unit_Section_Installer);
            }
            // Only groups 0 and 1 have titles.
            return null;
        }

        @Override
        public int getGroupCount()
        {
            return 2;
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            View header = null;

            if (convertView == null) {
                LayoutInflater inflater = ((LayoutInflater) parent.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE));

                header = inflater.inflate(R.layout.widget_perm_group, parent, false);
            } else {
                header = convertView;
            }

            TextView groupName = (TextView) header.findViewById(R.id.group_header);
            // The header text comes from getGroup, so it is null for any position other than 0 or
            // 1.
            groupName.setText((String) getGroup(groupPosition));
            groupName.invalidate();

            header.invalidate();

            return header;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }
    }

    /**
     * Rebuilds the editor when the engine broadcasts a change of this package.
     */
    static final class EditorReceiver extends BroadcastReceiver
    {
        private final PackageInstallerPermissionEditor editor;

        EditorReceiver(PackageInstallerPermissionEditor editor)
        {
            this.editor = editor;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (editor.packageName != null && editor.packageName.equals(intent.getStringExtra("pkg_name"))) {
                editor.refresh();
            }
        }
    }
}
