package com.norvivel.android.mdm.safeclient.base.pim.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reading rules the vCalendar property parsers rest on: line folding, quoted-printable,
 * escaped values, and the ISO 8601 dates, zones and durations of VCalUtils.
 */
@RunWith(RobolectricTestRunner.class)
public class VReaderTest {

    private static VReader reader(String text) throws Exception {
        return new VReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void foldedLinesQuotedPrintableAndEscapesAreUndone() throws Exception {
        VReader r = reader("\r\nSUMMARY:Team\r\n  meeting\n\t next\r\n"
                + "DESCRIPTION;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Gr=C3=BC=\r\nße=0D=0Aand more\r\n"
                + "LOCATION:Room 1\\; floor 2\\, east\\nwing\\\\x;second\r\n"
                + "X-IGNORED;PARAM=\"a;b:c\":unread;values\r\n"
                + "END:VEVENT\r\n\r\n");

        assertEquals("SUMMARY", r.parsePropertyName());
        assertFalse(r.hasPropertyAttributes());
        assertTrue(r.hasPropertyValues());
        assertEquals("Team meeting next", r.parsePropertyValue().toString("UTF-8"));
        assertFalse(r.hasPropertyValues());

        assertEquals("DESCRIPTION", r.parsePropertyName());
        assertTrue(r.hasPropertyAttributes());
        assertEquals("CHARSET=UTF-8", r.parsePropertyAttribute());
        assertEquals("ENCODING=QUOTED-PRINTABLE", r.parsePropertyAttribute());
        assertFalse(r.hasPropertyAttributes());
        assertTrue(r.hasPropertyValues());
        assertEquals("Grüße\r\nand more", r.parsePropertyValue("QUOTED-PRINTABLE").toString("UTF-8"));

        // escaped ';' ',' '\' and "\n" stay in the value, a plain ';' separates values
        assertEquals("LOCATION", r.parsePropertyName());
        assertEquals("Room 1; floor 2, east\nwing\\x", r.parsePropertyValue("NONE").toString("UTF-8"));
        assertTrue(r.hasPropertyValues());
        assertEquals("second", r.parsePropertyValue().toString("ASCII"));
        assertFalse(r.hasPropertyValues());

        // a quoted attribute may hold ';' and ':'; what is not read is passed over
        assertEquals("X-IGNORED", r.parsePropertyName());
        assertEquals("END", r.parsePropertyName());
        assertEquals("VEVENT", r.parsePropertyValue().toString("ASCII"));
        assertTrue(r.isEnded());
    }

    @Test
    public void iso8601DatesZonesAndDurations() throws Exception {
        TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
        assertEquals(1736154000000L, VCalUtils.parseISO8601date("20250106T090000Z", berlin).getTime());
        assertEquals(1736154000000L, VCalUtils.parseISO8601date("2025-01-06T10:00:00", berlin).getTime());
        assertEquals(1736118000000L, VCalUtils.parseISO8601date("20250106", berlin).getTime());
        for (String bad : new String[]{"", "#10", "MO", "20251306T090000", "20250106X090000"}) {
            try {
                VCalUtils.parseISO8601date(bad, berlin);
                fail(bad);
            } catch (ParseException expected) {
            }
        }

        assertEquals(-5 * 3600000, VCalUtils.parseISO8601tz("-05:00").getRawOffset());
        assertEquals(3600000 + 1800000, VCalUtils.parseISO8601tz("+0130").getRawOffset());
        assertEquals("Europe/Berlin", VCalUtils.parseISO8601tz("Europe/Berlin").getID());

        Date start = new Date(1736154000000L);
        assertEquals(1736154300000L, VCalUtils.calcISO8601duration(start, "PT5M").getTime());
        assertEquals(1736154000000L - 86400000L - 1800000L, VCalUtils.calcISO8601duration(start, "-P1DT30M").getTime());
        assertEquals(start, VCalUtils.calcISO8601duration(start, ""));
        try {
            VCalUtils.calcISO8601duration(start, "5 minutes");
            fail();
        } catch (ParseException expected) {
        }
    }
}
