/*
 * Blocks the user after a SIM change until the security code is entered. `onResume` loads the
 * expected code and triggers the periodic scheduler. Each button press compares the entry with
 * that code. A match clears the SIM-change wipe and opens `DefaultActivity`. A mismatch empties
 * the field and shows an error, and from the third failed attempt on it also locks the device.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

public class SimChanged extends Activity implements View.OnClickListener {

    private EditText txtPin;
    /**
     * Counts presses for the life of this activity instance and is never reset, even after a
     * correct entry.
     */
    private int count = 0;
    private TextView textViewMessage;
    private String securityCode;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sim_changed);
        Button OK = (Button) findViewById(R.id.b_message_pin);
        OK.setOnClickListener(this);
        txtPin = (EditText) findViewById(R.id.edit_pin);
        textViewMessage = (TextView)findViewById(R.id.status);
    }

    private void checkedPin() {
        count++;
        String enteredPin = txtPin.getText().toString();
        // `securityCode` is loaded in `onResume`. If it is still null, `equals` returns false and
        // the attempt counts as a failure.
        if (enteredPin.equals(securityCode)) {
            // allow to go back
            MDMWrapper.getInstance().clearSimChangeWipe();
            startActivity(new Intent(SimChanged.this, DefaultActivity.class));
        } else {
            txtPin.setText("");
            textViewMessage.setText( this.getBaseContext().getString(R.string.sim_change_detected_explanation_error));
            // With `count > 2`, the third wrong entry and every one after it call `lockDevice`.
            // The first two only show the error.
            if ( count > 2 ) {
                MDMWrapper.getInstance().lockDevice(securityCode, false);
            }
        }
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.b_message_pin) {
            checkedPin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any failure while resuming is logged and swallowed, so the screen still comes up.
        try {
            safeOnResume();
        } catch ( Throwable t) {
            Log.e("SimChanged", "Resume failed", t);
        }
    }

    private void safeOnResume() {
        securityCode = MDMWrapper.getInstance().getSecurityCode();
        PeriodicScheduler.trigger(PeriodicScheduler.Source.OnSimChanged);
    }
}
