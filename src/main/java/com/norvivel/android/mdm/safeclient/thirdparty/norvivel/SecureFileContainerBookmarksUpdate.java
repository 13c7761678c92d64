package com.norvivel.android.mdm.safeclient.thirdparty.norvivel;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the bookmarks of the "sfc-bookmark-update" document for the secure file container, as
 * SecureFileContainerActivation stores its activation.
 */
public class SecureFileContainerBookmarksUpdate {

    private final JSONObject params;
    private JSONObject results;

    public SecureFileContainerBookmarksUpdate(JSONObject params)
    {
        this.params = params;
        results = new JSONObject();
    }

    public final void execute()
    {
        results = new JSONObject();
        try
        {
            MDMWrapper.getInstance().getDB().upsert(Constants.STANDALONE_SFC_BOOKMARKS_UPDATE, new JSONCursor(params.toString()));

            results.put("status","success");
        }
        catch (Exception e)
        {
            MDMWrapper.traceException(e);
            try
            {
                results.put("status", "Error");
                results.put("message", e.toString());
            }
            catch (JSONException jsonError)
            {
                // Do Nothing
            }
        }
    }

    public final JSONObject getResults()
    {
        return results;
    }
}
