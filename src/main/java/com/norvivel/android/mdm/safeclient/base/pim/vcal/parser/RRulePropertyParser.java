/*
 * Decodes an RRULE property value with the inherited encoding and charset and passes the rule text
 * to handler.endRrule; nothing is reported when there are no values.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;

import java.io.IOException;

/**
 * RRULE element parser
 */
public class RRulePropertyParser extends AbstractPropertyParser {

	@Override
	public void parseContent(VReader reader, IVCalHandler handler) throws IOException {
		if (reader.hasPropertyValues()) {			
			handler.endRrule(reader.parsePropertyValue(encoding).toString(charset));
		}
	}

}
