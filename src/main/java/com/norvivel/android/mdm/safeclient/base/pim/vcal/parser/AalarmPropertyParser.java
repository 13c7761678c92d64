/*
 * Reads the first value of an AALARM property as a date-time in the handler's time zone and hands
 * it to the handler as the alarm time. A missing value or a date that fails to parse raises a
 * VCalParserException.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import com.norvivel.android.mdm.safeclient.base.pim.common.VCalUtils;
import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;

import java.io.IOException;
import java.util.Date;

public class AalarmPropertyParser extends AbstractPropertyParser {

    @Override
    public void parseContent(VReader reader, IVCalHandler handler) throws IOException, VCalParserException	{

        if (!reader.hasPropertyValues())
            throw new VCalParserException("AALARM", "runTime not found");

        String datetime = reader.parsePropertyValue(encoding).toString(charset);

        //Skip all other properties than RUN-TIME
        reader.skipProperty();

        try	{
            Date datefire = VCalUtils.parseISO8601date(datetime, handler.getCalendarTimeZone());
            VCalUtils.calcISO8601duration(datefire, "PT5M");
            handler.endAalarm (datefire);
        }catch(Exception ex)	{
            // Any failure inside the try is rewrapped with the cause's message, so callers only
            // see the parser exception type.
            throw new VCalParserException("AALARM", ex.getMessage());
        }
    }
}
