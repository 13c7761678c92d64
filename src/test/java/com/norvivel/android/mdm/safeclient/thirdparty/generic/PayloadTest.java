package com.norvivel.android.mdm.safeclient.thirdparty.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.UserManager;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.filecommands.DocumentResult;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A pushed document runs its actions through the generic packages (and the afw / zebra
 * payloads), one result per action in the report, the document's code set by a failed action;
 * the documents Document handles itself store or apply their content.
 */
@RunWith(RobolectricTestRunner.class)
public class PayloadTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NewProcess.app();
    }

    private static Map<String, JSONObject> byRef(DocumentResult result) throws Exception {
        JSONArray results = new JSONObject(result.getBody()).getJSONArray("action_results");
        Map<String, JSONObject> map = new HashMap<>();
        for (int i = 0; i < results.length(); i++) {
            map.put(results.getJSONObject(i).getString("ref"), results.getJSONObject(i));
        }
        return map;
    }

    private static DocumentResult push(String name, String document) throws Exception {
        return MDMWrapper.getInstance().pushDocument(name, 0, new StringBuffer(document));
    }

    @Test
    public void pushedDocumentsRunTheirActionsAndReportEachResult() throws Exception {
        DocumentResult generic = push("generic-mdm", "{\"actions\":["
                + "{\"ref\":\"ops\",\"package\":\"PolicyManagement\",\"function\":\"setLocalOperations\",\"parameters\":{\"rules\":[1]}},"
                + "{\"ref\":\"wifi\",\"package\":\"connectivitypolicy\",\"function\":\"setWifiProfile\",\"parameters\":{\"ssid\":\"corp\",\"password\":\"s3cret\"}},"
                + "{\"ref\":\"ask\",\"package\":\"ThirdPartyApp\",\"function\":\"getMicrosoftAuthenticatorDeviceId\",\"parameters\":{\"key\":\"msa-1\"}},"
                + "{\"ref\":\"users\",\"package\":\"ManagedUsers\",\"function\":\"getInstalledApps\"},"
                + "{\"ref\":\"bad\",\"package\":\"NoSuchPackage\",\"function\":\"x\"},"
                + "{\"ref\":\"unknown\",\"package\":\"PolicyManagement\",\"function\":\"noSuchFunction\"}]}");

        // the unknown function sets the document's code; the other actions still ran
        assertEquals(411005, generic.getErrorCode());
        assertNull(generic.getAsyncStatus());
        Map<String, JSONObject> results = byRef(generic);
        assertEquals("success", results.get("ops").getString("status"));
        assertEquals("success", results.get("wifi").getString("status"));
        assertEquals("success", results.get("ask").getString("status"));
        assertEquals("[]", results.get("users").getString("message"));
        assertEquals("failure", results.get("bad").getString("status"));
        assertEquals("InvalidPackage", results.get("bad").getString("message"));
        assertEquals("UnknownFunction", results.get("unknown").getString("message"));

        assertEquals("{\"rules\":[1]}", MDM.DB().getString(Constants.Keys.LocalOperations.name(), null));
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean saved = false;
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            saved |= "\"corp\"".equals(network.SSID) && "\"s3cret\"".equals(network.preSharedKey);
        }
        assertTrue(saved);
        assertNotNull(MDM.DB().get(Constants.Collections.PolicyUserCommandsList.toString(), "msa-1"));

        // no eSIM to delete on this device
        DocumentResult afw = push("afw", "{\"actions\":[{\"ref\":\"esim\",\"package\":\"Esim\",\"function\":\"delete\"}]}");
        assertEquals("NotFound", byRef(afw).get("esim").getString("message"));
        // the zebra document runs the generic packages
        DocumentResult zebra = push("zebra-mdm", "{\"actions\":[{\"ref\":\"z\",\"package\":\"PolicyManagement\",\"function\":\"clearLocalOperations\"}]}");
        assertEquals(0, zebra.getErrorCode());
        assertEquals("success", byRef(zebra).get("z").getString("status"));
        assertNull(MDM.DB().getString(Constants.Keys.LocalOperations.name(), null));
    }

    @Test
    public void ownDocumentsStoreBookmarksAndApplyAnAndroidEnterprisePolicy() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);
        shadowOf(dpm).setDeviceOwner(admin);

        DocumentResult bookmarks = push("sfc-bookmark-update", "{\"bookmarks\":[{\"url\":\"https://intranet\"}]}");
        assertEquals("success", new JSONObject(bookmarks.getBody()).getString("status"));
        assertEquals("https://intranet", MDM.DB().find(Constants.STANDALONE_SFC_BOOKMARKS_UPDATE)
                .getJSONArray("bookmarks").getJSONObject(0).getString("url"));

        DocumentResult policy = push("android-enterprise-apply-policy",
                "{\"cameraDisabled\":true,\"addUserDisabled\":true,\"noSuchField\":1}");
        JSONObject report = new JSONObject(policy.getBody());
        // a field this client does not know makes the report an error; the others are applied
        assertEquals("error", report.getString("status"));
        assertEquals(3, report.getJSONArray("results").length());
        assertTrue(dpm.getCameraDisabled(admin));
        assertTrue(((UserManager) context.getSystemService(Context.USER_SERVICE)).hasUserRestriction(UserManager.DISALLOW_ADD_USER));
    }
}
