/*
 * Builds an enrollment lookup address from a salted SHA-1 of the user's e-mail, fetches it through
 * JsonTask, and turns the reply into a provisioning call on the EnrollmentActivity. start begins
 * the fetch, and onResult takes the fetched text. A missing reply, or any failure while reading
 * the reply, leads to provision with a null payload. A payload that the validator rejects goes no
 * further here.
 */
package com.norvivel.android.mdm.safeclient.enroll;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.activation.ActivationPayload;
import com.norvivel.android.mdm.safeclient.ui.AppToast;
import com.norvivel.android.mdm.safeclient.ui.EnrollmentActivity;
import com.norvivel.android.mdm.safeclient.ui.PayloadValidator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class EnrollHelper {

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static final String LOOKUP_URL_PROPERTY = "safeclient.enroll.url";

    /**
     * Returns 40 upper-case hex characters for the 20-byte SHA-1 of the UTF-8 bytes, or null if
     * the SHA-1 algorithm is not available.
     */
    public static String sha1Hash(String toHash)
    {
        String hash = null;
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = toHash.getBytes(StandardCharsets.UTF_8);
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();

            hash = bytesToHex( bytes );
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return hash;
    }


    public static String bytesToHex( byte[] bytes ) {
        char[] hexChars = new char[ bytes.length * 2 ];
        for( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF keeps negative bytes from sign-extending. For example, byte -85
            // gives v = 171, whose high nibble 10 maps to 'A' and low nibble 11 to 'B', giving
            // "AB". An empty array yields an empty string.
            int v = bytes[ j ] & 0xFF;
            hexChars[ j * 2 ] = hexArray[ v >>> 4 ];
            hexChars[ j * 2 + 1 ] = hexArray[ v & 0x0F ];
        }
        return new String( hexChars );
    }


    public static void start(EnrollmentActivity activity, String email)
    {
        // The system property LOOKUP_URL_PROPERTY replaces the lookup address (e.g. a local
        // server for tests); %s stands for the hashed e-mail.
        String url = System.getProperty(LOOKUP_URL_PROPERTY, "https://enroll-bucket.example/%s.json");

        // The e-mail is wrapped in fixed text before hashing, and the hex is lowercased, so the
        // same address always maps to the same lowercase name in the lookup address.
        String secret = sha1Hash( "dateservice" + email + "System.out.println").toLowerCase();

        url = String.format(url, secret);

        // The fetch is handed to JsonTask, and this method returns nothing.
        new JsonTask(activity).execute(url);
    }


    public static void onResult(EnrollmentActivity activity , String json)
    {
        // When no reply arrived, the user is warned with a toast first and the activity is then
        // provisioned with no payload.
        if ( json == null )
        {
            try
            {
                invalid(activity);
                activity.provision(null, ActivationPayload.Origin.QR );
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return;
        }

        try
        {
            // A reply that is not JSON, or that lacks a string "payload", throws here and is
            // handled by the catch below.
            String payload = new JSONObject(json).getString("payload");
            if ( PayloadValidator.valid(activity, payload, ActivationPayload.Origin.QR) )
            {
                activity.provision(payload, ActivationPayload.Origin.QR );
            }
        }
        catch (Throwable t)
        {
            try
            {
                // Parse and validation failures also provision without a payload, but unlike the
                // null-reply path they show no toast.
                activity.provision(null, ActivationPayload.Origin.QR );
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    private static void invalid(EnrollmentActivity activity) {
        AppToast.makeText(34,
                activity,
                activity.getString(R.string.aplhanumeric_enrollment_failed));
    }

}
