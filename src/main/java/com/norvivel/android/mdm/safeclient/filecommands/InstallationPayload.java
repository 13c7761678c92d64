package com.norvivel.android.mdm.safeclient.filecommands;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.norvivel.android.mdm.safeclient.base.fileio.DriveRemap;
import com.norvivel.android.mdm.safeclient.base.tools.AppManager;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;

import org.json.JSONObject;

/**
 * One install request. The file command data is "source[#packageName[#version[#appName]]]": the
 * source is a market:// link, an http(s) URL or a device path; the optional parts after '#' name
 * the package, the expected version and the name shown to the user.
 */
public class InstallationPayload {

    private String source;
    private String packageName;
    private String version;
    private String appName;
    private final Integer fcid;
    private final DelayedInstallationHelper.Target target;

    public InstallationPayload(String data, int fcid, DelayedInstallationHelper.Target target) {
        this.fcid = fcid;
        this.target = target;
        String[] parts = (data == null ? "" : data).split("#", -1);
        source = parts[0].trim();
        packageName = part(parts, 1);
        version = part(parts, 2);
        appName = part(parts, 3);
    }

    private static String part(String[] parts, int index) {
        if (parts.length > index && parts[index].trim().length() > 0) {
            return parts[index].trim();
        }
        return null;
    }

    public static InstallationPayload build(String path, String packageName, int fcid,
                                            DelayedInstallationHelper.Target target, boolean remap) {
        InstallationPayload payload = new InstallationPayload(path, fcid, target);
        payload.packageName = packageName;
        if (remap) {
            payload.remapAsFile(true);
        }
        return payload;
    }

    /**
     * The source must name a file: not empty and not a folder ("/" after remapping an empty
     * path).
     */
    public boolean isValidName() {
        return !StringHelper.isEmpty(source) && !source.endsWith("/");
    }

    /**
     * The package name comes from the data, else from the "id" of a market link. True when one
     * is known.
     */
    public boolean findPackageName() {
        if (StringHelper.isEmpty(packageName) && source.startsWith("market://")) {
            try {
                packageName = Uri.parse(source).getQueryParameter("id");
            } catch (Exception e) {
                packageName = null;
            }
        }
        return !StringHelper.isEmpty(packageName);
    }

    /**
     * Installed, and with the version asked for when the data names one.
     */
    public boolean findIfAlreadyInstalled(Context context) {
        if (StringHelper.isEmpty(packageName) || !AppManager.isAppInstalled(context, packageName)) {
            return false;
        }
        if (!hasVersion()) {
            return true;
        }
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            return version.equals(pi.versionName) || version.equals(String.valueOf(pi.getLongVersionCode()));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean hasVersion() {
        return !StringHelper.isEmpty(version);
    }

    /**
     * With remap, a drive path ("C:\..", "M:\..") or a
     * file:// link becomes a plain device path; URLs are left as they are.
     */
    public void remapAsFile(boolean remap) {
        if (!remap || source.startsWith("http://") || source.startsWith("https://")) {
            return;
        }
        if (source.startsWith("file://")) {
            source = source.substring("file://".length());
        }
        if (source.indexOf(':') > 0 && !source.startsWith("/")) {
            source = DriveRemap.remapDriveName(source);
        }
    }

    public String buildReport() {
        JSONObject o = new JSONObject();
        try {
            o.put("source", source);
            o.put("packageName", packageName);
            o.put("version", version);
            o.put("appName", appName);
            o.put("fcid", fcid);
            o.put("target", String.valueOf(target));
        } catch (Exception e) {
            // only strings and numbers are put
        }
        return o.toString();
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersion() {
        return version;
    }

    public String getAppName() {
        return appName == null ? packageName : appName;
    }

    public Integer getFcid() {
        return fcid;
    }

    public DelayedInstallationHelper.Target getTarget() {
        return target;
    }
}
