/*
 * Connects to an Exchange mailbox over WebDAV, sends an SQL search read from a resource file
 * against its Calendar folder through a proxy on localhost:8080, and prints each returned property
 * and the raw response. main builds an HttpURL carrying user info, opens a WebdavResource, then
 * calls createExchangeSQL and executeExchangeQuery before closing the resource.
 * createCalendarEvent sends a PROPPATCH whose body comes from a second resource file. The
 * remaining helpers convert between local wall-clock strings and the GMT
 * "yyyy-MM-ddTHH:mm:ss.000Z" form.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.BaseProperty;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.PropPatchMethod;
import org.apache.webdav.lib.methods.SearchMethod;

public class Test {
	
	/**
	 * Prints a sample local time, its GMT form, and the Date parsed back from that form, so the
	 * two converters can be checked against each other.
	 */
	public static void main1(String[] args) {
		String localTime = "02/23/2006 1:30 PM";
		String exchangeDate = localToExchangeDate(localTime);
		System.out.println(localTime+" = GMT - " + exchangeDate);
		System.out.println(exchangeDate+" = Local - " + exchangeToLocalDate(exchangeDate));
	}
	
	public static void main(String[] args) {

		try {
			System.out.println("Opening WebDAV connection to the Exchange Server");
			Vector			vec;
			vec = new Vector();
			// The property names collected in vec are not passed to any later call in main.
			PropertyName propName = new PropertyName("DAV:","parentname");
			vec.add(propName);

			propName = new PropertyName("DAV:","prop");
			vec.add(propName);

			String hostName = System.getProperty("exchange.host", "203.0.113.10");
			String userName = "user1";
			String userPass = "PASSWORD_PLACEHOLDER";
			String mailBoxName = "user2";
	
			HttpURL httpUrl = new HttpURL("http://"+hostName+"/exchange/"+mailBoxName);
			System.out.println("http://"+hostName+"/exchange/"+mailBoxName);
			// The name and password go into the URL's user info, which WebdavResource uses to
			// authenticate the session.
			httpUrl.setUserinfo(userName, userPass);
			System.out.println("HttpUrl = "+httpUrl.getPathQuery());
			WebdavResource wdr = new WebdavResource(httpUrl);
			wdr.setDebug(1);
			
			// createExchangeSQL ignores both arguments, so the query comes verbatim from
			// query.sql.
			String query = createExchangeSQL(hostName, userName);
			// The scope reuses mailBoxName, so the search targets the Calendar folder of the same
			// mailbox that httpUrl points at.
			executeExchangeQuery(wdr, query, "exchange/"+mailBoxName+"/Calendar", httpUrl);
			wdr.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Creates testmeeting.eml under path by sending the contents of createApt.txt as a PROPPATCH
	 * body. The client is pointed at wdr's own host, and requests go through a proxy on
	 * localhost:8080. Only the status code is printed.
	 */
	public static void createCalendarEvent(WebdavResource wdr, String path) throws Exception {
		PropPatchMethod patchMethod = new PropPatchMethod(path+"/testmeeting.eml");
		String strMtgRequest = createAptString();
		patchMethod.setRequestBody(strMtgRequest);

		HttpClient client = wdr.getSessionInstance(wdr.getHttpURL());
		HostConfiguration hostConfig = client.getHostConfiguration();
		hostConfig.setHost(wdr.getHttpURL());
		hostConfig.setProxy("localhost", 8080);
		
		int code = client.executeMethod(patchMethod);
		System.out.println("PatchMethod Code = "+code);
	}
	
	public static void executeExchangeQuery(WebdavResource wdr, String query, String scope, HttpURL url) throws Exception {
		SearchMethod searchMtd = new SearchMethod(scope, query);
		// Depth 0 is the WebDAV header for limiting a request to the scope resource itself. Range
		// rows=0-9 asks the server for at most the first ten result rows.
		searchMtd.setRequestHeader(new Header("Depth","0"));
		searchMtd.setRequestHeader(new Header("Translate","f"));
		searchMtd.setRequestHeader(new Header("Range","rows=0-9"));
		
		HttpClient client = wdr.getSessionInstance(url);
		HostConfiguration hostConfig = client.getHostConfiguration();
		// Setting the host from url points the session's HttpClient at the same server as the
		// resource before the proxy is applied.
		hostConfig.setHost(url);
		System.out.println("url = "+url.getHost());
		hostConfig.setProxy("localhost", 8080);
		
		int code = client.executeMethod(searchMtd);
		// Each response entity is one matched resource. Its properties are printed tab-indented,
		// and a dashed line separates the entities.
		Enumeration enm = searchMtd.getResponses();
		while (enm.hasMoreElements()) {
			ResponseEntity entity = (ResponseEntity)enm.nextElement();
			Enumeration enm1 = entity.getProperties();
			while (enm1.hasMoreElements()) {
				BaseProperty prop = (BaseProperty)enm1.nextElement();
				System.out.println("\t"+prop.getName()+" = "+prop.getPropertyAsString());
			}
			System.out.println("------------------------------------------------------");
		}
		System.out.println("Response code = "+code);
		// The raw body is printed as well, so the full XML can be compared with the parsed
		// properties above.
		String strResponse = searchMtd.getResponseBodyAsString();
		System.out.println(" Response from query execution ... \n"+strResponse);
	}

	/**
	 * Reads query.sql relative to the working directory one line at a time, adding back a newline
	 * after each line. Any failure, such as a missing file, returns an empty string instead of
	 * throwing.
	 */
	public static String createExchangeSQL(String hostName, String userName) {
		try {
			
			File file = new File("src/main/resources/query.sql");
			FileReader reader = new FileReader(file);
			BufferedReader bufReader = new BufferedReader(reader);
			String sql = "";
			
			String tmpStr;
			while ((tmpStr=bufReader.readLine())!=null) {
				sql += (tmpStr+"\n");
			}
			bufReader.close();
			return sql;
			
		}
		catch(Exception e) {
			return "";
		}
	}

	/**
	 * Uses the same reading pattern for createApt.txt and also returns an empty string on any
	 * failure.
	 */
	public static String createAptString() {
		try {
			
			File file = new File("src/main/resources/createApt.txt");
			FileReader reader = new FileReader(file);
			BufferedReader bufReader = new BufferedReader(reader);
			String txt = "";
			
			String tmpStr;
			while ((tmpStr=bufReader.readLine())!=null) {
				txt += (tmpStr+"\n");
			}
			bufReader.close();
			return txt;
			
		}
		catch(Exception e) {
			return "";
		}
	}
	/**
	 * Builds the search body inline: an Exchange SQL select of the "to" header from the user's
	 * Calendar folder, filtered on the "from" header and wrapped in a DAV: searchrequest element.
	 * The date converted on the next line is discarded.
	 */
	public static String createExchangeSQL1(String hostName, String userName) {
		
		StringBuffer buf = new StringBuffer();
		String localDate = "02/22/2006 12:00 PM";
		localToExchangeDate(localDate);
		
		buf.append("select \"urn:schemas:mailheader:to\" from \"http://"+hostName+"/exchange/"+userName+"/Calendar\"");
		buf.append(" where \"urn:schemas:mailheader:from\" LIKE '%asmith@mail.example%' ");

		System.out.println("Query -> "+buf.toString());
		
		String query = "<?xml version=\"1.0\"?>"+
				"<g:searchrequest xmlns:g=\"DAV:\">"+
					"<g:sql>"+
					buf.toString()+
					"</g:sql>"+
			        "</g:searchrequest>";
		return query;
	}
	
	public static String localToExchangeDate(String localDate) {
		
		// The pattern "h:m aaa" accepts 12-hour input such as "1:30 PM". The output pattern is
		// 24-hour with seconds.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy h:m aaa");
		SimpleDateFormat  exchangeDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			Date lDate = dateFormat.parse(localDate);
			
			// shift local time to GMT using the zone and DST offsets in force at the parsed date
			Calendar here = Calendar.getInstance();
			here.setTime(lDate);
			// At -5 hours with no daylight saving, "02/23/2006 1:30 PM" becomes
			// "2006-02-23T18:30:00.000Z"; at -4 hours in summer, "07/04/2006 1:30 PM" becomes
			// "2006-07-04T17:30:00.000Z".
			int gmtoffset = here.get(Calendar.DST_OFFSET) + here.get(Calendar.ZONE_OFFSET);
			Date gmtDate = new Date(lDate.getTime()-gmtoffset);
			String gmtStrDate = exchangeDateFormat.format(gmtDate);
			// For example, "2006-02-23 18:30:00" splits at index 10 into "2006-02-23" and
			// "18:30:00", which gives "2006-02-23T18:30:00.000Z".
			int spaceIndex = gmtStrDate.indexOf(' ');
			if (spaceIndex<0) {
				return "";
			}
			String datePart = gmtStrDate.substring(0, spaceIndex);
			String timePart = gmtStrDate.substring(spaceIndex+1);
			return datePart+"T"+timePart+".000Z";
			
		}
		catch(Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Reverses localToExchangeDate by dropping everything from the last dot, replacing the T with
	 * a space and parsing the result as wall time. It then adds the local offset. Returns null
	 * when there is no T or the text does not parse.
	 */
	public static Date exchangeToLocalDate(String exchangeDate) {
			
			int tIndex = exchangeDate.indexOf('T');
			int dotIndex = exchangeDate.lastIndexOf('.');
			
			// Without a dot, the time part runs to the end of the string, so "2006-02-23T18:30:00"
			// also parses.
			dotIndex = (dotIndex<0) ? exchangeDate.length() : dotIndex;
			
			if (tIndex<0)
				return null;
			
			String datePart = exchangeDate.substring(0, tIndex);
			String timePart = exchangeDate.substring(tIndex+1, dotIndex);
			
			try {
			
				String exchangeDateStr = datePart + " "+timePart;
				SimpleDateFormat  exchangeDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dtExchange = exchangeDateFormat.parse(exchangeDateStr);
				
				Calendar here = Calendar.getInstance();
				here.setTime(dtExchange);
				int gmtoffset = here.get(Calendar.DST_OFFSET) + here.get(Calendar.ZONE_OFFSET);
				// Adds back the offset in force at that date, which localToExchangeDate subtracts,
				// so a round trip returns the original instant.
				return new Date(dtExchange.getTime() + gmtoffset);
			}
			catch(Exception e) {
				return null;
			}
				
		}
	
}
