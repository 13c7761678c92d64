/*
 * Reads every value of an EXDATE property and checks that each parses as a date in the handler's
 * time zone, then calls endExdate once. The parsed dates are not passed to the handler.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import com.norvivel.android.mdm.safeclient.base.pim.common.VCalUtils;
import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;

import java.io.IOException;

public class ExdatePropertyParser extends AbstractPropertyParser {


    @Override
    public void parseContent(VReader reader, IVCalHandler handler) throws IOException, VCalParserException {
        while(reader.hasPropertyValues())	{
            //Get Date
            String exdate = reader.parsePropertyValue(encoding).toString(charset);
            try {
                VCalUtils.parseISO8601date(exdate, handler.getCalendarTimeZone());
            } catch (Exception ex) {
                // The first value that fails to parse stops the loop and throws with that value's
                // text.
                throw new VCalParserException("EXDATE failure to parse date", exdate);
            }
        }

        handler.endExdate();

    }

}
