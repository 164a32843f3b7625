/*
 * Screen shown for a permission that cannot be used here. Once the security service is connected,
 * it looks up the permission named in the launching intent, titles the action bar with that
 * permission's name, and offers a button that opens a link taken from resources.
 */
package com.zenralix.security.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.zenralix.security.miui.R;
import com.zenralix.security.service.core.Permission;

public class PermissionListUnavailable extends ServiceActivity implements View.OnClickListener {
    private Permission permission;
    protected ActionBar actionBar;
    private Button downloadButton;

    @Override
    public final void onServiceReady() {
        super.onServiceReady();
        setContentView(R.layout.privacy_perm_unavailable);
        actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        // -1 is used when the extra is missing; if no permission matches, the activity finishes
        // before any view lookups.
        final int id = getIntent().getIntExtra("extra_permission", -1);
        permission = Permission.getAllPermissions().getPermissionByType(id);
        if (permission == null)
            finish();
        else {
            actionBar.setTitle(permission.getName(this).toString());
            downloadButton = (Button) findViewById(R.id.download);
            downloadButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(final View v) {
        try {
            // Any exception from startActivity is swallowed and the screen stays as it is.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.Dashboard_Perm_SU_Disabled_In_Stable_URL))));
        } catch (final Exception e) {
            // no activity can handle the link
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow enabled in onServiceReady simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }
}
