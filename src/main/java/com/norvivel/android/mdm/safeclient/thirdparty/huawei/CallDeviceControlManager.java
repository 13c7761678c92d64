/*
 * Carries out device-control commands through DeviceControlManager as the MDMDeviceAdminReceiver
 * admin, picking one branch by function name in execute. Certificate installation has two sources:
 * a local file, or bytes produced by SCEP enrollment. For a file, loadFile reads the bytes,
 * deleteFile removes the file, and installCertificate then works on the in-memory bytes. A null
 * read ends the call early, keeping the failure that loadFile recorded. The static reboot gives
 * other code a way to restart the device with only a Context.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.huawei;

import android.content.ComponentName;
import android.content.Context;

import com.huawei.android.app.admin.DeviceControlManager;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.filecommands.FileHelper;
import com.norvivel.android.mdm.safeclient.helpers.Android10Helper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.scep.ScepClient;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Objects;

import org.json.JSONObject;

public class CallDeviceControlManager extends Call {
    public CallDeviceControlManager(Payload payload, JSONObject p, String c, JSONObject a) {
        super(payload, p, c, a);
    }

    @Override
    public Call execute() {

        ComponentName admin = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);

        DeviceControlManager manager = new DeviceControlManager();

        if (is("reboot")) {
            manager.rebootDevice(admin);
        } else if (is("setDefaultLauncher")) {
            manager.setDefaultLauncher(admin,
                    getS("packageName"),
                    getS("className"));
        } else if (is("clearDefaultLauncher")) {
            manager.clearDefaultLauncher(admin);
        } else if (is("startGPS")) {
            manager.turnOnGPS(admin,getB("enable"));
        } else if (is("setSilentActiveAdmin")) {
            manager.setSilentActiveAdmin(admin);
        } else if (is("isRooted")) {
            mustBeTrue(manager.isRooted(admin));
        } else if (is("shutdownDevice")) {
            // Nothing is shut down in this method; this branch only stores POWER_OFF_FLAG through
            // MDMWrapper.setFlag.
            MDMWrapper.setFlag("POWER_OFF_FLAG", getContext());
        } else if (is("installCertificate")) {
            byte[] data = loadFile();
            // A null result means loadFile has already recorded InvalidFile and error 411001, so
            // returning here keeps that failure instead of overwriting it.
            if (null==data) {
                return this;
            }
            // The file is deleted once its bytes are in memory and before installation, so it is
            // removed even when the install then fails.
            deleteFile();
            // The local form of the same filePath is passed so that, without an explicit type,
            // installCertificate can choose the format from its extension.
            installCertificate(admin, manager, data,
                    Android10Helper.addLocalPath(getS("filePath"), false));
        } else if (is("enrollUserCertificate")) {
            try {
                // The enrolled bytes get the fixed name scepCertificate.p12, so an install with no
                // type parameter picks PKCS12 from that extension.
                installCertificate(
                        admin,
                        manager,
                        ScepClient.enrollCerificate(getParameters()),
                        "scepCertificate.p12"
                );
            } catch (Exception e) {
                // An exception from enrollment, or from installCertificate before its own try
                // block, is recorded here as error 411002 with the exception text.
                getPayload().setErrorCode(411002);
                setFailure(Call.ErrorTag.Exception, e.toString());
            }
        } else {

            getPayload().setErrorCode(411005);
            setFailure(Call.ErrorTag.UnknownFunction);
        }
        return this;
    }

    /**
     * Installs data into a keystore and reports the result through mustBeTrue. A SecurityException
     * gives error 411005; any other throwable is logged and recorded as a failure.
     */
    private void installCertificate(ComponentName admin, DeviceControlManager manager, byte[] data, String filePath) {
        // A missing type becomes the empty string, which below selects detection by file
        // extension.
        String type = Objects.toString(getS("type"), "");
        AppLog.i(TAG, "Install certificate");
        try {
            String name = getS("name");
            String password = getS("password");
            String storage;
            int io;

            // Keystore 2 is chosen only when keystorage is present, non-null and equals wifi
            // ignoring case; every other case uses keystore 1.
            if (contains("keystorage") && null != (storage = getS("keystorage")) && storage.equalsIgnoreCase("wifi")) {
                io = KEYSTORE_FOR_WIFI;
            } else {
                io = KEYSTORE_DEFAULT;
            }

            boolean success = false;

            try {
                // Explicit type mapping: .p12 gives the value of parameter PKCS12; cert, .crt or
                // pem give PEM_BASE64; anything else leaves 0. For example type PEM gives
                // PEM_BASE64 and type .pfx gives 0. The numeric codes themselves come from the
                // parameters with those names.
                int certType = type.equalsIgnoreCase(".p12") ? getI("PKCS12") : 0;
                // With an empty type, only a lowercased path ending in .p12 gets PKCS12; for
                // example /data/a.P12 gives PKCS12 while a.crt or a.der give PEM_BASE64.
                certType = (type.equalsIgnoreCase("cert") || type.equalsIgnoreCase(".crt") || type.equalsIgnoreCase("pem")) ? getI("PEM_BASE64") : certType;
                // Without an explicit type, the type is derived from the file extension
                success = manager.installCertificateWithType(admin,
                        (type.length() == 0) ? (filePath.toLowerCase().endsWith(".crt") ? getI("PEM_BASE64") :
                                filePath.toLowerCase().endsWith(".p12") ? getI("PKCS12") :
                                        getI("PEM_BASE64"))
                                : certType, data, name, password, io, true);
            } catch (NoSuchMethodError ne) {
                // When installCertificateWithType is absent, success stays false and mustBeTrue
                // below receives false.
                AppLog.w(TAG, "No such a metod");
            }

            mustBeTrue(success);
        } catch (SecurityException se) {
            setFailure(Call.ErrorTag.SecurityException, se.toString());
            getPayload().setErrorCode(411005);
        } catch (Throwable t) {
            AppLog.w(TAG, "maybe no such a method: " + t.getMessage());
            setFailure(Call.ErrorTag.Exception, t.toString());
        }
    }

    /**
     * Removes the same local file that loadFile read; an error is only printed, so installation
     * goes on even if the file remains.
     */
    private void deleteFile() {
        AppLog.i(TAG, "Install certificate");
        try {
            FileHelper.delete(new File(Android10Helper.addLocalPath(getS("filePath"), false)));
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Reads the whole local file into an array sized from its length. Any exception records
     * InvalidFile with error 411001 and yields null. On that path the finally block still closes
     * the file if it was opened, and any close error is ignored.
     */
    private byte[] loadFile() {
        byte data[] = null;
        RandomAccessFile file = null;

        try {
            try {
                file = new RandomAccessFile(
                        Android10Helper.addLocalPath(getS("filePath"), false),
                        "r");
                byte[] buffer = new byte[(int) file.length()];
                file.read(buffer);
                file.close();
                return buffer;
            } catch (Exception e) {
                setFailure(Call.ErrorTag.InvalidFile);
                getPayload().setErrorCode(411001);
            }
        } finally {
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e2) {
            }
        }
        return data;
    }

    /**
     * Keystore codes passed to installCertificateWithType: 1 for the default store, 2 when
     * keystorage is wifi.
     */
    public final static int KEYSTORE_DEFAULT = 1;
    public final static int KEYSTORE_FOR_WIFI = 2;

    /**
     * Restarts the device as the same admin component without building a Call, for callers that
     * only hold a Context.
     */
    public static void reboot(Context ctx) {
        ComponentName admin = new ComponentName(ctx, MDMDeviceAdminReceiver.class);
        DeviceControlManager manager = new DeviceControlManager();
        manager.rebootDevice(admin);
    }
}
