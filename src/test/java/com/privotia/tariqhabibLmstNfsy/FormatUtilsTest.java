/*
 * Checks FormatUtils and DateParser at their boundaries, under Robolectric so formatProgress can
 * be given an application context. formatTime takes milliseconds and drops partial seconds, so 999
 * gives 0:00 and 3600000 switches to the hour form 1:00:00; formatDuration takes seconds, so 90
 * gives 1:30.
 */
package com.privotia.tariqhabibLmstNfsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * The time, progress and date rules at their edges.
 */
@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {

	@Test
	public void timesAreMSsUnderAnHourAndHMmSsFromOne() {
		assertEquals("0:00", FormatUtils.formatTime(-1));
		assertEquals("0:00", FormatUtils.formatTime(999));
		assertEquals("0:59", FormatUtils.formatTime(59999));
		assertEquals("1:00", FormatUtils.formatTime(60000));
		assertEquals("59:59", FormatUtils.formatTime(3599999));
		assertEquals("1:00:00", FormatUtils.formatTime(3600000));
		assertEquals("0:00", FormatUtils.formatDuration(-5));
		assertEquals("1:30", FormatUtils.formatDuration(90));
		assertEquals("10:01:01", FormatUtils.formatDuration(36061));
	}

	@Test
	public void progressUnitsAreWholeKibAndTheTextFillsTheFormat() {
		assertEquals(0, FormatUtils.toProgressUnits(-1));
		assertEquals(0, FormatUtils.toProgressUnits(1023));
		assertEquals(1, FormatUtils.toProgressUnits(1024));
		// Progress units are whole blocks of 1024 bytes, clamped to Integer.MAX_VALUE when the
		// count does not fit in an int.
		assertEquals(Integer.MAX_VALUE, FormatUtils.toProgressUnits(Long.MAX_VALUE));
		// 2000 bytes shows as 2.0 kB and 4096 as 4.1 kB, so the sizes are in units of 1000 bytes
		// although the progress units are 1024.
		assertEquals("2.0 kB of 4.1 kB", FormatUtils.formatProgress(RuntimeEnvironment.getApplication(), 2000, 4096, "%1$s of %2$s"));
		assertEquals("got 0 B", FormatUtils.formatProgress(RuntimeEnvironment.getApplication(), 0, "got %1$s"));
	}

	@Test
	public void datesInTheFormsFeedsUseParseAndOthersGiveNull() {
		// Date.UTC counts years from 1900 and months from 0; every string below names this same
		// instant in its own form.
		long utc = Date.UTC(103, 5, 10, 4, 0, 0);
		assertEquals(utc, DateParser.parseDate("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
		// 06:00 at +0200 is 04:00 UTC, and the two-digit year resolves to the same year as the
		// line above.
		assertEquals(utc, DateParser.parseDate("Mon, 10 Jun 03 06:00:00 +0200").getTime());
		assertEquals(utc, DateParser.parseDate("10 Jun 2003 04:00 UT").getTime());
		assertEquals(utc, DateParser.parseDate("2003-06-10T04:00:00Z").getTime());
		// Fraction digits beyond milliseconds are accepted; 05:00 at +01:00 gives the same
		// instant.
		assertEquals(utc, DateParser.parseDate("2003-06-10T05:00:00.123456+01:00").getTime());
		assertEquals(DateParser.parseDate("2003-01-01").getTime(), DateParser.parseDate("2003").getTime());
		// Each malformed or impossible date, including null, blank and out-of-range fields, gives
		// null rather than an exception.
		for (String bad : new String[] { null, "", "  ", "soon", "20030610", "2003-13-40", "31 Feb 2020" }) {
			assertNull(bad, DateParser.parseDate(bad));
		}
	}
}
