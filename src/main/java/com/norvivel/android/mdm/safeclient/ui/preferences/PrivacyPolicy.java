/*
 * Holds the privacy policy web address as one public constant.
 */
package com.norvivel.android.mdm.safeclient.ui.preferences;

public class PrivacyPolicy {

    public final static String URL = "https://mdm.vendor.example/privacypolicy.html";
}
