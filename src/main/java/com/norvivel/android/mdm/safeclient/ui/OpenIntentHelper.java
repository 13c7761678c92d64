/*
 * Opens a local file in an outside viewer by building an ACTION_VIEW intent from the JSON fields
 * "filePath" and "fileType". It first logs every activity the package manager resolves for that
 * intent, then pins the intent to one package before starting it. For "text/vcard" only an
 * ImportVCardActivity in the com.android.contacts package is accepted; for any other type the
 * first resolved activity with both names set wins. A failure while resolving is swallowed so the
 * intent still launches unpinned, and a failure to build or start it is only logged.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class OpenIntentHelper {

    private final static String TAG = Constants.TAG_PREFFIX + "OIH";

    public static void run(final PoliciesActivity activity, JSONObject object) {
        try {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // optString never returns null, so a missing key gives an empty path or type here
            // rather than an exception.
            intent.setDataAndType(
                    Uri.fromFile(new File(object.optString("filePath"))),
                    object.optString("fileType"));


            AppLog.i(TAG, "data:" + intent.getDataString());
            AppLog.i(TAG, "type:" + intent.getType());

            try {
                if (activity.getPackageManager() != null) {
                    List<ResolveInfo> launchables =
                            activity.getPackageManager()
                                    .queryIntentActivities(intent, 0);

                    // This pass only logs the candidates; choosing happens in the next loop over
                    // the same list.
                    for (ResolveInfo info : launchables) {
                        ActivityInfo activityInfo = info.activityInfo;
                        if (null != activityInfo) {
                            String packageName = activityInfo.packageName;
                            String classname = activityInfo.name;

                            AppLog.i(TAG, "Possible combination:" + packageName + ":" + classname);
                        }
                    }
                    // The choice depends on the order queryIntentActivities returns; break keeps
                    // the first match and leaves later candidates unused.
                    for (ResolveInfo info : launchables) {
                        ActivityInfo activityInfo = info.activityInfo;
                        if (null != activityInfo) {
                            String packageName = activityInfo.packageName;
                            String classname = activityInfo.name;

                            AppLog.i(TAG, "packange:" + packageName + ":" + classname);

                            // For vCard files no fallback is taken: if no contacts
                            // ImportVCardActivity is found, no package is set and the system picks
                            // the handler.
                            if (intent.getType().equalsIgnoreCase("text/vcard")) {
                                if (packageName != null && packageName.equals("com.android.contacts")) {
                                    if (classname != null && classname.contains("ImportVCardActivity")) {
                                        intent.setPackage(packageName);
                                        break;
                                    }
                                }
                            } else if (packageName != null && classname != null) {
                                intent.setPackage(packageName);
                                break;
                            }
                        }
                    }


                }
            } catch (Exception e) {

            }
            // The intent starts even when no package was set. Any failure here is logged by the
            // outer catch.
            activity.startActivity(intent);
        } catch (Exception e) {
            AppLog.i(TAG, "Unable to open file: " + e);
        }
    }
}
