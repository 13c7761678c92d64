/*
 * Passes the first value of a CLASS property, decoded with the encoding and charset from its
 * attributes, to the handler's endClass; a property with no value is ignored.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;

import java.io.IOException;

public class ClassPropertyParser extends AbstractPropertyParser {

    @Override
    public void parseContent(VReader reader, IVCalHandler handler) throws IOException {

        if (reader.hasPropertyValues())
            handler.endClass(reader.parsePropertyValue(encoding).toString(charset));

        return ;
    }

}
