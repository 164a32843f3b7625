/*
 * Screen for the HIPS service. An action bar switch is bound to the "enable_hips_service"
 * preference, a header shows how many non-system apps are monitored, and the permissions of two
 * groups are listed. Turning the switch off asks for confirmation before the preference changes;
 * turning it on saves at once. Each resume rebuilds the list. Every permission row gets a
 * CountUpdateRunnable posted to a worker HandlerThread, and each row opens PermissionClickListener
 * when tapped. updateCount runs on the main thread after every preference change and at the end of
 * onResume.
 */
package com.zenralix.security.ui;

import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenralix.security.Configuration;
import com.zenralix.security.miui.R;
import com.zenralix.security.service.core.Permission;
import com.zenralix.security.service.core.Permission.PermissionGroup;
import com.zenralix.security.service.core.sdk.SDKHelper;
import com.zenralix.security.service.privacy.HIPSService;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Set;

public class PermissionListHIPS extends Activity implements CompoundButton.OnCheckedChangeListener
{
    private ActionBar actionBar;

    private TextView countText;
    /**
     * Whenever the switch is set from code, its listener is detached so that onCheckedChanged sees
     * only user changes.
     */
    CheckBox enableToggle;

    private LinearLayout otherGroup;

    /**
     * Rows post their count tasks to this thread's looper, so those tasks run off the main thread.
     */
    private HandlerThread workerThread;
    private Handler handler;

    private LayoutInflater inflater;

    SDKHelper sdkHelper;

    /**
     * Runs the query on the caller's thread. Every call site shown here runs on the main thread.
     */
    protected final void updateCount()
    {
        if (enableToggle.isChecked()) {
            // Queries with every permission id and null for the other filters.
            Map result = sdkHelper.queryPermissionDatabase(this, null, null, null, Permission.getAllPermissions().getPermissionTypes());
            Set set = result.entrySet();

            int count = 0;

            for (Object o : set) {
                Map.Entry entry = (Map.Entry) o;
                PackageInfo packageInfo = (PackageInfo) entry.getKey();
                // Only non-system packages are counted. For example, 7 entries with 3 system apps
                // give a count of 4.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    ++count;
                }
            }

            countText.setText(getString(R.string.Dashboard_Perm_HIPS_Desc2, count));
        } else {
            // When the switch is off, no query is made at all.
            countText.setText(R.string.Dashboard_Perm_HIPS_Disabled);
        }
    }

    private class HipsDisableNegativeListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            enableToggle.setOnCheckedChangeListener(null);
            // Puts the switch back to on after the user declines, without raising the dialog
            // again.
            enableToggle.setChecked(true);
            enableToggle.setOnCheckedChangeListener(PermissionListHIPS.this);
        }
    }

    private class HipsDisablePositiveListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // This is the only path that turns the preference off.
            Configuration.setBoolean("enable_hips_service", false);
            updateCount();
        }
    }

    private class HipsDisableCancelListener implements DialogInterface.OnCancelListener
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            // Dismissing the dialog undoes the switch in the same way Cancel does.
            enableToggle.setOnCheckedChangeListener(null);
            enableToggle.setChecked(true);
            enableToggle.setOnCheckedChangeListener(PermissionListHIPS.this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (buttonView == enableToggle) {
            // Turning the switch off only opens the dialog; the preference stays on until OK is
            // pressed.
            if (!isChecked) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.Dashboard_HIPS_Disable_Title);
                builder.setMessage(R.string.Dashboard_HIPS_Disable_Content);
                builder.setPositiveButton(android.R.string.ok, new HipsDisablePositiveListener())
                        .setNegativeButton(android.R.string.cancel, new HipsDisableNegativeListener())
                        .setOnCancelListener(new HipsDisableCancelListener());
                builder.create().show();

            } else if (isChecked) {
                // Turning the switch on needs no confirmation.
                Configuration.setBoolean("enable_hips_service", true);
                updateCount();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_perm_hips);

        sdkHelper = HIPSService.getSDKHelper();

        actionBar = this.getActionBar();

        actionBar.setTitle(R.string.Dashboard_Perm_HIPS);

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        workerThread = new HandlerThread("UIThread");
        workerThread.start();
        // The Handler is bound to the worker's looper, not the main one.
        handler = new Handler(workerThread.getLooper());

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
            // Loaded by reflection so the code runs where the class is absent. Any failure,
            // including a failed cast to CheckBox, falls back to a plain CheckBox.
            Constructor c = clazz.getConstructor(new Class[] { Context.class });
            enableToggle = (CheckBox) c.newInstance(context);
        } catch (Exception e) {
            // Plain check box when the sliding switch is unavailable
            try {
                enableToggle = new CheckBox(context);
            } catch (Exception ex) {
                enableToggle = new CheckBox(this);
            }
        }

        LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        // Places the switch at the right end of the action bar, vertically centred, inset by the
        // page padding.
        p.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        p.rightMargin = (int) (getResources().getDimension(R.dimen.page_padding));
        actionBar.setCustomView(enableToggle, p);
        actionBar.setDisplayShowCustomEnabled(true);

        countText = (TextView) findViewById(R.id.dashboard_monitorcount);
        otherGroup = (LinearLayout) findViewById(R.id.dashboard_group_other);
        inflater = LayoutInflater.from(this);

        // The state is set before the listener is attached, so loading the saved value does not
        // raise the disable dialog.
        enableToggle.setChecked(Configuration.getBoolean("enable_hips_service"));
        enableToggle.setOnCheckedChangeListener(this);
    }

    @Override
    public void onDestroy()
    {
        workerThread.quit();
        super.onDestroy();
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
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        LinearLayout parent = otherGroup;
        PermissionGroup[] groups = new PermissionGroup[] { Permission.getPermissionGroup(7867395),
                Permission.getPermissionGroup(17191036) };

        // Clears the old rows so that each resume rebuilds the list without duplicates.
        parent.removeAllViews();

        for (int m = 0; m < groups.length; m++) {
            PermissionGroup group = groups[m];
            View itemView = inflater.inflate(R.layout.widget_perm_group, parent, false);

            ((TextView) itemView.findViewById(R.id.group_header)).setText(group.getName(this));
            parent.addView(itemView);

            Permission[] permissions = group.getPermissions();

            for (int i = 0; i < permissions.length; i++) {
                Permission permission = permissions[i];
                itemView = inflater.inflate(R.layout.widget_prem, parent, false);

                TextView title = (TextView) itemView.findViewById(R.id.perm_name);
                TextView desc = (TextView) itemView.findViewById(R.id.perm_desc);

                title.setText(permission.getName(this));
                parent.addView(itemView);

                // Only the title is filled here. The description view is handed to the runnable,
                // which the worker thread runs later.
                Runnable task = new CountUpdateRunnable(this, permission, desc);
                handler.post(task);

                itemView.setOnClickListener(new PermissionClickListener(this, permission));
            }
        }

        // Refreshes the header count on every resume, after the rows are built.
        updateCount();
    }

    /** Counts, on the page's worker thread, the apps holding one permission, and shows it in its row on the UI thread. */
    static final class CountUpdateRunnable implements Runnable
    {
        private final PermissionListHIPS activity;
        private final Permission permission;
        private final TextView desc;

        CountUpdateRunnable(PermissionListHIPS activity, Permission permission, TextView desc)
        {
            this.activity = activity;
            this.permission = permission;
            this.desc = desc;
        }

        @Override
        public void run()
        {
            final int count = activity.sdkHelper.queryPermissionDatabase(activity, null, null, null,
                    new int[] { permission.getId() }).size();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    desc.setText(activity.getString(R.string.Privacy_Perm_Count, count));
                }
            });
        }
    }

    /** Opens the list of the apps holding the tapped permission. */
    static final class PermissionClickListener implements View.OnClickListener
    {
        private final PermissionListHIPS activity;
        private final Permission permission;

        PermissionClickListener(PermissionListHIPS activity, Permission permission)
        {
            this.activity = activity;
            this.permission = permission;
        }

        @Override
        public void onClick(View v)
        {
            activity.startActivity(new Intent(activity, PermissionList.class).putExtra("extra_permission",
                    permission.getId()));
        }
    }
}
