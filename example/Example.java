// Example caller of Test's public calls that the program itself doesn't reach: prints main1's date
// round trip, creates a meeting in user2's Calendar with PROPPATCH, then finds it with the query that
// createExchangeSQL1 builds.
import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;

public class Example {

	public static void main(String[] args) throws Exception {
		Test.main1(args);
		String host = System.getProperty("exchange.host");
		HttpURL url = new HttpURL("http://"+host+"/exchange/user2");
		WebdavResource wdr = new WebdavResource(url);
		Test.createCalendarEvent(wdr, "/exchange/user2/Calendar");
		Test.executeExchangeQuery(wdr, Test.createExchangeSQL1(host, "user2"), "/exchange/user2/Calendar", url);
		wdr.close();
	}
}
