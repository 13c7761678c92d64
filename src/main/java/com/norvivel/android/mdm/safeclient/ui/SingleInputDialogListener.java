/*
 * Callback pair for a one-field input dialog: the positive callback receives the text, the
 * negative callback receives nothing.
 */
package com.norvivel.android.mdm.safeclient.ui;

public interface SingleInputDialogListener {
    void positiveCallback(String input);
    void negativeCallback();
}
