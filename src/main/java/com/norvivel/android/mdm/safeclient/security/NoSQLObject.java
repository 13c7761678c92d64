/*
 * Wraps one stored record (id, timestamps, status, key, value) read from a database cursor, and
 * adds static helpers that AES-encrypt strings and hex-encode the result. One process-wide key is
 * built lazily by getGlobalKey and cached under a lock. It is also persisted through
 * SecurityHelper and FileTools, so later processes reload it instead of deriving it again. encrypt
 * and decrypt use that key, while encryptWithKey and decryptWithKey derive a key from the caller's
 * string on each call. The cursor constructor decrypts the key and value columns, and save writes
 * the plaintext key and value to the collection set by setCollection.
 */
package com.norvivel.android.mdm.safeclient.security;

import android.database.Cursor;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.filecommands.FileTools;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class NoSQLObject {
    private static final String TAG = Constants.TAG_PREFFIX+"NSO";

    /**
     * Cached raw AES key bytes; null until the first getGlobalKey call, then reused for the life
     * of the process.
     */
    private static byte[] globalKey = null;

    /**
     * Guards the load-or-create sequence in getGlobalKey so two threads cannot each generate and
     * store a different key.
     */
    private static final Object lock = new Object();

    /**
     * Target collection for save; null until setCollection is called.
     */
    private String collection;

    /**
     * Returns uppercase hex, two characters per ciphertext byte; msg.getBytes() uses the default
     * charset, and decrypt rebuilds the string with that same default.
     */
    public static String encrypt(String msg) throws Exception {
        byte[] raw = getGlobalKey();
        byte[] encrypted = encrypt(raw, msg.getBytes());
        return toHex(encrypted);
    }

    private static byte[] getGlobalKey() throws Exception {

        synchronized (lock) {
            if (globalKey != null)
                return globalKey;

            // the key is stored obfuscated in a file; create and persist it on first use
            String data = FileTools.loadString(Constants.Flags.CreatedAt.toString());
            // When a stored value exists, it is reversed through SecurityHelper and hex-decoded,
            // and key generation is skipped, so the stored copy takes precedence over
            // Constants.getKey().
            if (data != null) {
                globalKey = toByte(SecurityHelper.unobfuscateManyTimes(data));
                return globalKey;
            }

            // Otherwise the key is derived by seeding the random source with Constants.getKey().
            globalKey = getRawKey(Constants.getKey().getBytes());

            // A failed save is only logged; the key stays cached for this process, but a later
            // process finds no stored copy and derives the key again.
            try {
                String obfuscated = SecurityHelper.obfuscateManyTimes(toHex(globalKey));
                FileTools.saveString(Constants.Flags.CreatedAt.toString(), obfuscated);
            } catch (Throwable e) {
                Log.w(TAG, "error:" + e.getMessage());
            }

            return globalKey;
        }
    }

    /**
     * Takes the hex produced by encrypt; a wrong key or corrupt input makes doFinal throw, and the
     * exception propagates to the caller.
     */
    public static String decrypt(String encrypted) throws Exception {
        byte[] raw = getGlobalKey();
        byte[] enc = toByte(encrypted);
        byte[] result = decrypt(raw, enc);
        return new String(result);
    }

    /**
     * Builds a 128-bit AES key from a random source seeded with the given bytes; encryptWithKey
     * and decryptWithKey rely on the same seed giving the same key on separate calls.
     */
    private static byte[] getRawKey(byte[] seed) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = LegacyCompatible.getSecureRandom();
        sr.setSeed(seed);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        return raw;
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // "AES" with no mode or padding selects the provider's default transformation; decrypt
        // requests the same string so both sides match.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    /**
     * Turns each pair of hex digits into one byte, e.g. "0AFF" becomes {0x0A, (byte)0xFF};
     * byteValue wraps 255 to -1, a trailing odd character is ignored, and non-hex characters throw
     * NumberFormatException.
     */
    private static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    /**
     * A null array yields "" rather than throwing.
     */
    private static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static final String HEX = "0123456789ABCDEF";

    private static void appendHex(StringBuffer sb, byte b) {
        // Masking after the shift drops sign extension, so byte -1 gives nibbles 15 and 15 and the
        // text "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    /**
     * Unlike encrypt, the key is derived from appKey on every call and is neither cached nor
     * stored.
     */
    public static String encryptWithKey(String appKey, String input) throws Exception {
        byte[] key = getRawKey(appKey.getBytes());
        byte[] encrypted = encrypt(key, input.getBytes());
        return toHex(encrypted);
    }

    public static String decryptWithKey(String appKey, String encrypted) throws Exception {
        byte[] enc = toByte(encrypted);
        byte[] key = getRawKey(appKey.getBytes());
        byte[] result = decrypt(key, enc);
        return new String(result);
    }

    private static final int JELLY_BEAN_4_2 = 17;
    public String key;
    String value;
    final long id;
    private long updated_at;
    private final long created_at;
    private final int status;

    /**
     * Columns are read by position in the order id, created_at, updated_at, status, key, value, so
     * the query that builds the cursor must keep that order.
     */
    public NoSQLObject(Cursor c) {
        int index = 0;
        this.id = c.getLong(index++);
        this.created_at = c.getLong(index++);
        this.setUpdatedAt(c.getLong(index++));
        this.status = c.getInt(index++);
        // If either decryption throws, value is set to null; key keeps whatever was assigned,
        // which stays null when decrypting the key column itself failed.
        try {
            this.key = NoSQLObject.decrypt(c.getString(index++));
            String enc = c.getString(index);

            this.setValue(NoSQLObject.decrypt(enc));
        } catch (Exception cipherException) {
            cipherException.printStackTrace();
            setValue(null);
        }
    }

    /**
     * Built from the decrypted value, so a null value left by a failed decryption is what the
     * JSONCursor constructor receives.
     */
    public JSONCursor toJSONCursor() throws JSONException {
        JSONCursor c = new JSONCursor(getValue());
        c._id = id;
        c._updated_at = this.getUpdatedAt();
        c._created_at = created_at;
        c._status = status;
        c._key = key;
        return c;
    }

    @Override
    public String toString() {
        return "NoSQLObject(" + "id=" + id + ";" +
                "key=" + key + ";" +
                "created_at=" + created_at + ";" +
                "updated_at=" + getUpdatedAt() + ";" +
                "status=" + status + ";" +
                "value=" + getValue() + ")";
    }

    public String getValue() {
        return value;
    }

    private void setValue(String value) {
        this.value = value;
    }

    public long getId() {
        return this.id;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    private void setUpdatedAt(long updated_at) {
        this.updated_at = updated_at;
    }

    /**
     * Parses value as a JSON object, stores the second argument under the name actual_value, and
     * writes the text back; only memory changes until save runs, and non-object text throws
     * JSONException.
     */
    public void putJson(String actual_value, Object key) throws JSONException {
        JSONObject json = new JSONObject(value);
        json.put(actual_value, key);
        this.value = json.toString();
    }

    /**
     * Sends the plaintext key and value with mode 0; getCollection is still null if setCollection
     * was never called.
     */
    public void save() {
        int private_mode = 0;
        MDMWrapper.getInstance().getDB().safePushAs(this.getCollection(), this.key, this.value, private_mode);
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    /**
     * Returns false when value does not parse as JSON, or when the field is missing or cannot be
     * read as a boolean.
     */
    public boolean bool(String key) {
        try {
            JSONObject json = new JSONObject(this.value);
            return json.optBoolean(key);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * A missing field gives "" from optString, while an unparseable value gives null.
     */
    public String getS(String key) {
        try {
            JSONObject json = new JSONObject(this.value);
            return json.optString(key);
        } catch (Throwable e) {
            return null;
        }
    }
}
