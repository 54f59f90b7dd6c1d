/*
 * Checks Test's conversions between local date strings and Exchange UTC strings with the default
 * zone pinned to America/New_York, so results do not depend on the machine. The machine's zone is
 * saved before each test and restored after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;

public class DateConversionTest {

	TimeZone machineZone;

	@Before
	public void newYork() {
		machineZone = TimeZone.getDefault();
		// February dates fall in EST (UTC-5) and July dates in EDT (UTC-4).
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(machineZone);
	}

	@org.junit.Test
	public void main1PrintsTheRoundTrip() throws Throwable {
		String printed = CalendarJobsTest.printed(() -> Test.main1(new String[0]));
		// Carriage returns are stripped so a Windows line separator does not fail the comparison.
		assertEquals("02/23/2006 1:30 PM = GMT - 2006-02-23T18:30:00.000Z\n"
				+ "2006-02-23T18:30:00.000Z = Local - Thu Feb 23 13:30:00 EST 2006\n", printed.replace("\r", ""));
	}

	@org.junit.Test
	public void eachDateConvertsWithItsOwnOffset() throws Exception {
		SimpleDateFormat local = new SimpleDateFormat("MM/dd/yyyy h:mm aaa");
		// 1:30 PM EDT plus 4 hours gives 17:30Z; the February case adds 5 hours and gives 18:30Z.
		assertEquals("2006-07-04T17:30:00.000Z", Test.localToExchangeDate("07/04/2006 1:30 PM"));
		assertEquals("2006-02-23T18:30:00.000Z", Test.localToExchangeDate("02/23/2006 1:30 PM"));
		assertEquals(local.parse("07/04/2006 1:30 PM"), Test.exchangeToLocalDate("2006-07-04T17:30:00.000Z"));
		assertEquals(local.parse("02/23/2006 1:30 PM"), Test.exchangeToLocalDate("2006-02-23T18:30:00.000Z"));
	}

	@org.junit.Test
	public void malformedDates() throws Exception {
		// An unparsable local string gives an empty string, and an unparsable UTC string gives
		// null, instead of an exception.
		assertEquals("", Test.localToExchangeDate("2006-07-04 13:30"));
		assertNull(Test.exchangeToLocalDate("2006-07-04 17:30:00.000Z"));
		assertEquals(new SimpleDateFormat("MM/dd/yyyy h:mm aaa").parse("07/04/2006 1:30 PM"),
				Test.exchangeToLocalDate("2006-07-04T17:30:00"));
	}
}
