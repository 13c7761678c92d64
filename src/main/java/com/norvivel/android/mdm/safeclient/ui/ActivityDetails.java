/*
 * Shows the activity log in a list and keeps it current while the screen is open. onCreate
 * inflates the layout, attaches a ConnectionsLogAdapter to the list view and fills it once.
 * onLoop, driven by LoopActivity, repeats that fill from MDMWrapper's activity logs on each tick.
 * Back opens the preferences screen instead of closing this one.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.os.Bundle;
import android.widget.ListView;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.exceptions.ViewNotFoundException;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;
import com.norvivel.android.mdm.safeclient.base.ui.MessageBox;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import java.util.List;

public class ActivityDetails extends LoopActivity
{
    /**
     * Stays null if the list view cannot be found in onCreate; updateConnectionsLog then returns
     * without doing anything on every tick.
     */
    private ConnectionsLogAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            MDMLogger.writeInfo("MDMClient-Activity-Detail", "ui started");
            setContentView(R.layout.activity_details);

            // A failure to build the list is only printed, so the screen still starts and later
            // updates are skipped by the null-adapter guard.
            try
            {
                createConnectionsLog();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            this.updateScreen();
        }
        catch (Exception e)
        {
            // The localized prefix is joined directly to the exception message, with no separator
            // added here.
            MessageBox.ShowError(this, "MDMClient-Activity-Detail", getString(R.string.ui_default_activity_error_failed_to_start) + e.getMessage());
        }
    }

    private void createConnectionsLog() throws Exception
    {
        ListView logs = (ListView) ViewNotFoundException.findViewOrFail(this, R.id.activity_details_connections_log);
        this.adapter = new ConnectionsLogAdapter(this);
        logs.setAdapter(this.adapter);
    }

    @Override
    protected void onLoop()
    {
        updateScreen();
    }

    private void updateConnectionsLog(List<JSONCursor> behaviorLog)
    {
        if (null == this.adapter)
        {
            return;
        }

        // The items are replaced on every call, so each tick shows a full snapshot of the current
        // logs rather than appending to the previous one.
        adapter.setItems(behaviorLog);
        this.adapter.refresh();
    }

    private void updateScreen()
    {
        try
        {
            // Errors while fetching logs are swallowed so that one failed tick does not stop later
            // ticks.
            updateConnectionsLog(MDMWrapper.getInstance().getActivityLogs());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed()
    {
        // Opens preferences without calling super, so back never finishes this activity by itself.
        ActivityHelper.goToPreferences(this);
    }
}
