// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.license.KnoxEnterpriseLicenseManager on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.EnterpriseDeviceManager;

/**
 * No licence server can be reached from here and no key is valid: every activation is refused.
 * The refusal arrives as the Knox licence status broadcast, as on a device whose licence server
 * rejects the key.
 */
public class KnoxEnterpriseLicenseManager {

    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    public static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE";
    /** Status and error code of every answer the stand-in gives. */
    public static final String STATUS_REFUSED = "fail";
    public static final int ERROR_LICENSE_REFUSED = 201;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        EnterpriseDeviceManager.requireSamsung("com/samsung/android/knox/license/KnoxEnterpriseLicenseManager");
        return new KnoxEnterpriseLicenseManager(context.getApplicationContext());
    }

    /** Always refused, whatever the key. */
    public void activateLicense(String key) {
        Intent intent = new Intent(ACTION_LICENSE_STATUS);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_LICENSE_STATUS, STATUS_REFUSED);
        intent.putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_LICENSE_REFUSED);
        context.sendBroadcast(intent);
    }

    /** No licence is ever active, so there is nothing to deactivate. */
    public void deActivateLicense(String key) {
    }
}
