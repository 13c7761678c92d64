/*
 * Holds the values MDMServerResponseParser takes from one server reply, for MDMServerConnection to
 * apply. Defaults mark what the reply did not set: -1 for numeric flags that applyChanges then
 * leaves alone, null for optional objects and lists, and intervals of 10, 20 and 5 for nc, ncr and
 * pli. The package-private fields such as web, page, port, pwd, version and fileCommands are read
 * directly by MDMServerConnection.
 */
package com.norvivel.android.mdm.safeclient.main;

import com.norvivel.android.mdm.safeclient.accespoints.AccessPoint;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class MDMServerParsedValues {

    public String authToken;

    // MARKER: ADD NEW PARAMETERS HERE
    public String status;

    /**
     * Used only for a QUEUED status: the token is polled later, and expiration_seconds is
     * multiplied by 1000 and added to the current time.
     */
    public String token;
    public Long expiration_seconds;

    public final LinkedList<JSONCursor> policies = new LinkedList<>();

    final List<JSONCursor> fileCommands = new ArrayList<>();

    private final LinkedList<AccessPoint> access_points = new LinkedList<>();

    public String ssp_enabled = "";
    public String smsfeedbackphonenr = "";
    public int disabled_flags = -1;
    public int gpsinterval = -1;
    /**
     * Only the value "1" turns blacklisted_app_policy into a list of apps to remove.
     */
    public String blacklisted_app_policy_remove;
    public JSONArray blacklisted_app_policy = null;
    public JSONArray mandatory_app_policy = null;
    public JSONCursor policy_riap = null;
    public JSONCursor policy_bluetooth = null;
    public JSONCursor memory_policy = null;

    /**
     * Read as a bit set; applyChanges looks only at the bit worth 2, for the location setting, and
     * skips it while null.
     */
    public Integer additionalInfo = null;

    public int enablemanualbackup = -1;

    public long ncd = -1;

    public String resetPasswordTokenPolicy = "";
    public String resetPasswordToken = "";
    public long inventory_timestamp = 0;
    public long knox_activation_mode = -1;
    public String caPin;
    public Integer notifyAppUpdates;
    public Integer lastAppHistoryId;
    long nc = 10;
    long ncr = 20;
    long pli = 5;
    boolean appStorageActivated = false;

    String web = "";
    String page = "";
    String port = "";
    String pwd = "";
    String version = "";

    public boolean isAppStorageActivated() {
        return appStorageActivated;
    }

    public LinkedList<AccessPoint> getAccessPoints() {
        return this.access_points;
    }

    public void addAccessPoint(AccessPoint access_point) {
        this.access_points.add(access_point);
    }

    private int imsi_check = 0;

    public void setForceEnableGPS(String string) {
    }

    public int getImsiCheck() {
        return imsi_check;
    }

    public void setImsiCheck(int imsi_check) {
        this.imsi_check = imsi_check;
    }
    private int debugMode=0;

    public int getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(int debugMode) {
        this.debugMode = debugMode;
    }
    private String ownership;
    public String getOwnership() {
        return ownership;
    }

    public void setOwnership(String persisted_ownership) {
        this.ownership = persisted_ownership;
    }

    // these are the gathered client preferred apns
    private String apns=null;

    /**
     * Null makes applyChanges delete the stored APN value instead of writing it.
     */
    public String getApns() {
        return apns;
    }

    public void setApns(String apns) {
        this.apns = apns;
    }
}
