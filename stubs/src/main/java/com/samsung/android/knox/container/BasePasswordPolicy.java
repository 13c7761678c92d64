// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.container.BasePasswordPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.container;

import android.content.ComponentName;

import java.util.HashMap;
import java.util.Map;

public class BasePasswordPolicy {

    private final Map<String, Long> values = new HashMap<>();
    private String password;

    /** No password is set unless one was reset through this policy. */
    public boolean isActivePasswordSufficient() {
        long minimum = value("setPasswordMinimumLength");
        long quality = value("setPasswordQuality");
        if (password == null) {
            return minimum == 0 && quality == 0;
        }
        return password.length() >= minimum;
    }

    public boolean resetPassword(String password, int flags) {
        this.password = password;
        return true;
    }

    public void setMaximumTimeToLock(ComponentName admin, long millis) {
        values.put("setMaximumTimeToLock", millis);
    }

    public void setPasswordExpirationTimeout(ComponentName admin, long millis) {
        values.put("setPasswordExpirationTimeout", millis);
    }

    public void setPasswordHistoryLength(ComponentName admin, int value) {
        values.put("setPasswordHistoryLength", (long) value);
    }

    public void setPasswordMinimumLength(ComponentName admin, int value) {
        values.put("setPasswordMinimumLength", (long) value);
    }

    public void setPasswordMinimumLetters(ComponentName admin, int value) {
        values.put("setPasswordMinimumLetters", (long) value);
    }

    public void setPasswordMinimumLowerCase(ComponentName admin, int value) {
        values.put("setPasswordMinimumLowerCase", (long) value);
    }

    public void setPasswordMinimumNumeric(ComponentName admin, int value) {
        values.put("setPasswordMinimumNumeric", (long) value);
    }

    public void setPasswordMinimumSymbols(ComponentName admin, int value) {
        values.put("setPasswordMinimumSymbols", (long) value);
    }

    public void setPasswordMinimumUpperCase(ComponentName admin, int value) {
        values.put("setPasswordMinimumUpperCase", (long) value);
    }

    public void setPasswordQuality(ComponentName admin, int value) {
        values.put("setPasswordQuality", (long) value);
    }

    private long value(String key) {
        Long v = values.get(key);
        return v == null ? 0 : v;
    }
}
