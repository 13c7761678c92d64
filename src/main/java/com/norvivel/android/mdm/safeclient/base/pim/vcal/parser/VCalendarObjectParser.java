/*
 * Drives parsing at calendar level. For each property name read until the reader ends, it builds a
 * fresh property parser: BEGIN, TZ and END get their own parsers, and every other name is skipped.
 * An END property does not stop the loop; only the reader's end does. A parser or handler
 * exception is handled by discarding input up to END:VCALENDAR, while IOException passes to the
 * caller.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.pim.common.VReader;

import java.io.IOException;

/**
 * VCALENDAR object parser
 */
public class VCalendarObjectParser implements IAbstractParser {

	private static final String TAG = Constants.TAG_PREFFIX + "VCalendarObjectParser";	

	@Override
	public void parse(VReader reader, IVCalHandler handler) throws IOException {
		while (!reader.isEnded()) {
			IAbstractParser parser;
			// parse property name
			String name = reader.parsePropertyName();

			// select property parser
			if (name.equalsIgnoreCase("BEGIN")) {
				// The BEGIN parser is built with the name VCALENDAR.
				parser = new BeginPropertyParser("VCALENDAR");
			} else if (name.equalsIgnoreCase("VERSION")) {
				// skip vcalendar version
				parser = new UnknownPropertyParser();
			} else if (name.equalsIgnoreCase("METHOD")) {
				// skip vcalendar method
				parser = new UnknownPropertyParser();
			} else if (name.equalsIgnoreCase("TZ")) {
				// parse vcalendar timezone
				parser = new TzPropertyParser();
			} else if (name.equalsIgnoreCase("END")) {
				// end vcalendar parsing
				parser = new EndPropertyParser();
			} else {
				// skip unknown property
				parser = new UnknownPropertyParser();
			}
			try {
				parser.parse(reader, handler);
			} catch (VCalParserException exception) {
				skipVCalendar(reader, handler);
			} catch (VCalHandlerException exception) {
				skipVCalendar(reader, handler);
			}
		}
	}

	/**
	 * Any Throwable during the skip is only logged, so the outer loop resumes from wherever the
	 * reader stopped.
	 */
	private void skipVCalendar(VReader reader, IVCalHandler handler) {
		AppLog.e(TAG,"Unable to parse vCalendar, skipping to next");
		try {
			UnknownObjectParser unknownObjectParser = 
					new UnknownObjectParser("VCALENDAR");
			unknownObjectParser.parse(reader, handler);
		} catch (Throwable tv) {
			AppLog.e(TAG,"Unable to skip vCalendar, ignoring...");
		}
	}

}
