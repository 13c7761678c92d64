/*
 * Holds one app-store entry: text fields set by the XML parser or by Gson through the
 * SerializedName keys, plus flags that check() derives from the URL fields. check() has to run
 * after mdmUrl, downloadUrl and href are filled, because validity and the direct link come only
 * from it. The parcel form carries nine of the string fields, in a fixed order; downloadUrl, the
 * icon and the flags are not written.
 */
package com.norvivel.android.mdm.safeclient.appstorage.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;

import java.io.Serializable;

@SuppressWarnings("unused")
public class App implements Serializable, Parcelable {

    private static final long serialVersionUID = 3452452523523523523L;
    private final static String TAG = Constants.TAG_PREFFIX + "APP";
    /**
     * Starts false and becomes true through setValid(true) or a check() that finds an install
     * route; check() itself only ever sets it to true.
     */
    private boolean valid = false;
    private boolean hasLegacy = false;

    /**
     * Set by check() from downloadUrl or from an https .apk href.
     */
    private String directUrl;

    public App() {
    }

    public String getDirectUrl() {
        return directUrl;
    }

    public boolean isHasLegacy() {
        return hasLegacy;
    }

    @SerializedName("title") public String title;
    @SerializedName("category") public String category;
    @SerializedName("href") public String href;

    @SerializedName("headerContent") public String headerContent;
    @SerializedName("subText") public String subText;
    @SerializedName("subText2") public String subText2;
    @SerializedName("iconBitmapB64") public String iconBitmapB64;
    @SerializedName("appIsInMarket") public String appIsInMarket;
    @SerializedName("appID") public String appID;
    public String mdmUrl;
    public String downloadUrl;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A reader must take the strings back in this exact order.
        dest.writeString(title);
        dest.writeString(category);
        dest.writeString(href);
        dest.writeString(headerContent);
        dest.writeString(subText);
        dest.writeString(subText2);
        dest.writeString(appIsInMarket);
        dest.writeString(appID);
        dest.writeString(mdmUrl);

    }

    private boolean hasAPK = false;
    private boolean hasPlay = false;
    private boolean hasMDM = false;
    private boolean hasDirect = false;
    public void check() {

        hasAPK = hasPlay = hasMDM = false;

        // Must be set before the href block, which reads hasMDM to decide on legacy.
        if (!StringHelper.isEmpty(this.mdmUrl)) {
            hasMDM = true;
        }

        if (!StringHelper.isEmpty(this.downloadUrl)) {
            hasDirect = true;
            directUrl = downloadUrl;
        }

        if (!StringHelper.isEmpty(this.href)) {
            if (this.href.toLowerCase().endsWith(".apk") && this.href.toLowerCase().startsWith("https://")) {
                AppLog.i(TAG, "href:" + href);
                hasDirect = true;
                directUrl = href;
            }

            // Unlike the .apk test, this prefix test is case-sensitive.
            if (this.href.startsWith("market://")) {
                hasPlay = true;
            }

            // An appstorage.php link counts as legacy only when no mdmUrl was given.
            if (this.href.contains("appstorage.php")
                    && hasMDM == false ) {
                hasLegacy = true;
            }
        }

        if (hasAPK || hasPlay || hasMDM || hasDirect || hasLegacy) {
            this.setValid(true);
        }
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return this.valid;
    }


    public boolean isHasAPK() {
        return this.hasAPK;
    }

    public boolean isHasPlay() {
        return this.hasPlay;
    }

    public boolean isHasMDM() {
        return hasMDM;
    }

    public boolean isHasDirect() { return this.hasDirect; }
}
