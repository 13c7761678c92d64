// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.license.EnterpriseLicenseManager on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.EnterpriseDeviceManager;

/**
 * The older licence manager. As with KnoxEnterpriseLicenseManager every activation is refused and
 * the refusal arrives as the licence status broadcast.
 */
public class EnterpriseLicenseManager {

    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.LICENSE_STATUS";
    public static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE";

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        EnterpriseDeviceManager.requireSamsung("com/samsung/android/knox/license/EnterpriseLicenseManager");
        return new EnterpriseLicenseManager(context.getApplicationContext());
    }

    /** Always refused, whatever the key. */
    public void activateLicense(String key) {
        Intent intent = new Intent(ACTION_LICENSE_STATUS);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_LICENSE_STATUS, KnoxEnterpriseLicenseManager.STATUS_REFUSED);
        intent.putExtra(EXTRA_LICENSE_ERROR_CODE, KnoxEnterpriseLicenseManager.ERROR_LICENSE_REFUSED);
        context.sendBroadcast(intent);
    }
}
