/*
 * Small UI helpers: a dp-to-pixel conversion, and a single-field text input dialog whose two
 * buttons report back through a SingleInputDialogListener.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

public class AndroidUI
{

    public static int dpToPx(final float dp, final Resources resources)
    {
        // applyDimension multiplies by the display density and the cast truncates. For example, 20
        // dp at density 2.75 gives 55.0, which becomes 55, and 4 dp at density 1.5 gives 6.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static void showSingleInputDialog(
            final Context context,
            final String title,
            final String hintText,
            final int inputType,
            final String positiveText,
            final String negativeText,
            final SingleInputDialogListener singleTextDialogListener)
    {
        final AlertDialog.Builder alert4 = new AlertDialog.Builder(context);
        alert4.setTitle(title);

        // The margins are set as FrameLayout params on the inner frame, and the outer frame
        // applies them when it lays that frame out inside the dialog.
        final FrameLayout customFrame = new FrameLayout(context);
        final EditText customEditText = new EditText(context);
        customEditText.setSingleLine(true);
        customEditText.setInputType(inputType);
        customEditText.setHint(hintText);

        final FrameLayout frame = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpToPx(20, context.getResources()), dpToPx(10, context.getResources()),
                dpToPx(20, context.getResources()), dpToPx(4, context.getResources()));
        customFrame.setLayoutParams(params);
        customFrame.addView(customEditText);
        frame.addView(customFrame);
        alert4.setView(frame);

        // The text is read when the button is clicked, so the callback receives whatever the field
        // holds at that moment, possibly an empty string.
        alert4.setPositiveButton(positiveText, (dialog, which) -> singleTextDialogListener.positiveCallback(customEditText.getText().toString()));

        alert4.setNegativeButton(negativeText, (dialog, which) -> singleTextDialogListener.negativeCallback());

        // The keyboard request is posted so it runs after the focus change has been handled. The
        // requestFocus call before show triggers this listener.
        customEditText.setOnFocusChangeListener((v, hasFocus) -> {
            customEditText.post(() -> {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(customEditText, InputMethodManager.SHOW_IMPLICIT);
            });
        });

        final AlertDialog ad4 = alert4.create();
        customEditText.requestFocus();
        ad4.show();
    }
}
