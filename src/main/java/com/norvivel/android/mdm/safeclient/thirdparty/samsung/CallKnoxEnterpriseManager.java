/*
 * Handles enterprise-level Knox commands: reporting the SDK version, locking and unlocking the
 * container, storing settings in the wrapper's key-value store, and removing the container.
 * setTransparency and activate only write to the store, under "knox_transparency" and
 * "knox_license". acticateLicense later reads the license back from that key and hands it to
 * KnoxEnterpriseLicenseManager, so the license must be stored first. The static isContainerReady
 * gives a status check that never throws. waitForGoodState and trace write progress through
 * MDMLogger under logTag.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.content.Context;

import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallKnoxEnterpriseManager extends Call {
    /**
     * Shared tag for trace and for the direct MDMLogger call in acticateLicense.
     */
    private final String logTag = "CallKnoxEnterpriseManager";

    public CallKnoxEnterpriseManager(

            Payload wrapper,
            JSONObject app_parameters,
            String function,
            JSONObject parameters
    ) {
        super(wrapper, app_parameters, function, parameters);
    }

    /**
     * Returns true only when a container exists and its status equals 91. Any Throwable, including
     * one from the status query, yields false, so callers never see an exception.
     */
    public static boolean isContainerReady(Context context) {
        try {
            if (!KNOX3.hasKnoxContainer()) {
                return false;
            }

            int curr = KNOX3.container().getStatus();
            return curr == 91;
        } catch (Throwable e) {
            return false;
        }
    }

    public Call execute() {
        try {
            if (is("getVersion")) {
                setSuccess("" + KNOX3.getSDKVersion());
            } else if (is("lockContainer")) {
                mustBeTrue(KNOX3.container().lock());
            } else if (is("unlockContainer")) {
                mustBeTrue(KNOX3.container().unlock());
            } else if (is("setTransparency")) {
                // If "mode" is not a constant name, valueOf throws and the outer catch records a
                // failure before anything is stored. Otherwise the constant's string form is
                // saved.
                getPayload().getWrapper().getDB().setString("knox_transparency", Constants.KnoxTransparencyStatus.valueOf(getS("mode")).toString());
                setSuccess(null);
            } else if (is("activate")) {
                String license = getS("license");
                // Only stores the license and sets no result here. Activation happens in
                // acticateLicense, which reads this same key.
                getPayload().getWrapper().getDB().setString("knox_license", license);
                trace("storing new license");
            } else if (is("createContainer")) {
                this.setFailure(ErrorTag.NoSuchMethodError);
            } else if (is("removeContainer")) {
                // Both stored keys are cleared before the removal is attempted, so they are gone
                // even if removeContainer fails.
                getPayload().getWrapper().getDB().remove("knox_license");
                getPayload().getWrapper().getDB().remove("knox_transparency");
                mustBeTrue(0 == KnoxContainerManager.removeContainer(KNOX3.getContainerId()));
            } else if (is("wipeContainer")) {
                // Same removal as removeContainer, but the stored license and transparency mode
                // are kept.
                mustBeTrue(0 == KnoxContainerManager.removeContainer(KNOX3.getContainerId()));
            } else {
                setFailure(ErrorTag.UnknownFunction);
                getPayload().setErrorCode(411005);
            }
        } catch (Exception ex1) {
            this.setFailure(ErrorTag.Exception, ex1.getMessage());
        } catch (Throwable ex2) {
            this.setFailure(ErrorTag.SevereException, ex2.getMessage());
        }
        return this;
    }

    // polls the container status every second until it matches the set accepted for
    // the given state (1 or 2), or until 60 seconds have passed
    private void waitForGoodState(int state) throws Exception {
        long time = System.currentTimeMillis();
        while (true) {
            Thread.sleep(1000);
            // Whole seconds elapsed. The sleep comes first, so the first check runs after about
            // one second. For example, 61 500 ms gives 61, which is over 60 and times out.
            long diff = (System.currentTimeMillis() - time) / 1000;
            trace("Waiting for good container: " + diff);
            if (diff > 60) {
                trace("Timeout, cancelling");
                this.setFailure(ErrorTag.Timeout);
                return;
            }
            // While no container exists, the loop keeps polling until the timeout.
            if (KNOX3.hasKnoxContainer()) {
                int status = KNOX3.container().getStatus();
                trace("Container found. Current status = " + status);

                boolean breakLoop = false;
                // State 1 accepts statuses -1, 91 and 94, and state 2 also accepts 95. Any other
                // state value can only leave through the timeout.
                if (state == 1 && (status == -1 || status == 91 || status == 94)) {
                    breakLoop = true;
                }
                if (state == 2 && (status == -1 || status == 91 || status == 94 || status == 95)) {
                    breakLoop = true;
                }

                if (breakLoop) {
                    trace("Breaking loop...");
                    break;
                }
            }
        }
    }

    private void acticateLicense() {
        // The default is "", so a missing key reaches the empty check below, not the null check.
        String license = getPayload().getWrapper().getDB().getString("knox_license", "");

        trace("Save KNOX_LICENSE");
        try {
            if (license == null) {
                this.setFailure(ErrorTag.EmptyLicense);
                return;
            }

            // An empty stored license is reported as InvalidParameters, not EmptyLicense.
            if (license.length() == 0) {
                this.setFailure(ErrorTag.InvalidParameters);
                return;
            }

            KnoxEnterpriseLicenseManager.getInstance(getContext()).activateLicense(license);
            MDMLogger.writeInfo(logTag, "activateLicense OK");

            // Waits 15000 ms unless "waitAfterLicenseMillis" is supplied. For example, a value of
            // 5000 reports success after about five seconds.
            long waitTime = 15000;
            if (contains("waitAfterLicenseMillis")) {
                waitTime = getI("waitAfterLicenseMillis");
            }
            // give the activation time to complete before reporting success
            java.lang.Thread.sleep(waitTime);
            this.setSuccess(null);

        } catch (Exception ex1) {
            this.setFailure(ErrorTag.Exception, ex1.getMessage());
        } catch (Throwable ex2) {
            this.setFailure(ErrorTag.SevereException, ex2.getMessage());
        }
    }


    /**
     * Writes at info level under logTag.
     */
    private void trace(String message) {
        MDMLogger.writeInfo(logTag, message);
    }
}
