/*
 * Decodes a TZ property value with the inherited encoding and charset, converts it with
 * VCalUtils.parseISO8601tz, and passes the result to handler.endTz; properties with no values
 * report nothing.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import com.norvivel.android.mdm.safeclient.base.pim.common.VCalUtils;
import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;

import java.io.IOException;

/**
 * TZ element parser
 */
public class TzPropertyParser extends AbstractPropertyParser {

	@Override
	public void parseContent(VReader reader, IVCalHandler handler) throws IOException {
		if (reader.hasPropertyValues()) {
			handler.endTz(VCalUtils.parseISO8601tz(reader.parsePropertyValue(encoding).toString(charset)));
		}
	}

}
