/*
 * Shows a full-screen dialog-style activity that chooses one of three prompts from the launching
 * intent's extras. If EXTRA_SU_DISABLED is set it says the su feature is unavailable. Otherwise a
 * missing EXTRA_PACKAGE_UID offers to switch on the su service, and a present uid names the
 * requesting app. onCreate must bind the title and the two buttons before any prompt method runs,
 * because each prompt only fills in text and click handlers on those shared fields.
 */
package com.zenralix.security.ui.su;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.zenralix.security.Configuration;
import com.zenralix.security.miui.R;
import com.zenralix.security.sdk.SpecialUID;
import com.zenralix.security.utility.SystemInfo;

public class SuEnableDialog extends Activity {

    public static final String EXTRA_PACKAGE_UID = "extra_pkg_uid";
    public static final String EXTRA_SU_DISABLED = "extra_su_disabled";
    private TextView mEventTitle;
    private Button mNegative;
    private Button mPositive;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Stays false if the device is not MIUI V5 or the themed inflation throws, so the plain
        // layout is always set in one of the two branches.
        boolean customThemed = false;
        if( SystemInfo.isMIUIV5() )
        {
            try {
                // Inflate with the system MIUI V5 theme resource; fall back to the default theme on failure
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper( SuEnableDialog.this, 0x60d0036 );
                LayoutInflater localInflater = LayoutInflater.from(contextThemeWrapper);
                View contentView = localInflater.inflate(R.layout.privacy_su_dialog, null);
                setContentView(contentView);
                customThemed = true;
            } catch( Exception e ) { }
        }
        if( !customThemed )
        {
            setContentView(R.layout.privacy_su_dialog);
        }
        // The window is transparent and fills the screen, so only the layout's own drawing shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mEventTitle = (TextView) findViewById(R.id.event_title);
        mNegative = (Button) findViewById(R.id.reject);
        mPositive = (Button) findViewById(R.id.accept);

        // The disabled flag is checked first, so it wins even when a uid extra is also present.
        boolean suDisabled = getIntent().getBooleanExtra(EXTRA_SU_DISABLED, false);

        if( suDisabled ) {
            onSUDisabledPrompt();
        } else {
            // -1 means the caller gave no uid, which selects the enable-switch prompt instead of
            // the per-app prompt.
            int pkguid = getIntent().getIntExtra(EXTRA_PACKAGE_UID, -1);
            if (pkguid == -1) {
                onCreateRootSwitch();
            } else {
                onCreateRootPrompt(pkguid);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Only the positive button changes state: it turns the su service on through the shared
     * Configuration instance before closing.
     */
    private void onCreateRootSwitch() {

        mEventTitle.setText(R.string.Dashboard_Su_Enable_Content);
        mNegative.setText(android.R.string.cancel);
        mPositive.setText(android.R.string.ok);

        mNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configuration.getInstance().setEnableSuService(true);
                finish();
            }
        });
    }

    /**
     * Resolves a display name in order: special-uid record label, then the label of the first
     * package sharing the uid, then "uid N", e.g. uid 10050 gives "uid 10050".
     */
    private void onCreateRootPrompt(int uid) {
        String pkgName = "uid " + uid;
        SpecialUID suid = SpecialUID.getUidRecord(uid);
        if( suid != null )
        {
            pkgName = suid.pkgLabel;
        }
        else
        {
            String packages[] = getPackageManager().getPackagesForUid(uid);
            if( packages != null && packages.length > 0 )
            {
                // A lookup failure is ignored, leaving the "uid N" fallback in place.
                try
                {
                    pkgName = getPackageManager().getApplicationInfo(packages[0], 0).loadLabel(getPackageManager()).toString();
                }
                catch( Exception e )
                {

                }
            }
        }

        // pkgName only becomes null through a special-uid record whose label is null; the activity
        // then closes without showing a prompt.
        if( pkgName == null )
        {
            finish();
        }
        else
        {
            mEventTitle.setText(getString(R.string.Su_Enable_Dialog, pkgName));
            mNegative.setText(android.R.string.cancel);
            mPositive.setText(android.R.string.ok);

            mNegative.setOnClickListener(new View.OnClickListener()
            {

                public void onClick(View v)
                {
                    finish();
                }
            });

            mPositive.setOnClickListener(new View.OnClickListener()
            {

                public void onClick(View v)
                {
                    finish();
                }
            });
        }
    }

    /**
     * Both buttons just close the activity, since this prompt offers no choice to act on.
     */
    private void onSUDisabledPrompt()
    {
        mEventTitle.setText(R.string.Su_Unavailable);
        mNegative.setText(android.R.string.cancel);
        mPositive.setText(android.R.string.ok);

        mNegative.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                finish();
            }
        });

        mPositive.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                finish();
            }
        });
    }
}
