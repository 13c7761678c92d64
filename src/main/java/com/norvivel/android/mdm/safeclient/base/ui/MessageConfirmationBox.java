/*
 * Shows a Yes/Cancel confirmation dialog whose Yes action is supplied by subclasses through
 * onYesClicked, while Cancel only logs a warning and closes.
 */
package com.norvivel.android.mdm.safeclient.base.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.Constants;

public abstract class MessageConfirmationBox {

    public abstract void onYesClicked();

    /**
     * Created once per instance, so every dialog shown from the same object calls that object's
     * onYesClicked.
     */
    private final DialogInterface.OnClickListener yesClickListener = (dialog, which) -> onYesClicked();

    private final DialogInterface.OnClickListener cancelClickListener = (dialog, which) -> Log.w(Constants.TAG_PREFFIX, "Cancel pressed");

    /**
     * Each call builds a new dialog, and all such dialogs share this instance's two listeners.
     */
    public void show(Context context, final String pMsg) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.message_confirmation))
                .setMessage(pMsg)
                .setPositiveButton(context.getString(R.string.button_yes), yesClickListener)
                .setNegativeButton(context.getString(R.string.button_cancel), cancelClickListener)
                .show();
    }

}
