/*
 * Base activity that binds to SecurityService for its whole life and turns Android lifecycle
 * events into service-aware hooks. Each lifecycle method records a state code in lifecycleState.
 * When the binding connects, onServiceConnected reads that code and replays onServiceReady,
 * onServiceResume and onServicePause as needed, so subclasses see them in order however late the
 * connection arrives. Later pause, resume and destroy events call the hooks directly once service
 * is set. A lost connection restarts the activity with its original intent.
 */
package com.zenralix.security.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.zenralix.security.service.ISecurityService;
import com.zenralix.security.service.SecurityService;
import com.zenralix.security.service.privacy.IHIPSServiceEx;
import com.zenralix.security.service.sdkhelper.ISDKHelperService;

public abstract class ServiceActivity extends Activity implements ServiceConnection {
    private Object nonConfigInstance;
    protected ISecurityService service;
    /**
     * Codes: -1 constructed, 0 created, 1 started, 2 restarted, 3 resumed, 4 paused, 5 stopped, 6
     * destroyed.
     */
    private int lifecycleState;

    public ServiceActivity() {
        lifecycleState = -1;
    }

    /**
     * Returns null for any name other than "hips" or "SDKHelper", and also when the lookup throws,
     * including when no service is bound yet.
     */
    public final Object getSecurityService(final String name) {
        Object ret = null;
        try {
            final IBinder ibinder = service.getService(name);
            if ("hips".equals(name))
                ret = IHIPSServiceEx.Stub.asInterface(ibinder);
            else if ("SDKHelper".equals(name))
                ret = ISDKHelperService.Stub.asInterface(ibinder);
        } catch (final Exception e) {
            // service not available
        }
        return ret;
    }

    public void onServiceReady() {
    }

    public void onServicePause() {
    }

    public void onServiceResume() {
    }

    public void onServiceDestroy() {
    }

    @Override
    public Object getLastNonConfigurationInstance() {
        // Gives subclasses the object retained across the last configuration change, captured in
        // onCreate; it is cleared when a resume happens with the service connected or when the
        // connection arrives after onStart.
        return nonConfigInstance;
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleState = 0;
        nonConfigInstance = super.getLastNonConfigurationInstance();
        // Bound through the application context, and unbound the same way in onDestroy.
        getApplicationContext().bindService(new Intent(this, SecurityService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        lifecycleState = 6;
        // Hooks run only once a connection has set service.
        if (service != null)
            onServiceDestroy();
        try {
            getApplicationContext().unbindService(this);
        } catch (final Exception e) {
            // not bound
        }
    }

    @Override
    protected final void onPause() {
        super.onPause();
        lifecycleState = 4;
        if (service != null)
            onServicePause();
    }

    @Override
    protected final void onRestart() {
        super.onRestart();
        lifecycleState = 2;
    }

    @Override
    protected final void onResume() {
        super.onResume();
        lifecycleState = 3;
        if (service != null) {
            nonConfigInstance = null;
            onServiceResume();
        }
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        this.service = ISecurityService.Stub.asInterface(service);
        // For example, if the connection arrives while paused (4), the subclass still gets ready,
        // resume and pause in that order. In state 0 the retained object is kept so onServiceReady
        // can read it, and every later state drops it. Codes -1 and 6 replay nothing.
        switch (lifecycleState) {
        case 0: // onCreate
            onServiceReady();
            break;
        case 1: // onStart
            onServiceReady();
            nonConfigInstance = null;
            break;
        case 2: // onRestart
            onServiceReady();
            nonConfigInstance = null;
            onServiceResume();
            onServicePause();
            break;
        case 3: // onResume
            onServiceReady();
            nonConfigInstance = null;
            onServiceResume();
            break;
        case 4: // onPause
            onServiceReady();
            nonConfigInstance = null;
            onServiceResume();
            onServicePause();
            break;
        case 5: // onStop
            onServiceReady();
            nonConfigInstance = null;
            onServiceResume();
            onServicePause();
            break;
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        try {
            unbindService(this);
        } catch (final Exception e) {
            // not bound
        }
        final Intent intent = getIntent();
        // Restarts the activity with its own intent and no transition animation, so the new
        // instance makes a fresh binding.
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    @Override
    protected final void onStart() {
        super.onStart();
        ServiceConnectionHelper.onActivityStart(this);
        lifecycleState = 1;
    }

    @Override
    protected final void onStop() {
        super.onStop();
        ServiceConnectionHelper.onActivityStop(this);
        lifecycleState = 5;
    }
}
