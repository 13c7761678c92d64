/*
 * Adds an "appHistory" section to a report. It holds the stored LastAppHistoryId as "lastId" and,
 * under "list", up to 512 rows of app_update_history whose id is at least that value, each with
 * its row id copied into an "id" field.
 */
package com.norvivel.android.mdm.safeclient.helpers;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppHistoryHelper
{
    public static void add(JSONObject r) {
        try {
            long lastAppHistoryId = MDM.DB().getLong(Constants.Keys.LastAppHistoryId.name(), -1);
            // A missing key reads as -1, so nothing is added until an id has been stored.
            if (lastAppHistoryId < 0)  {
                return;
            }

            JSONObject appHistory = new JSONObject();
            appHistory.put("lastId", lastAppHistoryId);
            int row = 0;
            JSONArray items = new JSONArray();
            for (JSONCursor cursor : MDM.DB().findWithIdHigherOrEqual("app_update_history", (int) lastAppHistoryId)) {
                cursor.put("id", cursor._id);
                items.put(cursor);
                row++;

                // Caps the batch: for example, 600 matching rows yield only the first 512 the
                // cursor returns.
                if (row >= 512) {
                    break;
                }
            }
            appHistory.put("list", items);

            // Put last, so any earlier failure leaves r without an appHistory key.
            r.put("appHistory", appHistory);
        }
        catch (Throwable t)
        {

        }
    }
}
