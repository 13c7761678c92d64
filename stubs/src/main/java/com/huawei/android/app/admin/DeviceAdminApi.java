/*
 * Stand-in for the Huawei device admin service that the com.huawei.android.app.admin classes talk to,
 * on these machines, where no Huawei device exists. It keeps the policies that the calls set, so that
 * they can be read back, and refuses every call on a device whose maker is not Huawei, as the real API
 * is absent there.
 */
package com.huawei.android.app.admin;

import android.content.ComponentName;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public final class DeviceAdminApi {

    private static final Map<String, LinkedHashSet<String>> lists = new HashMap<>();
    private static final Map<String, Object> values = new HashMap<>();

    private DeviceAdminApi() {
    }

    public static void check() {
        if (!"HUAWEI".equalsIgnoreCase(Build.MANUFACTURER))
            throw new UnsupportedOperationException("Huawei device admin API is not available on " + Build.MANUFACTURER);
    }

    static void admin(ComponentName admin) {
        if (admin == null)
            throw new IllegalArgumentException("admin is null");
    }

    static synchronized boolean add(ComponentName admin, String list, List<String> items) {
        admin(admin);
        if (items == null)
            return false;
        lists.computeIfAbsent(list, k -> new LinkedHashSet<>()).addAll(items);
        return true;
    }

    static synchronized boolean remove(ComponentName admin, String list, List<String> items) {
        admin(admin);
        LinkedHashSet<String> set = lists.get(list);
        return set != null && items != null && set.removeAll(items);
    }

    static synchronized List<String> get(ComponentName admin, String list) {
        admin(admin);
        LinkedHashSet<String> set = lists.get(list);
        return set == null ? new ArrayList<>() : new ArrayList<>(set);
    }

    static synchronized boolean set(ComponentName admin, String key, Object value) {
        admin(admin);
        values.put(key, value);
        return true;
    }

    public static synchronized Object value(String key) {
        return values.get(key);
    }

    public static synchronized List<String> list(String list) {
        LinkedHashSet<String> set = lists.get(list);
        return set == null ? new ArrayList<>() : new ArrayList<>(set);
    }
}
