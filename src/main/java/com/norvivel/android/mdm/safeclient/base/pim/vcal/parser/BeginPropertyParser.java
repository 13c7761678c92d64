/*
 * Handles a BEGIN property: it reads the component name, tells the handler that component starts,
 * then parses the component's body with a parser chosen for that name. VEVENT and VTODO are
 * recognised only directly inside VCALENDAR; any other name goes to an UnknownObjectParser under
 * its own name.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;

import java.io.IOException;

public class BeginPropertyParser extends AbstractPropertyParser
{
    /**
     * Name of the enclosing component, used to accept VEVENT and VTODO only at the top level of a
     * VCALENDAR.
     */
    private final String parentElement;

    public BeginPropertyParser(String parent)
    {
        parentElement = parent;
    }

    public void parseContent(VReader vr, IVCalHandler handler)
            throws IOException, VCalHandlerException, VCalParserException
    {
        IAbstractParser parser;
        if(!vr.hasPropertyValues())
            return;

        // The component name is decoded with the property's charset, without passing its encoding.
        String element = vr.parsePropertyValue().toString(charset);
        if(element.equalsIgnoreCase("VCALENDAR"))	{
            parser = new UnknownPropertyParser();
            handler.beginVcalendar();
        } else if(element.equalsIgnoreCase("VEVENT") && parentElement.equalsIgnoreCase("VCALENDAR"))   {
            parser = new VEventObjectParser();
            handler.beginVevent();
        } else if(element.equalsIgnoreCase("VTODO") && parentElement.equalsIgnoreCase("VCALENDAR")) {
            parser = new UnknownObjectParser("VTODO");
            handler.beginTodo();
        }	else	{
            parser = new UnknownObjectParser(element);
        }
        // The chosen parser reads the component's content from the same reader and reports to the
        // same handler.
        parser.parse(vr, handler);
    }
}
