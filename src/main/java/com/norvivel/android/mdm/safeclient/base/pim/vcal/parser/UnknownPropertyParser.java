/*
 * Handles any property the object parsers do not recognise by skipping its content in the reader,
 * without telling the handler.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;

import java.io.IOException;

/**
 * Unknown element parser
 */
public class UnknownPropertyParser extends AbstractPropertyParser {

	@Override
	public void parseContent(VReader reader, IVCalHandler handler) throws IOException {
		reader.skipProperty();
	}

}
