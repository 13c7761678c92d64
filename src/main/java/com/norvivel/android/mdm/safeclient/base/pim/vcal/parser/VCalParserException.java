package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

public class VCalParserException extends Exception {

	private static final long serialVersionUID = 1L;

    /**
     * Create a new instance of VCalParserException
     * 
     * @param elementName  Element being parsed
     * @param elementValue Value of the element being parsed
     */
	public VCalParserException(String elementName, String elementValue) {
		// For element DTSTART and value x the message is "Error parsing element [DTSTART] value
		// [x]".
		super("Error parsing element ["+elementName+"] value ["+elementValue+"]");
	}
	
}
