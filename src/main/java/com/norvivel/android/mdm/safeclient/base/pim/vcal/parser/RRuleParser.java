/*
 * Parses a space-separated recurrence rule string and reports its parts to an IRecurrencyHandler
 * through callbacks. parse turns the tokens into a stack so that pops follow the original order.
 * It takes the first token as the frequency plus interval, then hands the rest of the stack to the
 * one helper for that frequency, which consumes it to the end. Each helper maps a token to a
 * handler call by its prefix, suffix or length: '#' tokens give a duration, and any token no other
 * case matches is treated as an end date and checked in the instance's time zone.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import com.norvivel.android.mdm.safeclient.base.pim.common.VCalUtils;

import java.util.Calendar;
import java.util.Stack;
import java.util.TimeZone;

class RRuleParser {

	/**
	 * Zone used to check end-date tokens; it is the JVM default zone captured when the instance is
	 * created, until setTimeZone replaces it.
	 */
	private TimeZone tz = TimeZone.getDefault();
	
	public void setTimeZone(TimeZone tz) {
		this.tz = tz;
	}

	/**
	 * Example: "W2 MO TH #10" pops "W2", calls setWeeklyRule(2), then addWeekDay(MONDAY),
	 * addWeekDay(THURSDAY) and setDuration(10), all between start() and end().
	 */
	public void parse(String rule, IRecurrencyHandler handler) throws Exception {
		String[] splitted = rule.split(" ");
		Stack<String> stack = new Stack<String>();
		// Pushing from last to first leaves the first token on top, so pop() yields the tokens
		// left to right.
		for (int i=splitted.length-1; i >= 0; i--) {
			stack.push(splitted[i]);
		}
		// split drops trailing empty strings, so a rule made only of spaces gives no tokens and
		// fails here, before handler.start() is called.
		if (stack.isEmpty()) {
			throw new Exception("Invaild rule [no frequency]: " + rule);
		}
		String freq = stack.pop();
		handler.start();
		try {
			// The interval is the digits after the frequency letters; for daily, the remaining
			// tokens are reported before setDailyRule, while every other branch sets the rule
			// first.
			if (freq.startsWith("D")) { /* daily */
				int interval = Integer.parseInt(freq.substring(1));
				parseDaily(stack,handler);
				handler.setDailyRule(interval);
			} else if (freq.startsWith("W")) { /* weekly */
				int interval = Integer.parseInt(freq.substring(1));
				handler.setWeeklyRule(interval);
				parseWeekly(stack,handler);
			} else if (freq.startsWith("MP")) { /* monthly by position */
				int interval = Integer.parseInt(freq.substring(2));
				handler.setMonthlyRule(interval);
				parseMonthlyByPosition(stack,handler);
			} else if (freq.startsWith("MD")) { /* monthly by day */
				int interval = Integer.parseInt(freq.substring(2));
				handler.setMonthlyRule(interval);
				parseMonthlyByDay(stack,handler);
			} else if (freq.startsWith("YM")) { /* yearly by month */
				int interval = Integer.parseInt(freq.substring(2));
				handler.setYearlyRule(interval);
				parseYearlyByMonth(stack,handler);
			} else if (freq.startsWith("YD")) { /* yearly by day */
				int interval = Integer.parseInt(freq.substring(2));
				handler.setYearlyRule(interval);
				parseYearlyByDay(stack,handler);
			} else {
				throw new Exception("Invaild rule [invalid frequency]: " + rule);
			}
		} catch(NumberFormatException ex) {
			throw new Exception("Invaild rule [invalid interval]: " + rule);
		} finally {
			handler.end();
		}
	}

	private void parseDaily(Stack<String> stack, IRecurrencyHandler handler) throws Exception{
		while (!stack.isEmpty()) {
			String item = stack.pop();
			if (item.startsWith("#")) {
				int duration = Integer.parseInt(StringUtility.replaceAll(item, "#", ""));
				handler.setDuration(duration);
			} else {
				// The parsed result is not kept; the handler receives the original token string.
				VCalUtils.parseISO8601date(item, this.tz);
				handler.setEndDate(item);
			}
		}
	}

	private void parseWeekly(Stack<String> stack, IRecurrencyHandler handler)  throws Exception{
		while (!stack.isEmpty()) {
			String item = stack.pop();
			if (item.startsWith("MO")) {
				handler.addWeekDay(Calendar.MONDAY);
			} else if (item.startsWith("TU")) {
				handler.addWeekDay(Calendar.TUESDAY);
			} else if (item.startsWith("WE")) {
				handler.addWeekDay(Calendar.WEDNESDAY);
			} else if (item.startsWith("TH")) {
				handler.addWeekDay(Calendar.THURSDAY);
			} else if (item.startsWith("FR")) {
				handler.addWeekDay(Calendar.FRIDAY);
			} else if (item.startsWith("SA")) {
				handler.addWeekDay(Calendar.SATURDAY);
			} else if (item.startsWith("SU")) {
				handler.addWeekDay(Calendar.SUNDAY);
			} else if (item.startsWith("#")) {
				int duration = Integer.parseInt(StringUtility.replaceAll(item, "#", ""));
				handler.setDuration(duration);
			} else {
				VCalUtils.parseISO8601date(item, this.tz);
				handler.setEndDate(item);
			}
		}
	}

	/**
	 * position holds the last ordinal read and applies to each weekday token that follows until
	 * the next ordinal, e.g. "1+ MO TU 2- FR" gives (1, MONDAY), (1, TUESDAY), (-2, FRIDAY). A
	 * weekday token before any ordinal fails the position != 0 test and falls through to the
	 * end-date branch.
	 */
	private void parseMonthlyByPosition(Stack<String> stack, IRecurrencyHandler handler) throws Exception {
		int position = 0;
		while (!stack.isEmpty()) {
			String item = stack.pop();
			// A trailing '+' or '-' marks an ordinal; remove strips the sign, so "2-" parses as 2
			// and is stored as -2.
			if (item.endsWith("+")) {
				String itemFlat = remove(item, '+');
				position = Integer.parseInt(itemFlat);		
			} else if (item.endsWith("-")) {
				String itemFlat = remove(item, '-');
				position = -Integer.parseInt(itemFlat);		
			} else if (item.startsWith("MO") && position != 0) {
				handler.addWeekDayOfMonth(position, Calendar.MONDAY);
			} else if (item.startsWith("TU") && position != 0) {
				handler.addWeekDayOfMonth(position, Calendar.TUESDAY);
			} else if (item.startsWith("WE") && position != 0) {
				handler.addWeekDayOfMonth(position, Calendar.WEDNESDAY);
			} else if (item.startsWith("TH") && position != 0) {
				handler.addWeekDayOfMonth(position, Calendar.THURSDAY);
			} else if (item.startsWith("FR") && position != 0) {
				handler.addWeekDayOfMonth(position, Calendar.FRIDAY);
			} else if (item.startsWith("SA") && position != 0) {
				handler.addWeekDayOfMonth(position, Calendar.SATURDAY);
			} else if (item.startsWith("SU") && position != 0) {
				handler.addWeekDayOfMonth(position, Calendar.SUNDAY);
			} else if (item.startsWith("#")) {
				int duration = Integer.parseInt(StringUtility.replaceAll(item, "#", ""));
				handler.setDuration(duration);
			} else {
				VCalUtils.parseISO8601date(item, this.tz);
				handler.setEndDate(item);
			}
		}
	}

	private void parseMonthlyByDay(Stack<String> stack, IRecurrencyHandler handler) throws Exception {
		while (!stack.isEmpty()) {
			String item = stack.pop();
			// Signed tokens such as "3-" become -3. Unsigned tokens of at most two characters are
			// plain days, and "LD" is tested before that length check so it is never parsed as a
			// number.
			if (item.endsWith("+")) {
				String itemFlat = remove(item, '+');
				int val = Integer.parseInt(itemFlat);		
				handler.addDayOfMonth(val);
			} else if (item.endsWith("-")) {
				String itemFlat = remove(item, '-');
				int val = Integer.parseInt(itemFlat);
				handler.addDayOfMonth(-val);
			} else if (item.startsWith("LD")) {
				handler.addLastDayOfMonth();	
			} else if (item.startsWith("#")) {
				String itemFlat = remove(item, '#');
				int duration = Integer.parseInt(itemFlat);
				handler.setDuration(duration);
			} else if (item.length() <= 2) {
				int val = Integer.parseInt(item);		
				handler.addDayOfMonth(val);
			} else {
				VCalUtils.parseISO8601date(item, this.tz);
				handler.setEndDate(item);
			}
		}
	}

    /**
     * Remove character pattern from the string
     * 
     * @param s      String to process
     * @param ch     Character to remove
     * @return       Modified string
     */ 
	private String remove(String s, char ch) {
    	// Copies every character except ch, so all occurrences are removed, not only the last;
    	// e.g. remove("1+", '+') gives "1".
    	StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char currentCh = s.charAt(i);
            if (currentCh != ch) {
            	b.append(currentCh);
            }
        }
        return b.toString();
     }

	private void parseYearlyByMonth(Stack<String> stack, IRecurrencyHandler handler) throws Exception {
		while (!stack.isEmpty()) {
			String item = stack.pop();
			if (item.startsWith("#")) {
				int duration = Integer.parseInt(StringUtility.replaceAll(item, "#", ""));
				handler.setDuration(duration);
			} else if (item.length() <= 2 ) {
				int month = Integer.parseInt(item);
				handler.addMonthOfYear(month);
			} else {
				VCalUtils.parseISO8601date(item, this.tz);
				handler.setEndDate(item);
			}
		}
	}

	private void parseYearlyByDay(Stack<String> stack, IRecurrencyHandler handler) throws Exception {
		while (!stack.isEmpty()) {
			String item = stack.pop();
			if (item.startsWith("#")) {
				int duration = Integer.parseInt(StringUtility.replaceAll(item, "#", ""));
				handler.setDuration(duration);
			} else if (item.length() <= 3 ) {
				int dayOfYear = Integer.parseInt(item);
				handler.addDayOfYear(dayOfYear);
			} else {
				VCalUtils.parseISO8601date(item, this.tz);
				handler.setEndDate(item);
			}
		}
	}
}
