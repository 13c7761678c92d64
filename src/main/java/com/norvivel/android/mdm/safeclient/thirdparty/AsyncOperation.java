/*
 * Names the two asynchronous license activations whose results AsyncOperationsHelper records.
 */
package com.norvivel.android.mdm.safeclient.thirdparty;

public class AsyncOperation {
    public enum Type {
        KnoxLicenseActivation,
        SafeLicenseActivation
    };
}
