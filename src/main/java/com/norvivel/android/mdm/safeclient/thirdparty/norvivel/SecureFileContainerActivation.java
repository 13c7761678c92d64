/*
 * Saves the activation parameters as a JSON record under "standalone_sfc_activation" in the client
 * database. The outcome goes into a result object, reset on each run and read afterwards through
 * getResults.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.norvivel;

import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureFileContainerActivation {

    private static final String TAG = "SFC-ACT";
    private final JSONObject params;
    private JSONObject results;

    public SecureFileContainerActivation(JSONObject params)
    {
        this.params = params;
        results = new JSONObject();
    }

    public final void execute()
    {
        results = new JSONObject();
        try
        {
            // The parameters are stored as their JSON text wrapped in a JSONCursor.
            MDMWrapper.getInstance().getDB().upsert("standalone_sfc_activation", new JSONCursor(params.toString()));

            results.put("status","success");
        }
        catch (Exception e)
        {
            MDMWrapper.traceException(e);
            try
            {
                // The error status is "Error" here, capitalized unlike the "error" status in
                // Kiosk, so callers must match the case.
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
