package com.norvivel.android.mdm.safeclient.thirdparty.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.base.contacts.PimProvider;
import com.norvivel.android.mdm.safeclient.filecommands.DocumentResult;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * vCard import: the importVCard function of a generic-mdm document downloads the card file and
 * adds its contacts to the contacts provider; a malformed card adds nothing and fails the action.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportVCardTest {
    private Context context;
    private PimProvider provider;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NewProcess.app();
        provider = PimProvider.register();
    }

    private JSONObject importVCard(String name, String cards) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), cards.getBytes(StandardCharsets.UTF_8));
        DocumentResult result = MDMWrapper.getInstance().pushDocument("generic-mdm", 0, new StringBuffer(
                "{\"actions\":[{\"ref\":\"vcf\",\"package\":\"PolicyManagement\",\"function\":\"importVCard\","
                        + "\"parameters\":{\"url\":\"" + file.toURI() + "\"}}]}"));
        return new JSONObject(result.getBody()).getJSONArray("action_results").getJSONObject(0);
    }

    private Map<String, String> data(String mimeType, String column) {
        Map<String, String> byContact = new HashMap<>();
        for (ContentValues row : provider.table("data")) {
            if (mimeType.equals(row.getAsString("mimetype"))) {
                byContact.put(row.getAsString("raw_contact_id"), row.getAsString(column));
            }
        }
        return byContact;
    }

    @Test
    public void importVCardAddsEveryCardAsAContact() throws Exception {
        JSONObject result = importVCard("two.vcf", "BEGIN:VCARD\r\nVERSION:2.1\r\n"
                + "N:Doe;John;;;\r\nFN:John Doe\r\nTEL;CELL:+49 170 1234567\r\n"
                + "EMAIL;INTERNET;WORK:john@example.com\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Roe;Jane;;;\r\n"
                + "FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:J=C3=BCrgen =\r\nRoe\r\n"
                + "TEL;TYPE=WORK,VOICE:030 555\r\nEND:VCARD\r\n");

        assertEquals("success", result.getString("status"));
        assertEquals(2, provider.table("raw_contacts").size());
        Map<String, String> names = data(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME);
        assertTrue(names.containsValue("John Doe"));
        assertTrue(names.containsValue("Jürgen Roe"));
        Map<String, String> phones = data(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER);
        assertTrue(phones.containsValue("+49 170 1234567"));
        assertTrue(phones.containsValue("030 555"));
        assertEquals("john@example.com", data(Email.CONTENT_ITEM_TYPE, Email.ADDRESS).values().iterator().next());
    }

    @Test
    public void aMalformedCardAddsNothingAndFailsTheAction() throws Exception {
        // the second card has no VERSION line
        JSONObject result = importVCard("bad.vcf", "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Ok\r\nTEL:1\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nFN:Broken\r\nTEL:2\r\nEMAIL:b@example.com\r\nEND:VCARD\r\n");

        assertEquals("failure", result.getString("status"));
        assertEquals(0, provider.table("raw_contacts").size());
    }
}
