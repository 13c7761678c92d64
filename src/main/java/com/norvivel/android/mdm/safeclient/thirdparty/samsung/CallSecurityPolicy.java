package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.norvivel.android.mdm.safeclient.base.tools.Base64;
import com.norvivel.android.mdm.safeclient.scep.ScepClient;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

import java.util.Objects;

/**
 * Certificates in the Samsung keystores: install, remove, list, unlock the credential storage and
 * enrol a user certificate by SCEP.
 */
public class CallSecurityPolicy extends Call {

    /** Keystores a user certificate goes to: default and VPN/apps. */
    private static final int USER_CERTIFICATE_STORAGE = 1 | 4;

    public CallSecurityPolicy(Payload payload, JSONObject result, String function, JSONObject parameters) {
        super(payload, result, function, parameters);
    }

    @Override
    public Call execute() {
        try {
            SecurityPolicy securityPolicy = KNOX3.getSecurityPolicy();
            if (is("unlockKeyStorage")) {
                if (securityPolicy.getCredentialStorageStatus() != 1) {
                    if (!securityPolicy.unlockCredentialStorage("")) {
                        setFailure(ErrorTag.UnlockNotPossible);
                    }
                }
            } else if (is("enrollUserCertificate")) {
                byte[] pkcs12 = ScepClient.enrollCerificate(getParameters());
                mustBeTrue(securityPolicy.installCertificateToKeystore("PKCS12", pkcs12,
                        getS("certificateAlias"), getS("certificate_password"), USER_CERTIFICATE_STORAGE));
            } else if (is("installCertificate")) {
                mustBeTrue(KnoxCompatibilityLayer.installCertificateUsingSAFE(this, securityPolicy,
                        Objects.toString(optS("certType"), ""), Base64.decode(getS("certificate")), getS("alias"),
                        getS("password"), getB("rootCA"), Objects.toString(optS("fileName"), ""), getB("useVPN")));
            } else if (is("removeCertificate")) {
                mustBeTrue(KnoxCertificateHelper.removeCertificate(this, getS("alias"), securityPolicy));
            } else if (is("getCertificates")) {
                setSuccess(KnoxDeviceConfiguration.buildSecurityPolicy().toString());
            } else {
                setFailure(ErrorTag.UnknownFunction);
                getPayload().setErrorCode(411005);
            }
        } catch (Exception ex) {
            setFailure(ErrorTag.Exception, ex.getMessage());
        } catch (Throwable t) {
            setFailure(ErrorTag.SevereException, t.getMessage());
        }
        return this;
    }
}
