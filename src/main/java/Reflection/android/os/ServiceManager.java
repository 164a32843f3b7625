/*
 * Mirror of the hidden android.os.ServiceManager over the project's reflection wrappers: the
 * loaders look the OS services up by name through checkService.
 */
package Reflection.android.os;

import android.os.IBinder;

import com.zenralix.security.sdk.Reflection.ClassDef;
import com.zenralix.security.sdk.Reflection.MethodInfo;
import com.zenralix.security.sdk.Reflection.StaticMethodDef;

public class ServiceManager {
	public static Class<?> TYPE = ClassDef.init(ServiceManager.class, "android.os.ServiceManager");

	@MethodInfo({ String.class })
	public static StaticMethodDef<IBinder> checkService;
}
