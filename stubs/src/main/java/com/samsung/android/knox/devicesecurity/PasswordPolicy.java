// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.devicesecurity.PasswordPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.devicesecurity;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PasswordPolicy {

    private final Map<String, Integer> values = new HashMap<>();
    private final Map<Integer, Boolean> biometrics = new HashMap<>();
    private List<String> forbiddenStrings = new ArrayList<>();
    private boolean patternVisible = true;
    private boolean changeEnforced;
    private String requiredPattern;
    private int rebootRequests;

    public boolean enforcePwdChange() {
        changeEnforced = true;
        return true;
    }

    public int getPasswordChangeTimeout() {
        return value("passwordChangeTimeout");
    }

    /** Days after which the password expires, 0 for never. */
    public int getPasswordExpires(ComponentName admin) {
        return value("passwordExpires");
    }

    public boolean setBiometricAuthenticationEnabled(int type, boolean enable) {
        biometrics.put(type, enable);
        return true;
    }

    public boolean setForbiddenStrings(List<String> strings) {
        forbiddenStrings = new ArrayList<>(strings);
        return true;
    }

    public void setMaximumFailedPasswordsForDeviceDisable(int count) {
        values.put("maximumFailedPasswordsForDeviceDisable", count);
    }

    public void setMinPasswordComplexChars(ComponentName admin, int count) {
        values.put("minPasswordComplexChars", count);
    }

    public boolean setPasswordChangeTimeout(int timeout) {
        values.put("passwordChangeTimeout", timeout);
        return true;
    }

    public void setPasswordExpires(ComponentName admin, int days) {
        values.put("passwordExpires", days);
    }

    public void setPasswordHistory(ComponentName admin, int length) {
        values.put("passwordHistory", length);
    }

    public boolean setScreenLockPatternVisibilityEnabled(boolean enable) {
        patternVisible = enable;
        return true;
    }

    public boolean setRequiredPasswordPattern(String regex) {
        requiredPattern = regex;
        return true;
    }

    public boolean setPasswordLockDelay(int seconds) {
        values.put("passwordLockDelay", seconds);
        return true;
    }

    /** The stand-in device cannot restart; the request is counted. */
    public void reboot(String reason) {
        rebootRequests++;
    }

    private int value(String key) {
        Integer v = values.get(key);
        return v == null ? 0 : v;
    }
}
