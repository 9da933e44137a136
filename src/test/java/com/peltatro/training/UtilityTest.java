package com.peltatro.training;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The time and text rules that the lists, the card read and the registration rest on. */
public class UtilityTest {

    @Test
    public void serverTimesBecomeTwelveHourText() {
        assertEquals("8:00 AM", Utility.convertAMPM("08:00"));
        assertEquals("1:30 PM", Utility.convertAMPM("13:30:00"));
        assertEquals("12:05 AM", Utility.convertAMPM("00:05:00"));
        assertEquals("", Utility.convertAMPM(null));
        assertEquals("pagi", Utility.convertAMPM("pagi"));
    }

    @Test
    public void aTrainingLastsFromStartToEnd() {
        assertEquals("1:45", Utility.timeDifferences("08:00:00", "09:45:00"));
        assertEquals("0:30", Utility.timeDifferences("08:00", "08:30:00"));
        assertEquals("", Utility.timeDifferences("08:00:00", null));
    }

    @Test
    public void paddedCardFieldsAreCleaned() {
        assertEquals("AHMAD BIN ABDULLAH", Utility.removeWhitespace("  AHMAD  BIN\u0000\u0000ABDULLAH    "));
        assertNull(Utility.removeWhitespace(null));
        assertEquals("1985-07-21", Utility.convertMyKadDateToStringDate("19850721"));
        assertEquals("0AFF", Utility.bytesToHex(new byte[]{10, -1}));
    }
}
