/*
 * Applies container restriction settings through the shared ContainerRestrictionPolicy instance
 * and records the outcome on this call. execute picks a branch by function name, reads a boolean
 * parameter and passes it to the matching setter. An inner try around each setter turns a thrown
 * exception into a failure and returns at once, so the setSuccess after it is skipped. The outer
 * try catches errors from fetching the singleton and from the contacts-sharing branch. Exceptions
 * map to ErrorTag.Exception and any other Throwable to SevereException.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.ContainerRestrictionPolicy;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallKnoxContainerRestrictionPolicy extends Call {

    public CallKnoxContainerRestrictionPolicy(
            Payload wrapper,
            JSONObject app_parameters,
            String function,
            JSONObject parameters
    ) {
        super(wrapper, app_parameters, function, parameters);
    }

    public Call execute() {
        try {
            // The singleton is fetched before any branch runs, so if fetching it throws, every
            // function ends in the outer catch.
            ContainerRestrictionPolicy crp = ContainerRestrictionPolicy.singleton();
            if (is("setCameraState")){
                // When "enable" is absent the setter is skipped, yet the branch still reports
                // success below.
                if (contains("enable")) {
                    try {
                        // a false result is not treated as an error
                        crp.setCameraState(getB("enable"));
                    } catch (Exception ex1) {
                        this.setFailure(ErrorTag.Exception, ex1.getMessage());
                        return this;
                    } catch (Throwable ex2) {
                        this.setFailure(ErrorTag.SevereException, ex2.getMessage());
                        return this;
                    }
                }
                // Reached only when the setter returned normally or was skipped.
                this.setSuccess(null);
            } else if (is("setUseSecureKeypad")) {
                if (contains("enable")) {
                    try {
                        // a false result is not treated as an error
                        crp.setUseSecureKeypad(getB("enable"));
                    } catch (Exception ex1) {
                        this.setFailure(ErrorTag.Exception, ex1.getMessage());
                        return this;
                    } catch (Throwable ex2) {
                        this.setFailure(ErrorTag.SevereException, ex2.getMessage());
                        return this;
                    }
                }
                this.setSuccess(null);
            } else if (is("allowShareList")) {
                if (contains("allow")) {
                    try {
                        // a false result is not treated as an error
                        crp.allowShareList(getB("allow"));
                    } catch (Exception ex1) {
                        this.setFailure(ErrorTag.Exception, ex1.getMessage());
                        return this;
                    } catch (Throwable ex2) {
                        this.setFailure(ErrorTag.SevereException, ex2.getMessage());
                        return this;
                    }
                }
                this.setSuccess(null);
            } else if (is("setContactsSharingEnabled")) {
                    // Unlike the branches above, the boolean result is handed to mustBeTrue, and
                    // the parameter key is "enabled" rather than "enable".
                    mustBeTrue(KNOX3.container().getContainerConfigurationPolicy().setContactsSharingEnabled(getB("enabled")));
            }
        } catch (Exception ex1) {
            this.setFailure(ErrorTag.Exception, ex1.getMessage());
        } catch (Throwable ex2) {
            this.setFailure(ErrorTag.SevereException, ex2.getMessage());
        }
        // A function name matching no branch returns with no success or failure set by this
        // method.
        return this;
    }
}
