/*
 * Reads the four values of a DALARM property in order: run time, snooze time, repeat count and
 * display string. It then reports the run time, parsed in the handler's time zone, as the alarm.
 * Each missing value throws a VCalParserException that names the absent field, so all four must be
 * present.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import com.norvivel.android.mdm.safeclient.base.pim.common.VCalUtils;
import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;

import java.io.IOException;
import java.util.Date;

public class DalarmPropertyParser extends AbstractPropertyParser{

    @Override
    public void parseContent(VReader reader, IVCalHandler handler) throws IOException, VCalParserException {

        if (!reader.hasPropertyValues())
            throw new VCalParserException("DALARM", "runTime not found");

        String datetime = reader.parsePropertyValue(encoding).toString(charset);

        if (!reader.hasPropertyValues())
            throw new VCalParserException("DALARM", "snoozeTime not found");
        String snoozeTime = reader.parsePropertyValue(encoding).toString(charset);

        if (!reader.hasPropertyValues())
            throw new VCalParserException("DALARM", "repeat count not found");
        // Repeat count and display string are read only to consume them; their values are dropped.
        reader.parsePropertyValue(encoding).toString(charset);

        if (!reader.hasPropertyValues())
            throw new VCalParserException("DALARM", "displayString not found");
        reader.parsePropertyValue(encoding).toString(charset);

        try	{
            Date datefire = VCalUtils.parseISO8601date(datetime, handler.getCalendarTimeZone());
            VCalUtils.calcISO8601duration(datefire, snoozeTime);
            handler.endDalarm(datefire);
        }catch (Exception ex)	{
            // Date errors are rewrapped with the cause's message.
            throw new VCalParserException("DALARM", ex.getMessage());
        }
    }
}
