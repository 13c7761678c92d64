/*
 * Final screen after the client has been removed. Pressing continue clears the stored uninstall
 * state, drops the MDM rights and opens the system uninstall dialog for this package.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDMClient;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

public class ClientRemovedActivity extends Activity implements View.OnClickListener {

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.client_removed);
        Button button = (Button) findViewById(R.id.b_continue);
        button.setOnClickListener(this);
    }

    private void removeApp() {
        // Runs first, so the stored state is gone even if a later step fails.
        MDMWrapper.getInstance().getDB().remove(Constants.Keys.UninstallState.toString());
        try {
            // Any failure here is ignored, so the uninstall request is still sent.
            MDMClient.removeMDMRights();
        } catch (Throwable e) {
        }
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + this.getApplicationContext().getPackageName()));
        // NEW_TASK starts the system uninstaller in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.b_continue) {
            removeApp();
            return;
        }
    }
}
