package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.net.wifi.WifiConfiguration;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.documents.Document;
import com.norvivel.android.mdm.safeclient.main.MDMDeviceInfo;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * J11c: a samsung-mdm document runs its Knox functions and gives the report sent to the server;
 * on a device that is not a Samsung one the same document takes the not-supported branch.
 */
@RunWith(RobolectricTestRunner.class)
public class SafePayloadTest {

    @Before
    public void setUp() throws Exception {
        NewProcess.store();
    }

    private static JSONObject action(String ref, String pkg, String function, String parameters) throws Exception {
        return new JSONObject().put("ref", ref).put("package", pkg).put("function", function)
                .put("parameters", new JSONObject(parameters));
    }

    private static JSONArray run(JSONArray actions) throws Exception {
        JSONObject command = new JSONObject().put("document", new JSONObject().put("actions", actions));
        String report = new Document(MDMWrapper.getInstance(), "samsung-mdm", command, 7).execute();
        return new JSONObject(report).getJSONArray("action_results");
    }

    @Test
    public void samsungDocumentRunsKnoxFunctionsAndReports() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        JSONArray results = run(new JSONArray()
                .put(action("r1", "RestrictionPolicy", "allowBluetooth", "{\"enable\":false}"))
                .put(action("r2", "RestrictionPolicy", "isBluetoothEnabled", "{\"showMsg\":false}"))
                .put(action("r3", "android.app.enterprise.RoamingPolicy", "setRoamingData", "{\"enable\":false}"))
                .put(action("r4", "RoamingPolicy", "isRoamingDataEnabled", "{}"))
                .put(action("r5", "FirewallPolicy", "enableFirewall", "{\"enabled\":true}"))
                .put(action("r6", "VpnPolicy", "createProfile", "{\"profileName\":\"office\",\"vpnType\":\"PPTP\",\"serverName\":\"127.0.0.1\",\"userName\":\"u\",\"userPassword\":\"p\"}"))
                .put(action("r7", "VpnPolicy", "getServerName", "{\"profileName\":\"office\"}"))
                .put(action("r8", "EnterpriseKnoxManager", "lockContainer", "{}")));

        assertEquals(8, results.length());
        for (int i = 0; i < 7; i++) {
            assertEquals(results.getJSONObject(i).toString(), "success", results.getJSONObject(i).getString("status"));
        }
        assertEquals("false", results.getJSONObject(1).getString("message"));
        assertEquals("false", results.getJSONObject(3).getString("message"));
        assertEquals("127.0.0.1", results.getJSONObject(6).getString("message"));
        // no Knox container on this device
        assertEquals("failure", results.getJSONObject(7).getString("status"));
    }

    @Test
    public void removeWidgetTriesOnlyTheRequestedProvider() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        for (String pkg : new String[]{"com.example.clock", "com.example.news"}) {
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(pkg, pkg + ".Widget");
            info.configure = new ComponentName(pkg, pkg + ".Configure");
            shadowOf(widgets).addInstalledProvider(info);
        }
        run(new JSONArray().put(action("r1", "KioskMode", "removeWidget",
                "{\"package\":\"com.example.news\",\"provider\":\"com.example.news.Widget\"}")));

        List<String> tried = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("onViewCreated, widget")) {
                tried.add(item.msg);
            }
        }
        assertEquals(1, tried.size());
        assertTrue(tried.get(0), tried.get(0).contains("com.example.news.Configure"));
    }

    @Test
    public void withoutKnoxAn8021XNetworkSignsInWithIdentityAndPassword() throws Exception {
        ShadowBuild.setManufacturer("Google");
        // the connection's device report reads the MAC address first, which opens the WifiManager
        MDMDeviceInfo device = new MDMDeviceInfo(RuntimeEnvironment.getApplication());
        device.getWiFiMacAddress();
        JSONArray results = run(new JSONArray().put(action("r1", "WifiPolicy", "setWifiProfile",
                "{\"ssid\":\"lab\",\"security\":\"_8021X\",\"userIdentity\":\"alice\",\"password\":\"s3cret\"}")));

        assertEquals(results.toString(), "success", results.getJSONObject(0).getString("status"));
        WifiConfiguration added = null;
        for (WifiConfiguration network : device.getWifiManager().getConfiguredNetworks()) {
            if ("\"lab\"".equals(network.SSID)) {
                added = network;
            }
        }
        assertNull(added.preSharedKey);
        assertEquals("alice", added.enterpriseConfig.getIdentity());
        assertEquals("s3cret", added.enterpriseConfig.getPassword());
    }

    @Test
    public void otherDeviceTakesTheNotSupportedBranch() throws Exception {
        ShadowBuild.setManufacturer("Google");
        JSONArray results = run(new JSONArray()
                .put(action("r1", "RestrictionPolicy", "allowBluetooth", "{\"enable\":false}")));

        JSONObject result = results.getJSONObject(0);
        assertEquals("failure", result.getString("status"));
        assertTrue(result.getString("message"), result.getString("message").startsWith("NoClassDefFoundError"));
    }

    @Test
    public void certificateWithoutTypeTakesItFromTheFileName() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=corp");
        byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0), new Date(4102444800000L),
                name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        JSONArray results = run(new JSONArray().put(action("r1", "SecurityPolicy", "installCertificate",
                "{\"certificate\":\"" + Base64.getEncoder().encodeToString(der) + "\",\"alias\":\"corp\",\"fileName\":\"corp.crt\"}")));

        assertEquals(results.toString(), "success", results.getJSONObject(0).getString("status"));
        assertEquals("corp", SecurityPolicy.singleton().getCertificatesFromKeystore(1).get(0).getAlias());
    }
}
