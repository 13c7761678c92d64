/*
 * Passes a UID value, read with the no-argument parsePropertyValue and decoded with the inherited
 * charset, to handler.endUID when the property has values.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;

import java.io.IOException;

/**
 * UID element parser
 */
public class UIDPropertyParser extends AbstractPropertyParser {

	@Override
	public void parseContent(VReader reader, IVCalHandler handler) throws IOException {
		if (reader.hasPropertyValues()) {			
			handler.endUID(reader.parsePropertyValue().toString(charset));
		}
	}

}
