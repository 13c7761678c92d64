package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norvivel.android.mdm.safeclient.base.calendar.AndroidRRule;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * vCalendar 1.0 recurrence rules as RRuleParser reads them into AndroidRRule, the RRULE the
 * calendar provider keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class RRuleTest {

    private static String convert(String rule) throws Exception {
        AndroidRRule arule = new AndroidRRule();
        RRuleParser parser = new RRuleParser();
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        parser.parse(rule, arule);
        return arule.toString();
    }

    @Test
    public void everyRuleFormGivesItsRRule() throws Exception {
        assertEquals("FREQ=DAILY;INTERVAL=2;COUNT=5", convert("D2 #5"));
        assertEquals("FREQ=WEEKLY;BYDAY=MO,TH", convert("W1 MO TH #0"));
        assertEquals("FREQ=MONTHLY;BYDAY=2MO,2WE,-1FR;COUNT=3", convert("MP1 2+ MO WE 1- FR #3"));
        assertEquals("FREQ=MONTHLY;BYMONTHDAY=10,-3,-1;UNTIL=19991231T000000Z", convert("MD1 10+ 3- LD 19991231T000000Z"));
        assertEquals("FREQ=MONTHLY;INTERVAL=3;BYMONTHDAY=15", convert("MD3 15"));
        assertEquals("FREQ=YEARLY;BYMONTH=1,6;COUNT=4", convert("YM1 1 6 #4"));
        assertEquals("FREQ=YEARLY;INTERVAL=2;BYYEARDAY=100", convert("YD2 100"));
    }

    @Test
    public void invalidRulesAreRefused() {
        for (String rule : new String[]{"", "X1 #2", "W MO", "W1 MO sometime", "D1 #x"}) {
            try {
                convert(rule);
                fail(rule);
            } catch (Exception expected) {
            }
        }
    }
}
