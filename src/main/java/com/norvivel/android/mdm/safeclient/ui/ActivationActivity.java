/*
 * Base class for activation screens: it holds the payload passed as the "payload" extra and an
 * optional progress bar. It also replaces back-press handling with a confirmation box that deletes
 * activation.qr and then routes the user away.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.activation.ActivationPayload;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.ui.MessageConfirmationBox;
import com.norvivel.android.mdm.safeclient.filecommands.FileTools;
import com.norvivel.android.mdm.safeclient.helpers.SMSHelper;

/**
 * For activation related stuff.
 */

abstract public class ActivationActivity extends Activity {
	
	static final String TAG = Constants.TAG_PREFFIX + "AAC";

	/**
	 * Set by initialize; null until that method has run.
	 */
	ActivationPayload activationPayload;
	ProgressBar progress_bar;
    /**
     * An enrolled device goes to DefaultActivity with the task cleared above it. Otherwise
     * checkDefault true opens the home screen, and false opens EnrollmentActivity.
     */
    public void goBack(boolean checkDefault) {
        if(SMSHelper.isEnrolled()) {

            Intent goingBackIntent = new Intent(this,DefaultActivity.class);
            goingBackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(goingBackIntent);

        } else {

            if(checkDefault) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            } else {
                Log.i(TAG, "go back");
                Intent goingBackIntent = new Intent(this,EnrollmentActivity.class);
                goingBackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(goingBackIntent);
            }
        }
    }

	
    /**
     * Requires intent extras containing a Serializable "payload", or this throws; call it after
     * setContentView, since a layout without progressBar1 just leaves progress_bar null.
     */
    void initialize() {
        Intent intent = getIntent();
        activationPayload = (ActivationPayload) intent.getExtras().getSerializable("payload");
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progress_bar = progressBar;
        if(progress_bar!=null) {
	        progress_bar.setVisibility(View.GONE);
        }
        if(Release.VERBOSE) {
        	Log.d(TAG, "activation payload:"+activationPayload.getData());
        }
    }

	@Override
	public void onBackPressed() {
		tryBack(false);
	}
	
    /**
     * Navigation runs only when the user confirms; cancelling the box leaves the screen as it is.
     */
    void tryBack(final boolean checkDefault) {
        MessageConfirmationBox confirmationBox = new MessageConfirmationBox() {
            @Override
            public void onYesClicked() {
                /* delete existing QR code file, if any. */
                FileTools.safeDelete("activation.qr");
                goBack(checkDefault);
            }
        };
        confirmationBox.show(this, getString(R.string.please_confirm_cancel_activation));
    }

}
