/*
 * Passes the first value of a DESCRIPTION property, decoded with its encoding and charset, to the
 * handler; a property with no value is ignored.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;

import java.io.IOException;

public class DescriptionPropertyParser extends AbstractPropertyParser {

    @Override
    public void parseContent(VReader reader, IVCalHandler handler) throws IOException {

        if(reader.hasPropertyValues())
            handler.endDescription(reader.parsePropertyValue(encoding).toString(charset));

        return ;
    }

}
