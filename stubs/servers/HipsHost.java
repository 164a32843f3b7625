/*
 * Stand-in for the OS side of the HIPS engine (host: the OS loader services and the core that hooks
 * the other apps cannot be had here). boot registers "secloader" (the built-in loader: its version,
 * the key it was given, and createProcess, which starts the core a bootstrap command line names) and
 * "secrootfree" (the loader without su: registers a controller key and starts the core). A started
 * core registers "secloader2": it keeps the IHIPSController the program hands it in controller, which
 * a run asks as the hooked app would about each guarded call (a null controller lets calls through).
 * No process is run and no su. The host registers the services in its ServiceManager through registry.
 */
package servers;

import android.os.IInterface;

import com.zenralix.security.service.core.controller.IHIPSController;
import com.zenralix.security.service.core.controller.IPackageManagerCallback;
import com.zenralix.security.service.core.internal.ILoaderService;
import com.zenralix.security.service.core.loader2.internal.ILoaderServiceEx;
import com.zenralix.security.service.core.loader2.internal.IRootFreeService;
import com.zenralix.security.service.core.loader2.internal.ISystemServer;
import com.zenralix.security.service.core.services.INotificationService;
import com.zenralix.security.service.core.services.IRootOperation;
import com.zenralix.security.service.core.services.ITaskManager;

public class HipsHost {
    public interface Registry {
        void addService(String name, Class<? extends IInterface> type, IInterface service);
    }

    private static Registry registry;
    /** The controller the running core holds, null while none is running or the engine stopped it. */
    public static volatile IHIPSController controller;
    /** The key the program registered with the loader it used. */
    public static volatile String key;
    private static volatile boolean running;

    public static void boot(Registry host) {
        registry = host;
        controller = null;
        key = null;
        running = false;
        registry.addService("secloader", ILoaderService.class, new ILoaderService.Stub() {
            public int getLoaderVersion() {
                return 1;
            }

            public void registerUid(String key) {
                HipsHost.key = key;
            }

            public void createProcess(String cmd, int flags, boolean wait) {
                if (cmd.contains(" com.zenralix.security.service.core.loader2.LoaderServiceEx "))
                    startCore();
            }
        });
        registry.addService("secrootfree", IRootFreeService.class, new IRootFreeService.Stub() {
            public boolean getLoaderStatus() {
                return running;
            }

            public int registerController(String key, int type) {
                HipsHost.key = key;
                return key == null || key.isEmpty() ? -1 : 1;
            }

            public boolean startLoader(String packageName, String sourceDir) {
                startCore();
                return true;
            }
        });
    }

    private static void startCore() {
        running = true;
        final ISystemServer systemServer = new ISystemServer.Stub() {
            public android.os.IBinder asBinder() {
                return this;
            }

            public int getVersion() {
                return 1;
            }

            public int registerController(String apiKey, int version) {
                return 1;
            }

            public INotificationService getNotificationService() {
                return null;
            }

            public IRootOperation getRootOperation() {
                return null;
            }

            public ITaskManager getTaskManager() {
                return null;
            }

            public void registerPackageManagerCallback(IPackageManagerCallback callback) {
            }

            public void unregisterPackageManagerCallback(IPackageManagerCallback callback) {
            }
        };
        registry.addService("secloader2", ILoaderServiceEx.class, new ILoaderServiceEx.Stub() {
            public void broadcastGlobalConfigChanged() {
            }

            public void broadcastConfigChanged(String[] packages) {
            }

            public ISystemServer getSystemServer() {
                return systemServer;
            }

            public void setHIPSController(IHIPSController controller) {
                HipsHost.controller = controller;
            }
        });
    }
}
