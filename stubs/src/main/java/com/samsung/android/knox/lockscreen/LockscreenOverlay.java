// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.lockscreen.LockscreenOverlay on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.lockscreen;

import android.widget.ImageView;

/** Every configuring call answers 0 (success) and keeps the value. */
public class LockscreenOverlay {

    private LSOImage[] images;
    private float alpha = 1f;
    private String emergencyPhone;
    private LSOEmergencyPhoneInfo emergencyPhoneInfo;
    private String wallpaper;
    private String lockScreenString;

    public static class LSOEmergencyPhoneInfo {
        public String text;
        public String icon;
        public int gravity;
        public int topPosition;
        public int bottomPosition;
    }

    public static class LSOImage {
        private final int type;
        private final String path;
        private final int position;
        private final ImageView.ScaleType scaleType;

        public LSOImage(int type, String path, int position) {
            this(type, path, position, ImageView.ScaleType.FIT_CENTER);
        }

        public LSOImage(int type, String path, int position, ImageView.ScaleType scaleType) {
            this.type = type;
            this.path = path;
            this.position = position;
            this.scaleType = scaleType;
        }
    }

    public boolean changeLockScreenString(String text) {
        lockScreenString = text;
        return true;
    }

    public int configure(LSOImage[] images) {
        this.images = images;
        return 0;
    }

    public LSOEmergencyPhoneInfo getEmergencyPhoneInfo() {
        if (emergencyPhoneInfo == null) {
            emergencyPhoneInfo = new LSOEmergencyPhoneInfo();
            emergencyPhoneInfo.text = emergencyPhone;
        }
        return emergencyPhoneInfo;
    }

    public int setEmergencyPhoneInfo(LSOEmergencyPhoneInfo info) {
        emergencyPhoneInfo = info;
        return 0;
    }

    public int setEmergencyPhone(String phone) {
        emergencyPhone = phone;
        return 0;
    }

    public void removeEmergencyPhone() {
        emergencyPhone = null;
        emergencyPhoneInfo = null;
    }

    public int setAlpha(float alpha) {
        this.alpha = alpha;
        return 0;
    }

    public int setWallpaper(String path) {
        wallpaper = path;
        return 0;
    }

    public void resetWallpaper() {
        wallpaper = null;
    }

    public void resetOverlay() {
        images = null;
        alpha = 1f;
    }

    public void resetAll() {
        resetOverlay();
        resetWallpaper();
        removeEmergencyPhone();
    }
}
