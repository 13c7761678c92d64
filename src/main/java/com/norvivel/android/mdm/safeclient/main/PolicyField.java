/*
 * Describes one policy field: the name of the field it is read from and the policy it maps to. Its
 * flags are set through chained setters, and each setter returns the same object so calls can be
 * strung together.
 */
package com.norvivel.android.mdm.safeclient.main;

class PolicyField {
    private final String fieldName;
    private final ParentProfilePolicy.Policies name;
    private boolean onlyDevice;
    /**
     * A field counts as an integer unless setInteger(false) is called.
     */
    private boolean integer = true;
    /**
     * Stays 0 unless setDefaultInteger is called.
     */
    private int defaultInteger;

    public PolicyField(String fieldName, ParentProfilePolicy.Policies name) {
        this.fieldName = fieldName;
        this.name = name;
    }

    public String getFieldName() {
        return fieldName;
    }

    public ParentProfilePolicy.Policies getName() {
        return name;
    }

    public boolean isOnlyDevice() {
        return onlyDevice;
    }

    public PolicyField setOnlyDevice(boolean onlyDevice) {
        this.onlyDevice = onlyDevice;
        return this;
    }

    public boolean isInteger() {
        return integer;
    }

    public PolicyField setInteger(boolean integer) {
        this.integer = integer;
        return this;
    }

    public int getDefaultInteger() {
        return defaultInteger;
    }

    public PolicyField setDefaultInteger(int defaultInteger) {
        this.defaultInteger = defaultInteger;
        return this;
    }
}
