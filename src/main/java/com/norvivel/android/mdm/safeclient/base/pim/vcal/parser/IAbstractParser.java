/*
 * Common entry point for parsers: each one reads its part from the shared reader and reports what
 * it finds to the handler.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;

import java.io.IOException;

interface IAbstractParser {
    public void parse(VReader reader, IVCalHandler handler)
            throws IOException, VCalHandlerException, VCalParserException;
}
