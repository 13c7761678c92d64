/*
 * Decodes a SUMMARY value with the inherited encoding and charset and reports it through
 * handler.endSummary; properties with no values are ignored.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;

import java.io.IOException;

/**
 * SUMMARY element parser
 */
public class SummaryPropertyParser extends AbstractPropertyParser {

	@Override
	public void parseContent(VReader reader, IVCalHandler handler) throws IOException {
		if (reader.hasPropertyValues()) {
			handler.endSummary(reader.parsePropertyValue(encoding).toString(charset));
		}
	}

}
