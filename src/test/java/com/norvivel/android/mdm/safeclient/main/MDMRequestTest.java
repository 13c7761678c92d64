package com.norvivel.android.mdm.safeclient.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.messaging.sms.Message;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The request parser: stored requests, SMS commands accepted by Message, and what it refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class MDMRequestTest {

    private static final String IMEI = "350000000000001";

    @Test
    public void smsCommandsBecomeRequestsWithTheirArguments() throws Exception {
        MDMRequest lock = fromSms(command("|5|lock|24680"));
        assertEquals(MDMRequest.Type.Lock, lock.getType());
        assertEquals("24680", lock.get("code"));
        assertEquals("5", lock.get("command_id"));
        assertEquals("12", lock.get("mdm_id"));

        MDMRequest activate = fromSms(command("|6|ACTIVATE|https://127.0.0.1|pw|mdm|8443"));
        assertEquals(MDMRequest.Type.ACTIVATE, activate.getType());
        assertEquals("https://127.0.0.1", activate.get("web"));
        assertEquals("pw", activate.get("password"));
        assertEquals("mdm", activate.get("page"));
        assertEquals("8443", activate.get("port"));

        MDMRequest apn = fromSms(command("|7|CREATE_ACCESS_POINT|name|apn|1"));
        assertEquals("name|apn|1", apn.get("access_point"));

        // //MDMP// confirms the phone number with the whole text as code
        MDMRequest msisdn = fromSms("//MDMP//+4912345");
        assertEquals(MDMRequest.Type.MSISDN_CONFIRMATION, msisdn.getType());
        assertEquals("//MDMP//+4912345", msisdn.get("code"));

        MDMRequest link = fromSms("MDM Client. (" + base64("4321,https://127.0.0.1,mdm,8443,secret,,act-1,0,55555") + ")");
        assertEquals(MDMRequest.Type.LINK_AND_ACTIVATION, link.getType());
        assertEquals("https://127.0.0.1", link.get("web"));
        assertEquals("8443", link.get("port"));
    }

    @Test
    public void storedRequestsAreReadByTheirTypeName() {
        MDMRequest push = MDMRequest.parse("{\"type\":\"PushSMS\",\"body\":\"hi\"}");
        assertEquals(MDMRequest.Type.PushSMS, push.getType());
        assertEquals("hi", push.get("body"));
        assertNull(push.get("code"));

        assertNull(MDMRequest.parse("{\"type\":\"Format\"}"));
        assertNull(MDMRequest.parse("{\"body\":\"no type\"}"));
        assertNull(MDMRequest.parse("not json"));
    }

    @Test
    public void malformedOrForeignSmsAreRefused() throws Exception {
        // another device's IMEI, a multipart text at this level, a link without its brackets
        assertFalse(Message.successfulParsing(row("//MDM///350000000000009/12/" + base64("|5|Lock|1") + "/11/"), IMEI));
        assertFalse(Message.successfulParsing(row("//MDM///" + IMEI + "/12/" + base64("|5|Lock|1") + "/12/"), IMEI));
        assertFalse(Message.successfulParsing(row("MDM Client. " + base64("x")), IMEI));
        assertFalse(Message.successfulParsing(row("hello"), IMEI));

        // commands an SMS may not give, or that do not exist
        assertNull(fromSms(command("|5|PushSMS|hi")));
        assertNull(fromSms(command("|5|USER_FORCED_RESET_DATA")));
        assertNull(fromSms(command("|5|Format|now")));
    }

    private static String command(String body) {
        return "//MDM///" + IMEI + "/12/" + base64(body) + "/11/";
    }

    private static MDMRequest fromSms(String text) throws Exception {
        JSONCursor row = row(text);
        assertTrue(Message.successfulParsing(row, IMEI));
        return MDMRequest.parse(row.toString());
    }

    private static JSONCursor row(String text) throws Exception {
        JSONCursor row = new JSONCursor();
        row.put("body", text);
        return row;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
