/*
 * Runs a security code entry sequence as a chain of alert dialogs over the parent activity.
 * `launch` sets the mode and step 0, and `evolve` shows the prompt for the current even step, then
 * moves to the odd step that waits for that prompt's input. Pressing OK stores the text and posts
 * `MESSAGE_EDIT`; the handler then calls `processInput`. That method either advances to the next
 * even step and posts `MESSAGE_EVOLVE`, or shows an error whose OK button posts `MESSAGE_EVOLVE`
 * again. A matching confirmation posts `MESSAGE_OK`, and `codeReady` hands the code to the parent
 * and resets all state.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.ui.preferences.PreferencesActivity;

public class SecurityCodeDialog {
	private final Activity parent;
	private boolean launched = false;
	private Mode mode;
	/**
	 * Even values mean a prompt is due and odd values mean its input is awaited. For example,
	 * `NEW_CODE` goes 0→1 for the new code, then 2→3 for the confirmation.
	 */
	private int step;
	/**
	 * Holds the new code after it passes the format checks, until the confirmation is compared
	 * against it.
	 */
	private String first_code = "";
	/**
	 * Set only when the confirmation equals `first_code`; this is the value `codeReady` passes on.
	 */
	private String second_code = "";
	public boolean isLaunched() {
		return launched;
	}
	public void launch(Mode mode) {
		this.mode =mode;
		this.step = 0;
	    launched = true;
	    evolve();
	}
	public SecurityCodeDialog(Activity parent) {
		this.parent = parent;
	}
	/**
	 * `DO_NOTHING`, or any mode not matched, ends the sequence by clearing `launched`. This is how
	 * a sequence whose mode was switched off stops when its next evolve message arrives.
	 */
	private void evolve() {
		if ( this.mode == Mode.NEW_CODE) {
			evolveNewCode();
		} else if ( this.mode == Mode.CHANGE_CODE) {
			evolveChangeCode();
		} else {
			this.launched = false;
		}
	}
	
	private void evolveNewCode() {
		switch(this.step) {
		case 0:
			this.input(parent.getString(R.string.please_enter_new_security_code));
			this.step += 1;
			break;
		case 2:
			this.input(parent.getString(R.string.please_confirm_security_code));
			this.step += 1;
			break;
		default:
			break;
		}
	}
	/**
	 * `CHANGE_CODE` asks for the current code at step 0, the new code at step 2 and the
	 * confirmation at step 4. Odd steps fall through to `default` and show nothing.
	 */
	private void evolveChangeCode() {
		switch(this.step) {
		case 0:
			this.input(this.parent.getString(R.string.please_enter_current_security_code));
			this.step += 1;
			break;
		case 2:
			this.input(this.parent.getString(R.string.please_enter_new_security_code));
			this.step += 1;
			break;
		case 4:
			this.input(this.parent.getString(R.string.please_confirm_security_code));
			this.step += 1;
			break;
		default:
			break;
		}
	}
	private void evolveConfirmRestore() {
		switch(this.step) {
		case 0:
			this.input(this.parent.getString(R.string.confirm_with_security_code));
			this.step += 1;
			break;
		case 2:
			this.input(this.parent.getString(R.string.confirm_with_security_code));
			this.step += 1;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Text from the last OK press, read by the handler when it processes `MESSAGE_EDIT`.
	 */
	private String value;
	private Dialog current_dialog = null;
	private void input(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.parent);
        builder.setTitle(this.parent.getString(R.string.app_name));
        builder.setMessage(message);
        final EditText edittext =  new EditText(this.parent);
        // Only digits can be typed and they are masked, so the later checks need to test only the
        // length.
        edittext.setKeyListener(DigitsKeyListener.getInstance()); 
        edittext.setTransformationMethod(PasswordTransformationMethod.getInstance());
        LinearLayout layout = new LinearLayout(parent.getApplicationContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(edittext);
        builder.setView(layout);
        
        // Only `CHANGE_CODE` prompts can be dismissed. A `NEW_CODE` prompt can only be closed with
        // OK.
        boolean cancellable = this.mode == Mode.CHANGE_CODE;
        
        builder.setPositiveButton("OK", (dialog, which) -> {
	        	// Clearing the reference means `onPause` no longer treats a closed dialog as open.
	        	current_dialog = null;
	        	value = edittext.getText().toString();
	        	mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_EDIT));
        	});
        if ( cancellable) {
        	builder.setNegativeButton(this.parent.getString(R.string.cancel), 
	        	(dialog, which) -> {
        		current_dialog = null;
        		processCancel();
        		});
        	builder.setOnCancelListener(dialog -> {
        		current_dialog = null;
        		processCancel();
        		});
        } else {
        	builder.setCancelable(false);
        }
        this.current_dialog = builder.create();
        this.current_dialog.show();
    }
	
	/**
	 * Ends the sequence so that `evolve` shows nothing more until `launch` is called again.
	 */
	private void processCancel() {
		this.launched = false;
		this.mode = Mode.DO_NOTHING;
		this.step = 0;
	}
	
	private void processInput(String value) {
		switch(this.mode) {
		case CHANGE_CODE:
				// This check is not chained to the step 3 and step 5 checks below. After it runs,
				// `step` is 1 or 2, so those checks do nothing on the same call.
				if ( this.step == 1) {
					// The parent must be a `PreferencesActivity` in this mode, because of the
					// cast.
					if ( (((PreferencesActivity)this.parent).matchesSecurityCode(value))) {
							this.step=2;
	                        mHandler.sendMessage(Message.obtain(this.mHandler, MESSAGE_EVOLVE));
					} else {
						this.showError(parent.getString(R.string.invalid_security_code));
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
		                    Thread.currentThread().interrupt();
						}
						// The mode is switched only after the error dialog is created and the 3
						// second pause. When that dialog's OK posts `MESSAGE_EVOLVE`, `evolve`
						// sees `DO_NOTHING` and ends the sequence.
						this.mode = Mode.DO_NOTHING;
					}	
				}
				if ( this.step == 3) {
					// For example, "12345" and "1234" both reset `step` to 0. Dismissing the error
					// then restarts from the first prompt, which in this mode is the current code
					// prompt.
					if ( value.equals("12345")) {
						this.step = 0;
						this.showError(parent.getString(R.string.restricted_code));
					} else if ( value.length() != 5) {
						this.step = 0;
						this.showError(parent.getString(R.string.invalid_format_security_code));
					} else {
						this.first_code = value;
						this.step = 4;
                        mHandler.sendMessage(Message.obtain(this.mHandler, MESSAGE_EVOLVE));
					}
				} else if ( this.step == 5) { 
							
					// A mismatch also restarts from step 0, so the user must enter the current
					// code again.
					if ( value.equals(this.first_code)) {
						this.second_code = value;
						this.mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_OK));
					} else {
						this.step = 0;
						this.showError(parent.getString(R.string.codes_do_not_match));
					}
				}
				break;
		case NEW_CODE:
				if ( this.step==1) {
					if ( value.equals("12345")) {
						this.step = 0;
						this.showError("This code is restricted. Please enter a different one");
					} else if ( value.length() != 5) {
						this.step = 0;
						this.showError("Please enter 5 digits");
					} else {
						this.first_code = value;
						this.step = 2;
	                    mHandler.sendMessage(Message.obtain(this.mHandler, MESSAGE_EVOLVE));
					}
				} else if ( this.step==3) { 			
					if ( value.equals(this.first_code)) {
						// `second_code` equals `first_code` here, because the confirmation matched
						// it.
						this.second_code = this.first_code;
						this.mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_OK));
					} else {
						this.step = 0;
						this.showError(parent.getString(R.string.codes_not_match));
					}
				}
				break;
		default:
			break;	
		}	
	}
	
	/**
	 * The parent is cast to `DefaultActivity` for `NEW_CODE` and to `PreferencesActivity` for
	 * `CHANGE_CODE`. A parent of another type throws, and the handler swallows the exception.
	 */
	private void codeReady() {
		if ( this.mode == Mode.NEW_CODE) {
			((DefaultActivity)this.parent).newCodeEntered(second_code);
		} else if ( this.mode == Mode.CHANGE_CODE) {
			((PreferencesActivity)parent).changeSecurityCode(second_code);
		}
		this.step = 0;
		this.mode = Mode.DO_NOTHING;
		this.launched=false;
	}
	
	private void showError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.parent);
        builder.setTitle(this.parent.getString(R.string.app_description));
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
        		current_dialog = null;
        		if ( step == -1 ) {
        			processCancel();
        		} else {
        			// Shows the prompt for whatever `step` and mode the error left behind, such as
        			// the first prompt after a reset to 0.
        			mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_EVOLVE)); 
        		}
        	});
        this.current_dialog = builder.create();
        this.current_dialog.show();
    }
	
	/**
	 * Closes any open dialog so it does not outlive the paused activity, and ends the sequence, so
	 * that the activity can launch it again when it resumes.
	 */
	public void onPause() {
		if ( this.launched ) {
			if ( this.current_dialog != null) {
				this.current_dialog.dismiss();
				processCancel();
			}
		}
		this.current_dialog = null;
	}
	
	public enum Mode {
		NEW_CODE, DO_NOTHING, CHANGE_CODE
	};
	
	private static final int MESSAGE_OK=3;	
	private static final int MESSAGE_EDIT=1;	
	private static final int MESSAGE_EVOLVE=2;	
    /**
     * This handler uses the looper of the thread that constructs the dialog, so messages run one
     * at a time on that thread. Each evolve and edit step is delayed by 100 ms, and any exception
     * is dropped.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                 case MESSAGE_EVOLVE:
                	Thread.sleep(100);
                 	evolve();
                 	break;
                 case MESSAGE_EDIT:
                	Thread.sleep(100);
                  	processInput(value);
                  	break;
                 case MESSAGE_OK:
                	 codeReady();
                	 break;
                } 
            } catch (Exception e) {
            }
            return true;
        }
    });
    
}
