/*
 * Stand-in for the phone maker's miui.util.FeatureParser (host framework, not on these machines):
 * the device's feature flags, read from system properties named "ro.feature.<name>".
 */
package miui.util;

public class FeatureParser {
    public static boolean getBoolean(String name, boolean defaultValue) {
        String value = System.getProperty("ro.feature." + name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
