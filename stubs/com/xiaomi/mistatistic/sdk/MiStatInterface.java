/*
 * Stand-in for the host's analytics SDK (MiStatInterface), which is not on these machines: it keeps
 * each event it is given, in order, as "category/key {params}" or "category/key=value".
 */
package com.xiaomi.mistatistic.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MiStatInterface {
    /** The events recorded so far. */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static void recordCountEvent(String category, String key, Map<String, String> params) {
        EVENTS.add(category + "/" + key + " " + (params == null ? "{}" : new TreeMap<String, String>(params)));
    }

    public static void recordCalculateEvent(String category, String key, long value) {
        EVENTS.add(category + "/" + key + "=" + value);
    }
}
