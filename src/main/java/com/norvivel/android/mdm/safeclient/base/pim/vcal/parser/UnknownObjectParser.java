/*
 * Consumes properties until the reader ends or an END property names this parser's object,
 * compared without case. Every other property, including END lines of nested objects, is discarded
 * without reaching the handler.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;

import java.io.IOException;

/**
 * Unknown object parser, skips everything up to the matching END
 */
public class UnknownObjectParser extends AbstractPropertyParser {

	private final String objectName;

	public UnknownObjectParser(String objectName) {
		this.objectName = objectName;
	}

	@Override
	public void parseContent(VReader reader, IVCalHandler handler) throws IOException {
		while (!reader.isEnded()) {
			// parse unknown property
			String name = reader.parsePropertyName();
System.out.println("============>" + name);
			if (name.equalsIgnoreCase("END")) {
				String value = reader.parsePropertyValue().toString(charset);
System.out.println("===222=========>" + value);
				// An END for a different object, such as END:VALARM while skipping VEVENT, has
				// already had its value read, and the loop goes on.
				if (value.equalsIgnoreCase(this.objectName)) {
					break;
				}
			} else {
				// skip unknown property
				reader.skipProperty();
			}
		}
	}

}
