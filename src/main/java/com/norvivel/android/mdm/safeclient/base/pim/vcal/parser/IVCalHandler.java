/*
 * Receives the parser's callbacks: begin calls mark where a component starts, end calls deliver
 * each decoded property value or close a component, and getCalendarTimeZone supplies the zone that
 * the date parsers use. countProcessed returns a count kept by the implementation.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import java.util.Date;
import java.util.TimeZone;

public interface IVCalHandler {

	public void beginVcalendar();

	public void beginVevent();

	public void beginTodo();

	public void endVcalendar();

	public void endVevent();

	public void endTodo();

	public void endLocation(String txt);

	public void endDescription(String txt);

	public void endClass(String txt);
	
	public void endTz(TimeZone tz);
	
	public void endSummary(String txt);

	public void endDtstart(Date date);

	public void endDtend(Date date);
	
	public void endUID(String txt);

    public void endDalarm(Date date);
	
	public void endAalarm(Date date);
	
	public void endRrule(String txt);
	
	public void endExdate();
	
	public int countProcessed();
	
	public TimeZone getCalendarTimeZone();

	
}
