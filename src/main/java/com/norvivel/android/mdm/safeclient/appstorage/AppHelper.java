package com.norvivel.android.mdm.safeclient.appstorage;

/**
 * Helpers for the catalogue entries.
 */
public class AppHelper {

    /** Web addresses of the store, answered by the Play Store app as market:// links. */
    private static final String[] STORE_WEB_PREFIXES = {
            "https://play.google.com/store/apps/",
            "http://play.google.com/store/apps/",
            "https://market.android.com/",
            "http://market.android.com/"
    };

    /**
     * A store web address ("https://play.google.com/store/apps/details?id=x") becomes the
     * market:// link App.check recognises ("market://details?id=x"); any other URL is only
     * trimmed.
     */
    public static String fixMarketUrl(String url) {
        if (url == null) {
            return null;
        }
        String fixed = url.trim();
        for (String prefix : STORE_WEB_PREFIXES) {
            if (fixed.toLowerCase().startsWith(prefix)) {
                return "market://" + fixed.substring(prefix.length());
            }
        }
        return fixed;
    }
}
