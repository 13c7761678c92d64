/*
 * Handles an END property by reading the component name and calling the matching end callback on
 * the handler. Names match in any case; an unknown name or a missing value does nothing.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;

import java.io.IOException;

public class EndPropertyParser extends AbstractPropertyParser {

    @Override
    public void parseContent(VReader reader, IVCalHandler handler) throws IOException {

        if (!reader.hasPropertyValues())
            return;

        String elementName = reader.parsePropertyValue().toString(charset);

        if(elementName.equalsIgnoreCase("VCALENDAR")) {
            handler.endVcalendar();
        } else if(elementName.equalsIgnoreCase("VEVENT"))	{
            // For AndroidVCalHandler, this call is what inserts the collected event.
            handler.endVevent();
        } else if (elementName.equalsIgnoreCase("VTODO")) {
            handler.endTodo();
        }
    }
}
