// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.restriction.PhoneRestrictionPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.restriction;

import java.util.HashMap;
import java.util.Map;

public class PhoneRestrictionPolicy {

    private final Map<String, Boolean> flags = new HashMap<>();
    private final Map<String, String> patterns = new HashMap<>();
    private final Map<String, long[]> limits = new HashMap<>();
    private String disclaimerText;
    private String simPin;
    private boolean simPinLocked;
    private final Map<Integer, Boolean> rcs = new HashMap<>();

    public boolean allowCallerIDDisplay(boolean value) {
        flags.put("allowCallerIDDisplay", value);
        return true;
    }

    public boolean allowCopyContactToSim(boolean value) {
        flags.put("allowCopyContactToSim", value);
        return true;
    }

    public boolean allowIncomingMms(boolean value) {
        flags.put("allowIncomingMms", value);
        return true;
    }

    public boolean allowIncomingSms(boolean value) {
        flags.put("allowIncomingSms", value);
        return true;
    }

    public boolean allowOutgoingMms(boolean value) {
        flags.put("allowOutgoingMms", value);
        return true;
    }

    public boolean allowOutgoingSms(boolean value) {
        flags.put("allowOutgoingSms", value);
        return true;
    }

    public boolean allowWapPush(boolean value) {
        flags.put("allowWapPush", value);
        return true;
    }

    public boolean blockMmsWithStorage(boolean value) {
        flags.put("blockMmsWithStorage", value);
        return true;
    }

    public boolean blockSmsWithStorage(boolean value) {
        flags.put("blockSmsWithStorage", value);
        return true;
    }

    public boolean enableLimitNumberOfCalls(boolean value) {
        flags.put("enableLimitNumberOfCalls", value);
        return true;
    }

    public boolean enableLimitNumberOfSms(boolean value) {
        flags.put("enableLimitNumberOfSms", value);
        return true;
    }

    public boolean setDataCallLimitEnabled(boolean value) {
        flags.put("setDataCallLimitEnabled", value);
        return true;
    }

    public boolean setEmergencyCallOnly(boolean value) {
        flags.put("setEmergencyCallOnly", value);
        return true;
    }

    public boolean setIncomingCallExceptionPattern(String pattern) {
        patterns.put("IncomingCallExceptionPattern", pattern);
        return true;
    }

    /** Adds to the pattern with "|" as the real one would join alternatives. */
    public boolean addIncomingCallExceptionPattern(String pattern) {
        String old = patterns.get("IncomingCallExceptionPattern");
        patterns.put("IncomingCallExceptionPattern", old == null || old.isEmpty() ? pattern : old + "|" + pattern);
        return true;
    }

    public boolean removeIncomingCallExceptionPattern() {
        patterns.remove("IncomingCallExceptionPattern");
        return true;
    }

    public boolean setIncomingCallRestriction(String pattern) {
        patterns.put("IncomingCallRestriction", pattern);
        return true;
    }

    /** Adds to the pattern with "|" as the real one would join alternatives. */
    public boolean addIncomingCallRestriction(String pattern) {
        String old = patterns.get("IncomingCallRestriction");
        patterns.put("IncomingCallRestriction", old == null || old.isEmpty() ? pattern : old + "|" + pattern);
        return true;
    }

    public boolean removeIncomingCallRestriction() {
        patterns.remove("IncomingCallRestriction");
        return true;
    }

    public boolean setIncomingSmsExceptionPattern(String pattern) {
        patterns.put("IncomingSmsExceptionPattern", pattern);
        return true;
    }

    /** Adds to the pattern with "|" as the real one would join alternatives. */
    public boolean addIncomingSmsExceptionPattern(String pattern) {
        String old = patterns.get("IncomingSmsExceptionPattern");
        patterns.put("IncomingSmsExceptionPattern", old == null || old.isEmpty() ? pattern : old + "|" + pattern);
        return true;
    }

    public boolean removeIncomingSmsExceptionPattern() {
        patterns.remove("IncomingSmsExceptionPattern");
        return true;
    }

    public boolean setIncomingSmsRestriction(String pattern) {
        patterns.put("IncomingSmsRestriction", pattern);
        return true;
    }

    /** Adds to the pattern with "|" as the real one would join alternatives. */
    public boolean addIncomingSmsRestriction(String pattern) {
        String old = patterns.get("IncomingSmsRestriction");
        patterns.put("IncomingSmsRestriction", old == null || old.isEmpty() ? pattern : old + "|" + pattern);
        return true;
    }

    public boolean removeIncomingSmsRestriction() {
        patterns.remove("IncomingSmsRestriction");
        return true;
    }

    public boolean setOutgoingCallExceptionPattern(String pattern) {
        patterns.put("OutgoingCallExceptionPattern", pattern);
        return true;
    }

    /** Adds to the pattern with "|" as the real one would join alternatives. */
    public boolean addOutgoingCallExceptionPattern(String pattern) {
        String old = patterns.get("OutgoingCallExceptionPattern");
        patterns.put("OutgoingCallExceptionPattern", old == null || old.isEmpty() ? pattern : old + "|" + pattern);
        return true;
    }

    public boolean removeOutgoingCallExceptionPattern() {
        patterns.remove("OutgoingCallExceptionPattern");
        return true;
    }

    public boolean setOutgoingCallRestriction(String pattern) {
        patterns.put("OutgoingCallRestriction", pattern);
        return true;
    }

    /** Adds to the pattern with "|" as the real one would join alternatives. */
    public boolean addOutgoingCallRestriction(String pattern) {
        String old = patterns.get("OutgoingCallRestriction");
        patterns.put("OutgoingCallRestriction", old == null || old.isEmpty() ? pattern : old + "|" + pattern);
        return true;
    }

    public boolean removeOutgoingCallRestriction() {
        patterns.remove("OutgoingCallRestriction");
        return true;
    }

    public boolean setOutgoingSmsExceptionPattern(String pattern) {
        patterns.put("OutgoingSmsExceptionPattern", pattern);
        return true;
    }

    /** Adds to the pattern with "|" as the real one would join alternatives. */
    public boolean addOutgoingSmsExceptionPattern(String pattern) {
        String old = patterns.get("OutgoingSmsExceptionPattern");
        patterns.put("OutgoingSmsExceptionPattern", old == null || old.isEmpty() ? pattern : old + "|" + pattern);
        return true;
    }

    public boolean removeOutgoingSmsExceptionPattern() {
        patterns.remove("OutgoingSmsExceptionPattern");
        return true;
    }

    public boolean setOutgoingSmsRestriction(String pattern) {
        patterns.put("OutgoingSmsRestriction", pattern);
        return true;
    }

    /** Adds to the pattern with "|" as the real one would join alternatives. */
    public boolean addOutgoingSmsRestriction(String pattern) {
        String old = patterns.get("OutgoingSmsRestriction");
        patterns.put("OutgoingSmsRestriction", old == null || old.isEmpty() ? pattern : old + "|" + pattern);
        return true;
    }

    public boolean removeOutgoingSmsRestriction() {
        patterns.remove("OutgoingSmsRestriction");
        return true;
    }

    public boolean setLimitOfIncomingCalls(int day, int week, int month) {
        limits.put("setLimitOfIncomingCalls", new long[]{day, week, month});
        return true;
    }

    public boolean setLimitOfIncomingSms(int day, int week, int month) {
        limits.put("setLimitOfIncomingSms", new long[]{day, week, month});
        return true;
    }

    public boolean setLimitOfOutgoingCalls(int day, int week, int month) {
        limits.put("setLimitOfOutgoingCalls", new long[]{day, week, month});
        return true;
    }

    public boolean setLimitOfOutgoingSms(int day, int week, int month) {
        limits.put("setLimitOfOutgoingSms", new long[]{day, week, month});
        return true;
    }

    public boolean setLimitOfDataCalls(long day, long week, long month) {
        limits.put("setLimitOfDataCalls", new long[]{day, week, month});
        return true;
    }

    public boolean resetCallsCount() {
        return true;
    }

    public boolean resetSmsCount() {
        return true;
    }

    public boolean resetDataCallLimitCounter() {
        return true;
    }

    public boolean clearStoredBlockedMms() {
        return true;
    }

    public boolean clearStoredBlockedSms() {
        return true;
    }

    public boolean setDisclaimerText(String text) {
        disclaimerText = text;
        return true;
    }

    /** Positive on success, as the caller expects; a wrong current PIN gives -1. */
    public int enableSimPinLock(String pin) {
        simPin = pin;
        simPinLocked = true;
        return 1;
    }

    public int disableSimPinLock(String pin) {
        if (simPin != null && !simPin.equals(pin)) {
            return -1;
        }
        simPinLocked = false;
        return 1;
    }

    public int changeSimPinCode(String currentPin, String newPin) {
        if (simPin != null && !simPin.equals(currentPin)) {
            return -1;
        }
        simPin = newPin;
        return 1;
    }

    public int setRCSEnabled(int feature, boolean enable) {
        rcs.put(feature, enable);
        return 1;
    }
}
