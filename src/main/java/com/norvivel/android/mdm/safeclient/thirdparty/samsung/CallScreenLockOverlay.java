/*
 * Applies one Knox lock-screen overlay or wallpaper command, chosen by the function name, while
 * the object is being constructed. Image commands first download their URLs into private files
 * through DownloadHelper and pass the absolute paths to Knox. Knox calls that return an int go
 * through mustBeZero, while calls whose result is not checked report success with
 * setSuccess(null).
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;

import com.samsung.android.knox.container.KnoxConfigurationType;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.lockscreen.LockscreenOverlay;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.DownloadHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

class CallScreenLockOverlay extends Call {

    /**
     * All of the work happens in the constructor, so creating the object performs the device
     * change, and an IOException is thrown from here.
     */
    public CallScreenLockOverlay(Payload payload, JSONObject container, String keyName, JSONObject json) throws IOException {
        super(payload, container, keyName, json);

        LockscreenOverlay lsp = KNOX3.enterprise().getLockscreenOverlay();

        if (is("setAlpha")) {
            // The JSON value is read as a double and narrowed to float for the Knox alpha setting.
            mustBeZero(lsp.setAlpha((float)this.getD("alphaLevel")));
        } else if (is("removeEmergencyPhone")) {
            lsp.removeEmergencyPhone();
            setSuccess(null);
        } else if (is("configure")) {
            // Both images are downloaded before any overlay change, so if either download throws,
            // configure is never called.
            File top = DownloadHelper.downloadToPrivateFile(this.getS("topUrl"), "lsotopurl.png");
            File bottom = DownloadHelper.downloadToPrivateFile(this.getS("bottomUrl"), "lsobottomurl.png");

            LockscreenOverlay.LSOImage topImage = new LockscreenOverlay.LSOImage(this.getI("topImageY1"), top.getAbsolutePath(), this.getI("topImageY2"));
            // Each image is built from its Y1 value, its file path and its Y2 value. Only the
            // bottom image sets a scale type, which is CENTER.
            LockscreenOverlay.LSOImage bottomImage = new LockscreenOverlay.LSOImage(this.getI("bottomImageY1"), bottom.getAbsolutePath(), this.getI("bottomImageY2"), ImageView.ScaleType.CENTER);

            mustBeZero(lsp.configure(new LockscreenOverlay.LSOImage[]{topImage, bottomImage}));
            setSuccess(null);
        } else if (is("resetAll")) {
            lsp.resetAll();
            setSuccess(null);
        } else if (is("resetOverlay")) {
            lsp.resetOverlay();
            setSuccess(null);
        } else if (is("resetWallpaper")) {
            lsp.resetWallpaper();
            setSuccess(null);
        } else if (is("setConfigurationWallpaper")) {
            File wallpaperFile = DownloadHelper.downloadToPrivateFile(this.getS("url"), "lw.png");
            // Every Knox configuration type gets the same downloaded file as its custom
            // home-screen wallpaper, and the logs before and after show each type's previous and
            // new value.
            List<KnoxConfigurationType> containers = KnoxContainerManager.getConfigurationTypes();
            for(KnoxConfigurationType configurationType: containers) {
                Log.i(TAG, "CONF " + configurationType.getName() + ":"+ configurationType.getCustomHomeScreenWallpaper());
                configurationType.setCustomHomeScreenWallpaper(wallpaperFile.getAbsolutePath());
                Log.i(TAG, "AFTER CONF " + configurationType.getName() + ":"+ configurationType.getCustomHomeScreenWallpaper());
            }
            setSuccess(null);
        } else if (is("setEmergencyPhoneInfo")) {
            // Starts from the current emergency phone info, so fields not set below keep their
            // values. It then overrides text, icon and both positions, and fixes gravity to top
            // and horizontally centred.
            LockscreenOverlay.LSOEmergencyPhoneInfo info = lsp.getEmergencyPhoneInfo();
            info.text = this.getS("text");
            info.icon = this.getS("icon");
            info.topPosition = this.getI("topPosition");
            info.bottomPosition = this.getI("bottomPosition");
            info.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            mustBeZero(lsp.setEmergencyPhoneInfo(info));
        } else if (is("setEmergencyPhone")) {
            mustBeZero(lsp.setEmergencyPhone(this.getS("emergencyPhoneNumber")));
        } else if (is("setWallpaper")) {
            // The download and the Knox call happen in one expression, and Knox receives the
            // downloaded file's absolute path.
            mustBeZero(lsp.setWallpaper(DownloadHelper.downloadToPrivateFile(this.getS("url"),
                    "lsowallpaper.png").getAbsolutePath()));
        }
    }
}
