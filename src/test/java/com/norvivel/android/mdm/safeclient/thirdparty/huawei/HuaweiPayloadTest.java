package com.norvivel.android.mdm.safeclient.thirdparty.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.android.app.admin.DeviceAdminApi;
import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.filecommands.DocumentResult;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * J11d: a huawei-mdm document runs its functions through the Huawei device admin API and reports
 * each result; on a device of another maker the same document takes the code's own failure branch.
 */
@RunWith(RobolectricTestRunner.class)
public class HuaweiPayloadTest {

    private static final String DOCUMENT = "{\"actions\":["
            + "{\"ref\":\"app\",\"package\":\"ApplicationPolicy\",\"function\":\"setDisableApplication\",\"parameters\":{\"packageName\":\"com.example.game\"}},"
            + "{\"ref\":\"apn\",\"package\":\"ApnSettingsPolicy\",\"function\":\"addApn\",\"parameters\":{\"name\":\"corp\",\"apn\":\"internet.corp\"}},"
            + "{\"ref\":\"unblock\",\"package\":\"ApnSettingsPolicy\",\"function\":\"removeNetworkAccessBlackList\",\"parameters\":{\"addDomainList\":\"[\\\"never.added\\\"]\"}},"
            + "{\"ref\":\"bt\",\"package\":\"DeviceBluetoothManager\",\"function\":\"addBluetoothDevicesToBlackList\",\"parameters\":{\"devices\":\"[\\\"AA:BB:CC:DD:EE:FF\\\"]\"}},"
            + "{\"ref\":\"launcher\",\"package\":\"devicecontrolmanager\",\"function\":\"setDefaultLauncher\",\"parameters\":{\"packageName\":\"com.example.home\",\"className\":\"Home\"}},"
            + "{\"ref\":\"rooted\",\"package\":\"DeviceControlManager\",\"function\":\"isRooted\"},"
            + "{\"ref\":\"mail\",\"package\":\"DeviceEmailManager\",\"function\":\"addNewAccountSimple\",\"parameters\":{\"emailAddress\":\"user@example.com\",\"serverAddress\":\"127.0.0.1\"}},"
            + "{\"ref\":\"pkg\",\"package\":\"DevicePackageManager\",\"function\":\"addDisabledDeactivateMdmPackages\",\"parameters\":{\"packageNames\":[\"com.example.keep\"]}},"
            + "{\"ref\":\"pwd\",\"package\":\"DevicePasswordManager\",\"function\":\"setPasswordRepeatMaxLength\",\"parameters\":{\"maximumCharacterOccurrences\":3}},"
            + "{\"ref\":\"echo\",\"package\":\"DevicePasswordManager\",\"function\":\"passwordVisibilityEnabled\",\"parameters\":{\"passwordVisibilityEnabled\":false}},"
            + "{\"ref\":\"sim2\",\"package\":\"DeviceTelephonyManager\",\"function\":\"setSlot2Disable\",\"parameters\":{\"enable\":false}},"
            + "{\"ref\":\"numbers\",\"package\":\"PhoneRestrictionPolicy\",\"function\":\"addMdmNumberList\",\"parameters\":{\"numbers\":\"[\\\"+3460000000\\\"]\",\"blockMode\":0,\"isOutgoing\":true,\"isBlackList\":true}},"
            + "{\"ref\":\"history\",\"package\":\"ApnSettingsPolicy\",\"function\":\"queryBrowsingHistory\"},"
            + "{\"ref\":\"unknown\",\"package\":\"PhoneRestrictionPolicy\",\"function\":\"noSuchFunction\"}]}";

    @Before
    public void setUp() throws Exception {
        NewProcess.app();
    }

    private static DocumentResult push(String document) throws Exception {
        return MDMWrapper.getInstance().pushDocument("huawei-mdm", 0, new StringBuffer(document));
    }

    private static Map<String, JSONObject> byRef(DocumentResult result) throws Exception {
        JSONArray results = new JSONObject(result.getBody()).getJSONArray("action_results");
        Map<String, JSONObject> map = new HashMap<>();
        for (int i = 0; i < results.length(); i++) {
            map.put(results.getJSONObject(i).getString("ref"), results.getJSONObject(i));
        }
        return map;
    }

    @Test
    public void huaweiDocumentRunsItsFunctionsThroughTheDeviceAdminApi() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        DocumentResult result = push(DOCUMENT);
        Map<String, JSONObject> results = byRef(result);

        assertEquals(14, results.size());
        for (String ref : new String[]{"app", "apn", "bt", "launcher", "mail", "pkg", "pwd", "echo", "sim2", "numbers"}) {
            assertEquals(ref, "success", results.get(ref).getString("status"));
        }
        assertTrue(DeviceAdminApi.list("disallowedRunningApp").contains("com.example.game"));
        assertEquals("internet.corp", ((Map<?, ?>) DeviceAdminApi.value("apn:corp")).get("apn"));
        assertTrue(DeviceAdminApi.list("bluetoothBlackList").contains("AA:BB:CC:DD:EE:FF"));
        assertEquals("com.example.home/Home", DeviceAdminApi.value("defaultLauncher"));
        assertTrue(DeviceAdminApi.list("exchangeAccounts").contains("user@example.com"));
        assertTrue(DeviceAdminApi.list("disabledDeactivateMdmPackages").contains("com.example.keep"));
        assertEquals(3, DeviceAdminApi.value("passwordRepeatMaxLength"));
        // the flags the API takes are the inverse of the document's
        assertEquals(true, DeviceAdminApi.value("echoPasswordDisabled"));
        assertEquals(true, DeviceAdminApi.value("slot2Disabled"));
        assertTrue(DeviceAdminApi.list("mdmNumbers:0:out:black").contains("+3460000000"));
        // a query answers with what it read: no browser has run here, so the history is empty
        assertEquals("", results.get("history").getString("message"));

        // a call answering false fails its action only; an unknown function also marks the document
        assertEquals("Unspecified: the call returned false", results.get("unblock").getString("message"));
        assertEquals("Unspecified: the call returned false", results.get("rooted").getString("message"));
        assertEquals("UnknownFunction", results.get("unknown").getString("message"));
        assertEquals(411005, result.getErrorCode());
    }

    @Test
    public void otherMakerFailsEachActionWithTheApiException() throws Exception {
        ShadowBuild.setManufacturer("Google");
        DocumentResult result = push("{\"actions\":["
                + "{\"ref\":\"app\",\"package\":\"ApplicationPolicy\",\"function\":\"setDisableApplication\",\"parameters\":{\"packageName\":\"com.example.other\"}},"
                + "{\"ref\":\"bt\",\"package\":\"DeviceBluetoothManager\",\"function\":\"addBluetoothDevicesToWhiteList\",\"parameters\":{\"devices\":\"11:22\"}}]}");
        Map<String, JSONObject> results = byRef(result);

        for (String ref : new String[]{"app", "bt"}) {
            assertEquals("failure", results.get(ref).getString("status"));
            assertTrue(results.get(ref).getString("message"),
                    results.get(ref).getString("message").startsWith("Exception: java.lang.UnsupportedOperationException"));
        }
        assertFalse(DeviceAdminApi.list("disallowedRunningApp").contains("com.example.other"));
        assertFalse(DeviceAdminApi.list("bluetoothWhiteList").contains("11:22"));
    }
}
