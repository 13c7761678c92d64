/*
 * Handles lifecycle commands for the Knox container reached through KNOX3.container(). execute
 * selects a branch by function name. lock, unlock and removeContainer pass the platform result to
 * mustBeTrue and then block for two seconds. getStatus returns the numeric status as a string.
 * activateLicense always reports ContainerAlreadyExists, and names matching no branch get
 * UnknownFunction with error code 411005. Any exception becomes a failure on the call, which
 * execute returns.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.samsung.android.knox.container.KnoxContainerManager;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallKnoxEnterpriseContainerManager extends Call {

    public CallKnoxEnterpriseContainerManager(
            Payload wrapper,
            JSONObject app_parameters,
            String function,
            JSONObject parameters
    ) {
        super(wrapper, app_parameters, function, parameters);
    }

    public Call execute() {
        try {
            if (is("activateContainer")){
                // nothing to do
            } else if (is("activateLicense")) {
                // The inner catch only logs and rethrows, so an error here ends up in the outer
                // handlers, whose failure replaces the one set inside.
                try {
                    // replacement License has blocked the existing container
                    // (411006 KLMS_ERROR_REPLACEMENT_LICENSE_EXISTS)
                    setFailure(ErrorTag.ContainerAlreadyExists);
                    getPayload().setErrorCode(411006);
                } catch (Throwable ex) {
                    AppLog.e(TAG, ex.getMessage(), ex);
                    throw ex;
                }
            } else if (is("getStatus")) {
                setSuccess("" + KNOX3.container().getStatus());
            } else if (is("lock")) {
                mustBeTrue(KNOX3.container().lock());
                waitSomeTime();
            } else if (is("unlock")) {
                mustBeTrue(KNOX3.container().unlock());
                waitSomeTime();
            } else if (is("removeContainer")) {
                // removeContainer returns an int, and only 0 counts as success.
                mustBeTrue(0 == KnoxContainerManager.removeContainer(KNOX3.getContainerId()));
                waitSomeTime();
            } else  {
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

    /**
     * Blocks the calling thread for 2000 ms. An InterruptedException propagates to execute, whose
     * Exception handler records it as a failure.
     */
    private void waitSomeTime() throws InterruptedException {
        Thread.sleep(2000);
    }
}
