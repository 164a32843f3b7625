/*
 * Stand-in for the phone maker's android.provider.MiuiSettings (host framework, not on these
 * machines): its typed readers over the platform's settings.
 */
package android.provider;

import android.content.ContentResolver;

public class MiuiSettings {
    public static class Secure {
        public static boolean getBoolean(ContentResolver resolver, String name, boolean defaultValue) {
            return Settings.Secure.getInt(resolver, name, defaultValue ? 1 : 0) != 0;
        }
    }

    /** The cloud-pushed settings of a module: here the module's JSON text kept in the global settings. */
    public static class SettingsCloudData {
        public static class CloudData {
            private final String mData;

            CloudData(String data) {
                mData = data;
            }

            @Override
            public String toString() {
                return mData;
            }
        }

        public static java.util.List<CloudData> getCloudDataList(ContentResolver resolver, String moduleName) {
            java.util.List<CloudData> list = new java.util.ArrayList<CloudData>();
            String data = Settings.Global.getString(resolver, moduleName);
            if (data != null && !data.isEmpty()) {
                list.add(new CloudData(data));
            }
            return list;
        }
    }
}
