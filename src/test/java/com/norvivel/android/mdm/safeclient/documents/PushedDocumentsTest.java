package com.norvivel.android.mdm.safeclient.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.firebase.messaging.FirebaseMessaging;
import com.norvivel.android.mdm.safeclient.StandInFixture;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.contacts.PimProvider;
import com.norvivel.android.mdm.safeclient.base.receivers.ThirdPartyService;
import com.norvivel.android.mdm.safeclient.main.MDMServiceClient;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.shared.RemoteJSON;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.mdm.ManagementServer;

/**
 * Documents and file commands queued on the stand-in server, run by a service pass, their
 * results read at the server.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushedDocumentsTest {
    private Application context;
    private StandInFixture standIn;
    private ManagementServer server;
    private String imei;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        standIn = new StandInFixture();
        server = standIn.server;
        standIn.enrol(context);
        StandInFixture.servicePass(context);
        imei = StandInFixture.imei(context);
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(MDMDeviceAdminReceiver.getComponentName(context));
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    private long queue(String name, String document) {
        return server.queueCommand(imei, "{\"operation_id\":200,\"command_type\":\"push-document-to-device\",\"parameter_data\":\"" + name
                + "\",\"parameter_content\":\"" + Base64.getEncoder().encodeToString(document.getBytes(StandardCharsets.UTF_8)) + "\"}");
    }

    private void pass() throws Exception {
        MDMWrapper.getInstance().setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString());
        StandInFixture.lastLoopLongAgo(context);
        StandInFixture.servicePass(context);
    }

    private JSONObject report(long id) throws Exception {
        return new JSONObject(server.getDevice(imei).reports.get(id));
    }

    private static JSONObject action(JSONObject report) throws Exception {
        return report.getJSONArray("action_results").getJSONObject(0);
    }

    private static String generic(String pkg, String function, String parameters) {
        return "{\"actions\":[{\"ref\":\"a1\",\"package\":\"" + pkg + "\",\"function\":\"" + function + "\",\"parameters\":" + parameters + "}]}";
    }

    @Test
    public void anIssueCommandArrayReachesAndroidEnterprise() throws Exception {
        long id = queue("android-enterprise-issue-command", "[{\"type\":\"LOCK\"}]");
        pass();

        assertTrue(context.getSystemService(KeyguardManager.class).isKeyguardLocked());
        assertEquals("success", report(id).getString("status"));
    }

    @Test
    public void importVCardReportsTheImportsOwnResult() throws Exception {
        PimProvider.register();
        File card = new File(context.getCacheDir(), "one.vcf");
        Files.write(card.toPath(), "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Ann\r\nTEL:1\r\nEND:VCARD\r\n".getBytes(StandardCharsets.UTF_8));
        File text = new File(context.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "just some notes".getBytes(StandardCharsets.UTF_8));
        long good = queue("generic-mdm", generic("PolicyManagement", "importVCard", "{\"url\":\"" + card.toURI() + "\"}"));
        long bad = queue("generic-mdm", generic("PolicyManagement", "importVCard", "{\"url\":\"" + text.toURI() + "\"}"));
        pass();

        assertEquals("1 contacts added", action(report(good)).getString("message"));
        JSONObject refused = action(report(bad));
        assertEquals("failure", refused.getString("status"));
        assertTrue(refused.getString("message").startsWith("InvalidFile"));
    }

    @Test
    public void anOpenConnectConfigurationWithoutProfileNameUsesDefault() throws Exception {
        PackageInfo vpn = new PackageInfo();
        vpn.packageName = "com.norvivel.openconnect";
        shadowOf(context.getPackageManager()).installPackage(vpn);
        long id = queue("generic-mdm", generic("ThirdPartyApp", "sendOpenconnectVPNConfiguration", "{\"serverName\":\"vpn.example.com\"}"));
        pass();

        assertEquals("success", action(report(id)).getString("status"));
        Intent sent = shadowOf(context).getBroadcastIntents().stream()
                .filter(i -> "com.norvivel.android.mdm.openconnect.client.REQUEST".equals(i.getAction())).findFirst().get();
        assertEquals("Default", new JSONObject(sent.getStringExtra("request")).getString("profileName"));
    }

    @Test
    public void aPushNotificationDocumentTurnsPushMessagesOn() throws Exception {
        long id = queue("push-notification", "{}");
        pass();

        assertEquals("success", report(id).getString("status"));
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    @Test
    public void theFinalCodeOfADelayedInstallReachesTheServer() throws Exception {
        long id = server.queueCommand(imei, "{\"operation_id\":10,\"data\":\"market://details?id=com.example.notes\"}");
        pass();
        assertEquals("411101=", server.getDevice(imei).results.get(id));

        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        shadowOf(context.getPackageManager()).installPackage(notes);
        pass();
        assertEquals("0=", server.getDevice(imei).results.get(id));
    }

    @Test
    public void anotherAppsAnswerToSendMessageReachesTheServer() throws Exception {
        // the other app answers through the service that the message names
        Messenger otherApp = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    JSONObject received = new JSONObject(msg.getData().getSerializable("payload").toString());
                    JSONObject answerTo = received.getJSONObject("answerTo");
                    ComponentName service = new ComponentName(answerTo.getString("packageName"), answerTo.getString("className"));
                    context.getPackageManager().getServiceInfo(service, 0);
                    Bundle answer = new Bundle();
                    answer.putSerializable("payload", new RemoteJSON(new JSONObject().put("status", "success")
                            .put("description", "got " + received.getString("payload")).put("source", answerTo.getString("source")).toString()));
                    Message reply = Message.obtain();
                    reply.setData(answer);
                    new Messenger(Robolectric.buildService(ThirdPartyService.class).create().get().onBind(null)).send(reply);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        ComponentName component = new ComponentName("com.example.files", "com.example.files.Commands");
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, otherApp.getBinder());
        long id = queue("generic-mdm", generic("ThirdPartyApp", "sendMessage",
                "{\"packageName\":\"com.example.files\",\"className\":\"com.example.files.Commands\",\"encryptedPayload\":\"sync\",\"source\":\"files\"}"));

        // the pass waits for the answer; the main looper delivers the messages meanwhile
        Thread worker = new Thread(() -> {
            try {
                pass();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        JSONObject result = action(report(id));
        assertEquals("success", result.getString("status"));
        assertEquals("got sync", result.getString("message"));
    }

    @Test
    public void theWipeRemovesTheFilesKeptForIt() throws Exception {
        long id = queue("antivirus", "{\"configFile\":\"scan=daily\"}");
        pass();
        File config = new File(report(id).getString("message"));
        assertTrue(config.exists());

        MDMWrapper.getInstance().getDB().push(Constants.REQUESTS_TABLE_NAME, "{\"type\":\"Wipe\"}", 0);
        pass();
        assertFalse(config.exists());
        assertEquals(1, shadowOf(context.getSystemService(DevicePolicyManager.class)).getWipeCalledTimes());
    }
}
