/*
 * Downloads a vCard from the call's url parameter into a private file named local.vcard and reads
 * its first eleven bytes. Only when those bytes match the fixed header signature are the contacts
 * imported through ContactsManager, with the count reported on the call. deleteAll removes
 * contacts through the same manager.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.generic;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.contacts.ContactsManager;
import com.norvivel.android.mdm.safeclient.base.fileio.FileSystem;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.DownloadHelper;

import java.io.File;

public class ImportVCard {
    private static final String TAG = Constants.TAG_PREFFIX + "IVCF";

    public static void execute(CallPolicyManagement call) throws Exception {

            // Download or read errors are not caught here; they propagate to the caller of
            // execute.
            File file = DownloadHelper.downloadToPrivateFile(
                    call.getS("url"),
                    "local.vcard"
            );

            ContactsManager importer = new ContactsManager(MDMWrapper.getInstance());

            final byte[] header = FileSystem.getFileContents(file.getAbsolutePath(), 11);

            // Any mismatch, or a null header, marks the call InvalidFile and imports nothing.
            if (header != null && header[0] == 66 &&
                    header[1] == 69 &&
                    header[2] == 71 &&
                    header[3] == 73 &&
                    header[4] == 78 &&
                    header[5] == 58 &&
                    header[6] == 86 &&
                    header[7] == 67 &&
                    header[8] == 65 &&
                    header[9] == 82 &&
                    header[10] == 68 // BEGIN:VCARD
            ) {
                // The overwrite flag is passed through unchanged, and an import of three contacts
                // reports "3 contacts added".
                int count = importer.importContactsFromVCard(file.getAbsolutePath(), call.getB("overwrite"));
                AppLog.i(TAG, count + " contacts added");

                call.setSuccess(String.valueOf(count + " contacts added"));
            } else {
                call.setFailure(Call.ErrorTag.InvalidFile);
            }
    }

    public static void deleteAll() throws Exception {
        ContactsManager importer = new ContactsManager(MDMWrapper.getInstance());
        importer.deleteAll();
    }
}
