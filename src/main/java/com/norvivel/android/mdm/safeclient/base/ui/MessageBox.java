/*
 * Shows single-button AlertDialogs built from string resources: an error dialog whose message is
 * also written to MDMLogger, and a plain information dialog.
 */
package com.norvivel.android.mdm.safeclient.base.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;

public class MessageBox {

    public static void ShowError(Context context, final String pFrom, final String pMsg) {
        MessageBox.ShowError(context, pFrom, pMsg, null);
    }

    /**
     * The message is logged, prefixed by the log_error_message string, before the dialog is built.
     * With no listener, an empty lambda lets OK simply dismiss the dialog.
     */
    private static void ShowError(Context context, final String pFrom, final String pMsg, DialogInterface.OnClickListener proOnClickListener) {
        MDMLogger.writeError(pFrom, context.getString(R.string.log_error_message) + pMsg);
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.message_error))
                .setMessage(pMsg)
                .setPositiveButton(context.getString(R.string.button_ok), proOnClickListener == null ? ((dialog, which) -> {
                }) : proOnClickListener)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Nothing is logged here, and a null listener makes OK only dismiss the dialog.
     */
    public static void show(Context context, final String pMsg) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.message_info))
                .setMessage(pMsg)
                .setPositiveButton(context.getString(R.string.button_ok), null)
                .setIcon(android.R.drawable.ic_dialog_info).show();
    }
}
