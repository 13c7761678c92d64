package com.norvivel.android.mdm.safeclient.scep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.security.KeyChain;

import com.norvivel.android.mdm.safeclient.StandInFixture;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.filecommands.DocumentResult;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * A generic document's enrollUserCertificate enrols at the stand-in's SCEP service and hands the
 * PKCS#12 with the new key and the issued certificate to the KeyChain install screen; a wrong
 * challenge password is refused by the CA and reported as 411002.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ScepClientTest {
    private StandInFixture standIn;

    @Before
    public void setUp() throws Exception {
        Field started = ApplicationContext.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, false);
        standIn = new StandInFixture();
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    private String action(String ref, String challenge) {
        return "{\"ref\":\"" + ref + "\",\"package\":\"PolicyManagement\",\"function\":\"enrollUserCertificate\",\"parameters\":{"
                + "\"scepUrl\":\"https://127.0.0.1:" + standIn.server.getPort() + "/scep/pkiclient.exe\","
                + "\"challengePassword\":\"" + challenge + "\",\"subject\":\"CN=alice,O=Corp\",\"password\":\"p12-pass\"}}";
    }

    @Test
    public void enrolmentInstallsTheIssuedCertificateAndAWrongChallengeIsRefused() throws Exception {
        DocumentResult result = MDMWrapper.getInstance().pushDocument("generic-mdm", 0, new StringBuffer(
                "{\"actions\":[" + action("bad", "wrong") + "," + action("ok", StandInFixture.PASSWORD) + "]}"));

        JSONArray results = new JSONObject(result.getBody()).getJSONArray("action_results");
        JSONObject bad = results.getJSONObject(0);
        JSONObject ok = results.getJSONObject(1);
        assertEquals("failure", bad.getString("status"));
        assertTrue(bad.getString("message"), bad.getString("message").contains("badRequest"));
        assertEquals(411002, result.getErrorCode());
        assertEquals(ok.toString(), "success", ok.getString("status"));

        Intent install = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        pkcs12.load(new ByteArrayInputStream(install.getByteArrayExtra(KeyChain.EXTRA_PKCS12)), "p12-pass".toCharArray());
        String alias = pkcs12.aliases().nextElement();
        X509Certificate issued = (X509Certificate) pkcs12.getCertificate(alias);
        issued.verify(standIn.server.getScepCaCertificate().getPublicKey());
        assertEquals("CN=alice,O=Corp", issued.getSubjectX500Principal().getName());
        assertEquals(issued.getPublicKey(), pkcs12.getCertificateChain(alias)[0].getPublicKey());
        assertTrue(pkcs12.getKey(alias, "p12-pass".toCharArray()) instanceof PrivateKey);
    }
}
