/*
 * Base for property parsers. parse first consumes the property's attributes and records any
 * CHARSET and ENCODING into fields, then calls the subclass's parseContent, which decodes values
 * with those settings. The fields are not reset between calls, so a value set on one property
 * stays on the same instance for later ones.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;

import java.io.IOException;

public abstract class AbstractPropertyParser implements IAbstractParser {

    /**
     * Defaults used when a property carries no ENCODING or CHARSET attribute; subclasses pass both
     * to the reader when decoding values.
     */
    String encoding = "NONE";
    String charset = "ASCII";

    private static final String ENCODING = "ENCODING";
    private static final String CHARSET = "CHARSET";

    @Override
    public void parse(VReader reader, IVCalHandler handler) throws IOException,
            VCalHandlerException, VCalParserException {

        parseAttributes(reader);

        parseContent(reader, handler);

        return ;
    }

    private void parseAttributes(VReader reader)	throws IOException {
        while (reader.hasPropertyAttributes())	{
            String name;
            String attribute = reader.parsePropertyAttribute();

            // An attribute without '=' is taken as a bare TYPE value; "CHARSET=UTF-8" splits into
            // the name CHARSET and the value UTF-8.
            int index = attribute.indexOf('=');

            if(index == -1)
                name = "TYPE";
            else	{
                name = attribute.substring(0, index);
                attribute = attribute.substring(index + 1);
            }

            // CHARSET matches in any letter case while ENCODING must match exactly; TYPE and every
            // other name are read and ignored.
            if(name.equalsIgnoreCase(CHARSET))	{
                setCharset(attribute);
            } else	if(name.equals(ENCODING))	{
                setEncoding(attribute);
            }

        }

        return ;
    }

    private void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    private void setCharset(String charset) {
        this.charset = charset;
    }

    protected abstract void parseContent(VReader reader, IVCalHandler handler) throws IOException, VCalHandlerException, VCalParserException;

}
