package com.norvivel.android.mdm.safeclient.thirdparty.huawei;

import android.content.ComponentName;

import com.huawei.android.app.admin.DeviceNetworkManager;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * APN and network-access functions go through the vendor DeviceNetworkManager, with this app's
 * device admin component as the caller.
 */
public class CallApnSettingsPolicy extends Call {

    public CallApnSettingsPolicy(Payload payload, JSONObject resultAsObject, String function, JSONObject parms) {
        super(payload, resultAsObject, function, parms);
    }

    @Override
    public Call execute() {

        ComponentName admin = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
        DeviceNetworkManager apManager = new DeviceNetworkManager(); // Apn & Network manager

        // Both function names perform the same add.
        if (is("addApn") || is("createApnSettings")) {
            apManager.addApn(admin, getHashMap());
        } else if (is("updateApn")) {
            String apnId = getS("apnId");
            apManager.updateApn(admin, getHashMap(), apnId);
        } else if (is("deleteApn")) {
            apManager.deleteApn(admin, getS("apnId"));
        } else if (is("setPreferApn")) {
            apManager.setPreferApn(admin, getS("apnId"));
        } else if (is("addNetworkAccessBlackList")) {
            // All four list functions read "addDomainList", including the two remove functions.
            // Only the blacklist calls check their boolean result through mustBeTrue; whitelist
            // results are ignored.
            ArrayList<String> blackList = getArray(getS("addDomainList"));
            mustBeTrue(apManager.addNetworkAccessBlackList(admin, blackList));
        } else if (is("addNetworkAccessWhitelist")) {
            ArrayList<String> whiteList = getArray(getS("addDomainList"));
            apManager.addNetworkAccessWhitelist(admin,whiteList);
        } else if (is("removeNetworkAccessBlackList")) {
            ArrayList<String> blackList = getArray(getS("addDomainList"));
            mustBeTrue(apManager.removeNetworkAccessBlackList(admin,blackList));
        } else if (is("removeNetworkAccessWhitelist")) {
            ArrayList<String> whiteList = getArray(getS("addDomainList"));
            apManager.removeNetworkAccessWhitelist(admin,whiteList);
        } else if (is("queryBrowsingHistory")) {
            setSuccess(concatArray(apManager.queryBrowsingHistory(admin)));
        } else {
            // This also sets 411005 on the whole payload, not just on this action's result.
            setFailure(Call.ErrorTag.UnknownFunction);
            getPayload().setErrorCode(411005);
        }
        return this;

    }

    /**
     * Every key is always present in the map, even when the matching parameter is absent.
     */
    private Map<String, String> getHashMap() {
        Map<String, String> apnSettings = new HashMap<String, String>();

        apnSettings.put("name", getS("name"));
        apnSettings.put("apn", getS("apn"));
        apnSettings.put("mcc", getS("mcc"));
        apnSettings.put("mnc", getS("mnc"));
        apnSettings.put("user", getS("user"));
        apnSettings.put("server", getS("server"));
        apnSettings.put("password", getS("password"));
        apnSettings.put("proxy", getS("proxy"));
        apnSettings.put("port", getS("port"));
        apnSettings.put("mmsProxy", getS("mmsProxy"));
        apnSettings.put("mmsPort", getS("mmsPort"));
        apnSettings.put("mmsc", getS("mmsc"));
        apnSettings.put("type", getS("type"));
        apnSettings.put("authType", getS("authType"));

        return apnSettings;
    }

}
