/*
 * Parses the properties of one VEVENT, building a parser for each property name and running it
 * against the shared reader and handler. The loop stops when the reader ends or after an END
 * property has been handled. A VCalParserException makes it log, skip input up to END:VEVENT and
 * stop. VCalHandlerException and IOException pass to the caller.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;

import java.io.IOException;

/**
 * VEVENT object parser
 */
public class VEventObjectParser implements IAbstractParser {
	private static final String TAG = Constants.TAG_PREFFIX + "VEventObjectParser";	

	@Override
	public void parse(VReader reader, IVCalHandler handler) throws IOException, VCalHandlerException {
		// ended is the only way out of the loop before the reader ends; it is set by an END
		// property or by a completed skip.
		boolean ended = false;

		while (!reader.isEnded() && (!ended)){
			IAbstractParser parser;
			// parse property name
			String name = reader.parsePropertyName();

			// select property parser
			if (name.equalsIgnoreCase("LOCATION")) {
				parser = new LocationPropertyParser();
			} else if (name.equalsIgnoreCase("SUMMARY")) { 
				parser = new SummaryPropertyParser();
			} else if (name.equalsIgnoreCase("DTSTART")) {
				parser = new DtstartPropertyParser();
			} else if (name.equalsIgnoreCase("DTEND")) {
				parser = new DtendPropertyParser();
			} else if (name.equalsIgnoreCase("DALARM")) {
				parser = new DalarmPropertyParser();
			} else if (name.equalsIgnoreCase("UID")) {
				parser = new UIDPropertyParser();
			} else if (name.equalsIgnoreCase("DESCRIPTION")) {
				parser = new DescriptionPropertyParser();
			} else if (name.equalsIgnoreCase("CLASS")) {
				parser = new ClassPropertyParser();
			} else if (name.equalsIgnoreCase("AALARM")) {
				parser = new AalarmPropertyParser();
			} else if (name.equalsIgnoreCase("RRULE")) {
				parser = new RRulePropertyParser();
			} else if (name.equalsIgnoreCase("EXDATE")) {
				parser = new ExdatePropertyParser();
			} else if (name.equalsIgnoreCase("END")) {
				// end vevent parsing
				parser = new EndPropertyParser();
				// Set before END is parsed, so the loop stops after it; the END value is not
				// compared here.
				ended = true;
			} else {
				// skip unknown property
				parser = new UnknownPropertyParser();
			}
			try {
				parser.parse(reader, handler);
			} catch (VCalParserException exception) {
				AppLog.e(TAG,"Unable to parse vEvent, skipping to next");
				try {
					UnknownObjectParser unknownObjectParser =
							new UnknownObjectParser("VEVENT");
					unknownObjectParser.parse(reader, handler);
					ended = true;
				} catch (Throwable tv) {
					AppLog.e(TAG,"Unable to skip vEvent, ignoring...");
				}
			}
		}
	}
}
