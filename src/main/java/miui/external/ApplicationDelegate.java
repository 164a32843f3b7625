/*
 * Lets a subclass act as an application's context and lifecycle handler. setApplication stores the
 * application and makes it the base context; lifecycle methods then forward to its callOn methods,
 * and callback registration goes straight to it. setApplication must come first, because the
 * constructor leaves the base null and each forwarding method reads the field.
 */
package miui.external;

import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.ContextWrapper;
import android.content.res.Configuration;

public abstract class ApplicationDelegate extends ContextWrapper implements ComponentCallbacks2 {

	private Application application;

	public ApplicationDelegate() {
		super(null);
	}

	/**
	 * Package-private; ContextWrapper throws if a base is already set, so a second call fails
	 * after the field has already been replaced.
	 */
	void setApplication(Application application) {
		this.application = application;
		attachBaseContext(application);
	}
	
	public Application getApplication() {
		return application;
	}

	public void onCreate() {
		application.callOnCreate();
	}

	public void onTerminate() {
		application.callOnTerminate();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		application.callOnConfigurationChanged(newConfig);
	}

	public void onLowMemory() {
		application.callOnLowMemory();
	}

	public void onTrimMemory(int level) {
		application.callOnTrimMemory(level);
	}

	public void registerComponentCallbacks(ComponentCallbacks callback) {
		application.registerComponentCallbacks(callback);
	}

	public void unregisterComponentCallbacks(ComponentCallbacks callback) {
		application.unregisterComponentCallbacks(callback);
	}

	public void registerActivityLifecycleCallbacks(android.app.Application.ActivityLifecycleCallbacks callback) {
		application.registerActivityLifecycleCallbacks(callback);
	}

	public void unregisterActivityLifecycleCallbacks(android.app.Application.ActivityLifecycleCallbacks callback) {
		application.unregisterActivityLifecycleCallbacks(callback);
	}
}
