package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

/**
 * Carries no message; VCalendarObjectParser catches it and skips to the calendar's END.
 */
public class VCalHandlerException extends Exception {

	private static final long serialVersionUID = 1L;

    /**
     * Create a new instance of VCalHandlerException
     */
	public VCalHandlerException() {
		super();
	}

}
