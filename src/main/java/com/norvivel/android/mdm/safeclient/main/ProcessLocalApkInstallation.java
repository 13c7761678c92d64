/*
 * Rewrites pending file commands so that APK installs pointing at /mnt/sdcard paths use a private
 * copy under the app's external files directory instead. A first pass indexes install requests by
 * lowercased APK path. Operation 10 carries that path in "data", and operation 200 carries it
 * inside a Base64 JSON action list. A second pass finds download commands (operations 2 and 3)
 * whose path matches an indexed request, and points both the download and the install at the same
 * new file. The cursors in the list are changed in place.
 */
package com.norvivel.android.mdm.safeclient.main;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.Base64;
import com.norvivel.android.mdm.safeclient.ui.JS;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProcessLocalApkInstallation {
    private static final String TAG = Constants.TAG_PREFFIX + "LAPK";

    /**
     * Any error aborts the rest of the work and is logged, and commands already changed stay
     * changed.
     */
    public static void run(List<JSONCursor> all) {
        try {
            AppLog.w(TAG, "ProcessLocalApkInstallation [BEGIN]: " + all.size() + " file commands");
            // Keyed by the lowercased path, so a later request for the same path replaces an
            // earlier one.
            HashMap<String, LocalApk> mapWithLocalRequests = new HashMap<>();
            for (JSONCursor one : all) {
                int operationId = JS.i(one, "operation_id");
                // Lowercasing makes matching ignore case, but the path written back later is
                // lowercase as well.
                String data = JS.s(one, "data").toLowerCase(Locale.ROOT);

                if (operationId == 10) {
                    if (data.startsWith("/mnt/sdcard")
                            && data.contains(".apk")) {

                        // Cuts everything from the first '#', so "/mnt/sdcard/a.apk#x" becomes
                        // "/mnt/sdcard/a.apk".
                        int aps = data.indexOf("#");
                        if (aps > 0) {
                            data = data.substring(0, aps);
                        }

                        String[] split = data.split("#");
                        if (split.length >= 1) {
                            // Only paths that end in .apk once the '#' suffix is gone are indexed,
                            // so "/mnt/sdcard/a.apk.txt" is skipped.
                            if (split[0].endsWith(".apk")) {
                                mapWithLocalRequests.put(data,
                                        new LocalApk(LocalApk.Type.Legacy,
                                                null, one));
                            }
                        }
                    }
                }

                if (operationId == 200) {
                    // parameter_content holds Base64 text of a JSON object whose "actions" array
                    // lists the calls to make.
                    String base64str = one.optString("parameter_content");
                    try {
                        String json = new String(Base64.decode(base64str));
                        final JSONObject commands = new JSONObject(json);
                        final JSONArray a = commands.optJSONArray("actions");
                        if (a != null) {
                            for (int k = 0; k < a.length(); k++) {
                                JSONObject o = a.getJSONObject(k);
                                // Only installApplication actions of ApplicationPolicy, matched
                                // ignoring case, carry a path to redirect.
                                if ((JS.s(o, "package")
                                        .equalsIgnoreCase("android.app.enterprise.ApplicationPolicy")) &&
                                        (JS.s(o, "function").equalsIgnoreCase("installApplication"))
                                ) {
                                    JSONObject p = o.getJSONObject("parameters");
                                    String withWhat = p.optString("apkFilePath").toLowerCase(Locale.ROOT);
                                    if (withWhat.startsWith("/mnt/sdcard")
                                            && withWhat.endsWith(".apk")) {
                                        // The whole decoded document is kept, because editing p
                                        // later also changes it, and it is then re-encoded into
                                        // the command.
                                        mapWithLocalRequests.put(withWhat, new LocalApk(LocalApk.Type.Json, p, one).setMainDoc(commands));
                                        AppLog.i(TAG, "found match:" + withWhat);
                                    }
                                }
                            }
                        }
                    } catch (Throwable anyError) {
                    }
                }
            }

            // Counts the download commands that were redirected; it is only logged.
            int changes = 0;
            for (final JSONCursor oneFileDownload : all) {
                int operationId = JS.i(oneFileDownload, "operation_id");
                if (operationId == 3 || operationId == 2) {
                    String data = JS.s(oneFileDownload, "data").toLowerCase(Locale.ROOT);
                    if (data.startsWith("/mnt/sdcard")
                            && data.endsWith(".apk")) {
                        // The download's lowercased path must equal a key exactly, so a download
                        // path with a '#' suffix finds no match.
                        LocalApk localApk = mapWithLocalRequests.get(data);
                        if (localApk != null) {
                            // Drops the first 12 characters, the length of "/mnt/sdcard/", so
                            // "/mnt/sdcard/dir/a.apk" gives "dir/a.apk".
                            oneFileDownload.put("original_file_name", data.substring(12));
                            // The target name comes from MDMWrapper.md5 of the path and is
                            // computed once here, so the download and the install commands get the
                            // same file.
                            String m = MDMWrapper.md5(data) + ".private_file.apk";
                            File appDataPath = ApplicationContext.getContext().getExternalFilesDir(null);
                            File f = new File(appDataPath, m);
                            switch (localApk.getType()) {
                                case Json:
                                    // p sits inside mainDoc, so this edit shows up in mainDoc,
                                    // which is then encoded as UTF-8 Base64 and written back into
                                    // the install command's parameter_content.
                                    localApk.getDoc().put("apkFilePath", f.getAbsolutePath());
                                    oneFileDownload.put("data", f.getAbsolutePath());
                                    final String base64New = new String(android.util.Base64.encode(localApk.getMainDoc().toString().getBytes(StandardCharsets.UTF_8), android.util.Base64.DEFAULT));
                                    localApk.getFileCommand().put("parameter_content", base64New);
                                    break;
                                case Legacy:
                                    // Legacy install commands carry the path directly in data, so
                                    // both commands simply get the new path.
                                    localApk.getFileCommand().put("data", f.getAbsolutePath());
                                    oneFileDownload.put("data", f.getAbsolutePath());
                                    break;
                            }
                            changes++;
                        }

                    }
                }

            }

            AppLog.w(TAG, "ProcessLocalApkInstallation [END]: " + changes + " changes");

        } catch (Throwable anyError) {
            AppLog.e(TAG, "ProcessLocalApkInstallation [ERROR]: " + anyError.getMessage(), anyError);
        }
    }

}
