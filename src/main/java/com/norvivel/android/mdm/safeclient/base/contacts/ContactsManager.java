package com.norvivel.android.mdm.safeclient.base.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;
import com.norvivel.android.mdm.safeclient.base.tools.VCardFormatterLine;
import com.norvivel.android.mdm.safeclient.base.tools.VCardLineParser;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The device contacts (contacts provider): vCard import and export, delete all.
 */
public class ContactsManager {
    private static final String TAG = Constants.TAG_PREFFIX + "CNTM";

    private final MDMWrapper wrapper;

    public ContactsManager(MDMWrapper wrapper) {
        this.wrapper = wrapper;
    }

    private ContentResolver resolver() {
        return wrapper.getAppContext().getContentResolver();
    }

    /**
     * Adds every card of the vCard file as a new contact and returns how many were added.
     * All cards are read first: a malformed card throws and nothing is added. With overwrite,
     * an existing contact with the same display name as a card is replaced by it.
     */
    public int importContactsFromVCard(String path, boolean overwrite) throws Exception {
        ArrayList<ArrayList<String>> cards = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            ArrayList<String> card = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (card == null) {
                    if (line.trim().length() == 0) {
                        continue;
                    }
                    card = new ArrayList<>();
                }
                card.add(line);
                if (line.equals("END:VCARD")) {
                    cards.add(card);
                    card = null;
                }
            }
            if (card != null) {
                cards.add(card);
            }
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ArrayList<String> displayNames = new ArrayList<>();
        for (ArrayList<String> card : cards) {
            VCardLineParser parser = new VCardLineParser(card);
            displayNames.add(addContact(parser, operations));
        }

        ContentResolver resolver = resolver();
        ArrayList<Long> replaced = new ArrayList<>();
        if (overwrite) {
            for (String displayName : displayNames) {
                if (displayName != null) {
                    try (Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                            RawContacts.DISPLAY_NAME_PRIMARY + "=?", new String[]{displayName}, null)) {
                        while (c != null && c.moveToNext()) {
                            replaced.add(c.getLong(0));
                        }
                    }
                }
            }
        }
        resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        for (long id : replaced) {
            resolver.delete(RawContacts.CONTENT_URI, RawContacts._ID + "=?", new String[]{String.valueOf(id)});
        }
        AppLog.i(TAG, cards.size() + " contacts imported from " + path);
        return cards.size();
    }

    /**
     * The operations adding one card; returns its display name (FN, else the N parts).
     */
    private String addContact(VCardLineParser card, ArrayList<ContentProviderOperation> operations) {
        int back = operations.size();
        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .withYieldAllowed(true)
                .build());

        String displayName = null;
        String[] name = null;
        String company = null, department = null, title = null;

        for (int k = 0; k < card.lineName.size() && k < card.lineText.size(); k++) {
            String property = card.lineName.get(k).toUpperCase();
            VCardFormatterLine line = new VCardFormatterLine(card.lineText.get(k));
            List<String> values = decode(line);
            if (values.isEmpty()) {
                continue;
            }
            String types = line.types.toString().toUpperCase();
            String value = values.get(0);
            switch (property) {
                case "FN":
                    displayName = value;
                    break;
                case "N":
                    name = values.toArray(new String[0]);
                    break;
                case "TEL":
                    operations.add(data(back, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.NUMBER, value)
                            .withValue(Phone.TYPE, phoneType(types))
                            .build());
                    break;
                case "EMAIL":
                    operations.add(data(back, Email.CONTENT_ITEM_TYPE)
                            .withValue(Email.ADDRESS, value)
                            .withValue(Email.TYPE, types.contains("WORK") ? Email.TYPE_WORK
                                    : types.contains("HOME") ? Email.TYPE_HOME : Email.TYPE_OTHER)
                            .build());
                    break;
                case "ORG":
                    company = value;
                    department = part(values, 1);
                    break;
                case "TITLE":
                    title = value;
                    break;
                case "ADR":
                    operations.add(data(back, StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(StructuredPostal.POBOX, part(values, 0))
                            .withValue(StructuredPostal.NEIGHBORHOOD, part(values, 1))
                            .withValue(StructuredPostal.STREET, part(values, 2))
                            .withValue(StructuredPostal.CITY, part(values, 3))
                            .withValue(StructuredPostal.REGION, part(values, 4))
                            .withValue(StructuredPostal.POSTCODE, part(values, 5))
                            .withValue(StructuredPostal.COUNTRY, part(values, 6))
                            .withValue(StructuredPostal.TYPE, types.contains("WORK") ? StructuredPostal.TYPE_WORK
                                    : types.contains("HOME") ? StructuredPostal.TYPE_HOME : StructuredPostal.TYPE_OTHER)
                            .build());
                    break;
                case "NOTE":
                    operations.add(data(back, Note.CONTENT_ITEM_TYPE).withValue(Note.NOTE, value).build());
                    break;
                case "URL":
                    operations.add(data(back, Website.CONTENT_ITEM_TYPE)
                            .withValue(Website.URL, value)
                            .withValue(Website.TYPE, Website.TYPE_OTHER)
                            .build());
                    break;
                default:
                    break;
            }
        }

        if (displayName == null && name != null) {
            // N is family;given;middle;prefix;suffix
            StringBuilder b = new StringBuilder();
            for (int i : new int[]{3, 1, 2, 0, 4}) {
                String p = part(name, i);
                if (p != null && p.length() > 0) {
                    b.append(b.length() > 0 ? " " : "").append(p);
                }
            }
            displayName = b.toString();
        }
        ContentProviderOperation.Builder structured = data(back, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, displayName);
        if (name != null) {
            structured.withValue(StructuredName.FAMILY_NAME, part(name, 0))
                    .withValue(StructuredName.GIVEN_NAME, part(name, 1))
                    .withValue(StructuredName.MIDDLE_NAME, part(name, 2))
                    .withValue(StructuredName.PREFIX, part(name, 3))
                    .withValue(StructuredName.SUFFIX, part(name, 4));
        }
        operations.add(back + 1, structured.build());

        if (company != null || title != null) {
            operations.add(data(back, Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.COMPANY, company)
                    .withValue(Organization.DEPARTMENT, department)
                    .withValue(Organization.TITLE, title)
                    .withValue(Organization.TYPE, Organization.TYPE_WORK)
                    .build());
        }
        return displayName;
    }

    private static ContentProviderOperation.Builder data(int back, String mimeType) {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, back)
                .withValue(Data.MIMETYPE, mimeType);
    }

    private static String part(List<String> values, int i) {
        return i < values.size() ? values.get(i) : null;
    }

    private static String part(String[] values, int i) {
        return i < values.length ? values[i] : null;
    }

    private static int phoneType(String types) {
        if (types.contains("FAX")) {
            return types.contains("HOME") ? Phone.TYPE_FAX_HOME : Phone.TYPE_FAX_WORK;
        }
        if (types.contains("CELL")) {
            return Phone.TYPE_MOBILE;
        }
        if (types.contains("PAGER")) {
            return Phone.TYPE_PAGER;
        }
        if (types.contains("WORK")) {
            return Phone.TYPE_WORK;
        }
        if (types.contains("HOME")) {
            return Phone.TYPE_HOME;
        }
        return Phone.TYPE_OTHER;
    }

    /**
     * The line's values, quoted-printable decoded (in the CHARSET given, else UTF-8) and
     * unescaped ("\n", "\,", "\\").
     */
    private static List<String> decode(VCardFormatterLine line) {
        String types = line.types.toString().toUpperCase();
        boolean quotedPrintable = types.contains("QUOTED-PRINTABLE");
        Charset charset = StandardCharsets.UTF_8;
        ArrayList<String> charsets = line.types.get("CHARSET");
        if (charsets != null && !charsets.isEmpty()) {
            try {
                charset = Charset.forName(charsets.get(0));
            } catch (Exception e) {
                AppLog.w(TAG, "unknown charset " + charsets.get(0));
            }
        }
        ArrayList<String> values = new ArrayList<>();
        for (String value : line.values) {
            if (quotedPrintable) {
                value = new String(VReader.decodeQuotedPrintable(value.getBytes(StandardCharsets.ISO_8859_1)).toByteArray(), charset);
            }
            values.add(unescape(value));
        }
        return values;
    }

    private static String unescape(String value) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(i + 1);
                if (next == 'n' || next == 'N') {
                    b.append('\n');
                    i++;
                    continue;
                }
                if (next == ',' || next == '\\') {
                    b.append(next);
                    i++;
                    continue;
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    /**
     * Deletes every contact of the device.
     */
    public void deleteAll() throws Exception {
        int deleted = resolver().delete(RawContacts.CONTENT_URI, null, null);
        AppLog.i(TAG, deleted + " contacts deleted");
    }

    /**
     * Writes every contact (not deleted) as a vCard 3.0 to path; returns how many.
     */
    public int exportContactsToVCard(String path) throws IOException {
        ContentResolver resolver = resolver();
        int count = 0;
        try (Writer out = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8);
             Cursor raw = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                     RawContacts.DELETED + "=?", new String[]{"0"}, RawContacts._ID)) {
            while (raw != null && raw.moveToNext()) {
                StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
                String org = null, title = null;
                try (Cursor d = resolver.query(Data.CONTENT_URI,
                        new String[]{Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4,
                                Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10},
                        Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(raw.getLong(0))}, null)) {
                    while (d != null && d.moveToNext()) {
                        String mime = d.getString(0);
                        if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                            card.append("N:").append(join(d.getString(3), d.getString(2), d.getString(5),
                                    d.getString(4), d.getString(6))).append("\r\n");
                            card.append("FN:").append(escape(d.getString(1))).append("\r\n");
                        } else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                            card.append("TEL;TYPE=").append(phoneTypeName(d.getInt(2))).append(':')
                                    .append(escape(d.getString(1))).append("\r\n");
                        } else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
                            int type = d.getInt(2);
                            card.append("EMAIL;TYPE=").append(type == Email.TYPE_WORK ? "WORK" : type == Email.TYPE_HOME ? "HOME" : "INTERNET")
                                    .append(':').append(escape(d.getString(1))).append("\r\n");
                        } else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                            org = join(d.getString(1), d.getString(5));
                            title = d.getString(4);
                        } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
                            int type = d.getInt(2);
                            // DATA5 pobox, DATA6 neighborhood, DATA4 street, DATA7 city, DATA8 region,
                            // DATA9 postcode, DATA10 country
                            card.append("ADR;TYPE=").append(type == StructuredPostal.TYPE_WORK ? "WORK" : type == StructuredPostal.TYPE_HOME ? "HOME" : "OTHER")
                                    .append(':').append(join(d.getString(5), d.getString(6), d.getString(4), d.getString(7),
                                            d.getString(8), d.getString(9), d.getString(10))).append("\r\n");
                        } else if (Note.CONTENT_ITEM_TYPE.equals(mime)) {
                            card.append("NOTE:").append(escape(d.getString(1))).append("\r\n");
                        } else if (Website.CONTENT_ITEM_TYPE.equals(mime)) {
                            card.append("URL:").append(escape(d.getString(1))).append("\r\n");
                        }
                    }
                }
                if (org != null) {
                    card.append("ORG:").append(org).append("\r\n");
                }
                if (title != null) {
                    card.append("TITLE:").append(escape(title)).append("\r\n");
                }
                card.append("END:VCARD\r\n");
                out.write(card.toString());
                count++;
            }
        }
        AppLog.i(TAG, count + " contacts exported to " + path);
        return count;
    }

    private static String phoneTypeName(int type) {
        switch (type) {
            case Phone.TYPE_MOBILE:
                return "CELL";
            case Phone.TYPE_HOME:
                return "HOME";
            case Phone.TYPE_WORK:
                return "WORK";
            case Phone.TYPE_FAX_HOME:
                return "HOME,FAX";
            case Phone.TYPE_FAX_WORK:
                return "WORK,FAX";
            case Phone.TYPE_PAGER:
                return "PAGER";
            default:
                return "VOICE";
        }
    }

    private static String join(String... parts) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                b.append(';');
            }
            b.append(escape(parts[i]));
        }
        return b.toString();
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\r\n", "\\n").replace("\n", "\\n");
    }
}
