package com.norvivel.android.mdm.safeclient.main.pinning;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;

/**
 * Keeps the certificate pin the server sends with each response (caPin). A response without a pin
 * removes the stored one, so the stored value always follows the server.
 */
public class CertificatePinningHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "CPH";

    public static void processValue(String caPin) {
        try {
            if (StringHelper.isEmpty(caPin)) {
                MDM.DB().remove(Constants.Keys.CertificatePin.name());
            } else {
                MDM.DB().setString(Constants.Keys.CertificatePin.name(), caPin);
            }
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage(), e);
        }
    }
}
