/*
 * Runs Test's Exchange calls against a local HTTP server, started once per class as a child JVM
 * from stubs/ExchangeServer.java on localhost:8080, and checks what those calls print. Each test
 * passes its calls to printed, which swaps System.out for a buffer, restores it, echoes the text
 * and returns it for the assertions. The server keeps its items in memory for the whole class.
 * Name-ascending order makes a_ run before b_ and c_.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;

import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.function.ThrowingRunnable;
import org.junit.runners.MethodSorters;

// The jobs that talk to Exchange, run against the stand-in in stubs/; the meeting made by the first
// test is the one that main finds in the second.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CalendarJobsTest {

	static Process exchange;

	@BeforeClass
	public static void startExchangeStandIn() throws Exception {
		// Set before any test runs, so code that reads exchange.host, as Example does, is pointed
		// at the local server.
		System.setProperty("exchange.host", "localhost:8080");
		// Uses the running JVM's own java binary in source-file mode, and inheritIO sends the
		// server's output into the test log.
		exchange = new ProcessBuilder(System.getProperty("java.home")+File.separator+"bin"+File.separator+"java",
				"stubs/ExchangeServer.java").inheritIO().start();
		// Connects every 100 ms until the port answers; after 301 failed tries, about 30 seconds,
		// the last connection error is rethrown and the class fails.
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket("localhost", 8080)) {
				return;
			}
			catch (Exception e) {
				if (tries == 300)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopExchangeStandIn() throws Exception {
		// Waiting for the process to end frees port 8080 before anything else can try to bind it.
		exchange.destroy();
		exchange.waitFor();
	}

	/**
	 * Returns everything the job wrote to System.out and also echoes it, so the output still shows
	 * in the test log.
	 */
	static String printed(ThrowingRunnable job) throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush keeps the buffer complete even if the job never flushes.
		System.setOut(new PrintStream(buffer, true));
		try {
			job.run();
		}
		finally {
			// Restored in finally, so a job that throws cannot leave System.out redirected; the
			// throwable then propagates and nothing is echoed.
			System.setOut(out);
		}
		System.out.print(buffer);
		return buffer.toString();
	}

	@org.junit.Test
	public void a_createdMeetingIsFoundByExchangeSQL1() throws Throwable {
		HttpURL url = new HttpURL("http://localhost:8080/exchange/user2");
		WebdavResource wdr = new WebdavResource(url);
		String printed = printed(() -> {
			Test.createCalendarEvent(wdr, "/exchange/user2/Calendar");
			Test.executeExchangeQuery(wdr, Test.createExchangeSQL1("localhost:8080", "user2"), "/exchange/user2/Calendar", url);
		});
		wdr.close();
		// 207 is the multistatus code the server gives PROPPATCH and SEARCH.
		assertTrue(printed.contains("PatchMethod Code = 207"));
		assertTrue(printed.contains(" = user2@mail.example"));
		assertTrue(printed.contains("Response code = 207"));
	}

	@org.junit.Test
	public void b_mainPrintsTheMeeting() throws Throwable {
		String printed = printed(() -> Test.main(new String[0]));
		assertTrue(printed.contains(" = Test meeting"));
		assertTrue(printed.contains(" = 2006-02-23T18:30:00.000Z"));
		assertTrue(printed.contains("Response code = 207"));
	}

	@org.junit.Test
	public void c_emptyQueryIsRefused() throws Throwable {
		HttpURL url = new HttpURL("http://localhost:8080/exchange/user2");
		WebdavResource wdr = new WebdavResource(url);
		String printed = printed(() -> Test.executeExchangeQuery(wdr, "", "/exchange/user2/Calendar", url));
		wdr.close();
		// Expects the server to reject the empty query with 400 rather than answer with an empty
		// multistatus.
		assertTrue(printed.contains("Response code = 400"));
	}
}
