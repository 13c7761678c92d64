/*
 * Parses the first value of a DTEND property as a date in the handler's current time zone and
 * reports it as the event end. A property with no value is skipped.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import com.norvivel.android.mdm.safeclient.base.pim.common.VCalUtils;
import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;

import java.io.IOException;
import java.util.Date;

public class DtendPropertyParser extends AbstractPropertyParser {

    @Override
    public void parseContent(VReader reader, IVCalHandler handler) throws IOException, VCalParserException {

        if(reader.hasPropertyValues())	{

            String value = reader.parsePropertyValue(encoding).toString(charset);

            try	{
                Date dt = VCalUtils.parseISO8601date(value, handler.getCalendarTimeZone());
                handler.endDtend(dt);
            }catch (Exception ex)	{
                // The exception carries the raw text rather than the cause, so the error shows the
                // value that failed.
                throw new VCalParserException("DTEND", value);
            }
        }

        return ;
    }

}
