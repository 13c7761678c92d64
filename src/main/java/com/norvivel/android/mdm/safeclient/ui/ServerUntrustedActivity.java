/*
 * Screen shown while the server is flagged as untrusted. Each `onLoop` call reads the flag and
 * opens `DefaultActivity` once it is negative. Back goes to the home screen instead of the
 * previous activity. The continue button forces a connection tagged with this screen as its
 * source, and confirms this with a toast.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

public class ServerUntrustedActivity extends LoopActivity implements View.OnClickListener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.server_untrusted);
        Button OK = (Button) findViewById(R.id.b_continue);
        OK.setOnClickListener(this);
    }

    @Override
    protected void onLoop() {
        // A negative value sends the user back to the default screen. Any value zero or above
        // keeps this screen shown.
        long untrusted = MDMWrapper.getFlag(this, Constants.Flags.ServerUnstrusted.toString());
        if ( untrusted < 0 ) {
            startActivity(new Intent(this, DefaultActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        ActivityHelper.exitHome(this);
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.b_continue) {
            MainActionHelper.forceConnection(ServerUntrustedActivity.this, PeriodicScheduler.Source.OnUntrustedActivity);
            AppToast.UI_makeText(33, ServerUntrustedActivity.this,
                    getString(R.string.message_forced_connection));
        }
    }

}
