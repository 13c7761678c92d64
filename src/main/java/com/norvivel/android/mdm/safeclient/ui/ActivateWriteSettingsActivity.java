/*
 * Activation step that requires permission to modify system settings. On each resume and each
 * button press, a missing permission opens the system settings page for this package; once the
 * permission is granted, the activity finishes and passes its activation payload to
 * ActivationLogic.evolve.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;

public class ActivateWriteSettingsActivity extends ActivationActivity implements View.OnClickListener {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_write_settings);
		final Button continueButton = (Button) findViewById(R.id.b_continue);
		continueButton.setOnClickListener(this);
        // Must follow setContentView, because initialize looks up the progress bar in the inflated
        // layout.
        initialize();
    }


    @Override
    protected void onResume() {

        super.onResume();

        try {
            // Returning from the settings page resumes this activity, so the permission is checked
            // again here.
            execute();
        } catch(Exception ex) {
            MDMLogger.writeException(this, "MDMClient", "Failed to resume main screen = ", ex);
        }
        catch(Throwable faned) {
            MDMLogger.writeWarning("MDMClient","Throwable catched at onResume:" + faned.getMessage());
        }
    }

	private void execute() {
		if(!Settings.System.canWrite(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } else {
            // finish only schedules the activity to close, so evolve still runs with the payload
            // afterwards.
            finish();
			ActivationLogic.evolve(activationPayload, this);
        }   
	}

	@Override
	public void onClick(View view) {
		execute();
	}
	
}
