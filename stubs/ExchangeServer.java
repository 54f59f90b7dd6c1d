// Stand-in for an Exchange server's WebDAV interface and for the proxy on localhost:8080 that Test
// sends its requests through; neither can be had here. It holds items in memory by path, checks no
// credentials, and answers PROPPATCH, PROPFIND and SEARCH from what was stored.
// Start it with: java stubs/ExchangeServer.java
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ExchangeServer {

	static final Map<String, Map<String, String>> items = new TreeMap<>();
	/**
	 * Understands only one SELECT form, with quoted names, one folder and at most one like or =
	 * condition; any other Exchange SQL makes handle answer 400.
	 */
	static final Pattern SQL = Pattern.compile("\\s*select\\s+(\"[^\"]+\"(?:\\s*,\\s*\"[^\"]+\")*)\\s+from\\s+\"([^\"]+)\""
			+ "(?:\\s+where\\s+\"([^\"]+)\"\\s*(like|=)\\s*'([^']*)')?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/", ExchangeServer::handle);
		server.start();
		System.out.println("Exchange stand-in listening on localhost:8080");
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = folderPath(exchange.getRequestURI().getPath());
		byte[] body = exchange.getRequestBody().readAllBytes();
		StringBuilder out = new StringBuilder();
		int code = 207;
		try {
			switch (exchange.getRequestMethod()) {
			case "PROPPATCH":
				propPatch(path, parse(body, "propertyupdate"), out);
				break;
			case "PROPFIND":
				// An unknown path is reported as a collection with 207, where a WebDAV server
				// following RFC 4918 answers 404. The body's requested properties are ignored, and
				// all stored ones are returned.
				if (items.containsKey(path))
					respond(out, path, items.get(path), "");
				else
					respond(out, path, Map.of("DAV:displayname", path.substring(path.lastIndexOf('/')+1)),
							"<D:resourcetype><D:collection/></D:resourcetype>");
				break;
			case "SEARCH":
				search(parse(body, "searchrequest"), exchange, out);
				break;
			default:
				code = 405;
			}
		}
		catch (Exception e) {
			code = 400;
		}
		byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">"+out+"</D:multistatus>")
				.getBytes(StandardCharsets.UTF_8);
		if (code != 207) {
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
		exchange.sendResponseHeaders(code, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	static Element parse(byte[] body, String rootName) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		if (!"DAV:".equals(root.getNamespaceURI()) || !rootName.equals(root.getLocalName()))
			throw new IllegalArgumentException("not a DAV:"+rootName);
		return root;
	}

	static void propPatch(String path, Element update, StringBuilder out) {
		Map<String, String> item = items.computeIfAbsent(path, p -> new TreeMap<>());
		Map<String, String> named = new LinkedHashMap<>();
		for (Element action : children(update)) {
			for (Element prop : children(action)) {
				for (Element property : children(prop)) {
					String name = property.getNamespaceURI()+property.getLocalName();
					// Every named property is reported with 200 OK. There is no all-or-nothing
					// failure with 424, which RFC 4918 requires for PROPPATCH.
					if ("set".equals(action.getLocalName()))
						item.put(name, property.getTextContent());
					else if ("remove".equals(action.getLocalName()))
						item.remove(name);
					named.put(name, "");
				}
			}
		}
		respond(out, path, named, "");
	}

	static void search(Element request, HttpExchange exchange, StringBuilder out) {
		Node sql = request.getElementsByTagNameNS("DAV:", "sql").item(0);
		Matcher query = SQL.matcher(sql.getTextContent());
		if (!query.matches())
			throw new IllegalArgumentException("unreadable SQL");
		List<String> selected = new ArrayList<>();
		Matcher names = Pattern.compile("\"([^\"]+)\"").matcher(query.group(1));
		while (names.find())
			selected.add(names.group(1));
		String folder = folderPath(URI.create(query.group(2)).getPath());
		Pattern wanted = null;
		if (query.group(3) != null) {
			String quoted = Pattern.quote(query.group(5));
			wanted = Pattern.compile(query.group(4).equals("=") ? quoted : quoted.replace("%", "\\E.*\\Q"));
		}
		List<String> rows = new ArrayList<>();
		for (Map.Entry<String, Map<String, String>> item : items.entrySet()) {
			String value = wanted == null ? null : item.getValue().get(query.group(3));
			if (item.getKey().lastIndexOf('/') == folder.length() && item.getKey().startsWith(folder+"/")
					&& (wanted == null || value != null && wanted.matcher(value).matches()))
				rows.add(item.getKey());
		}
		Matcher range = Pattern.compile("rows=(\\d+)-(\\d+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
		if (range.matches()) {
			int first = Integer.parseInt(range.group(1));
			int last = Math.min(Integer.parseInt(range.group(2)), rows.size()-1);
			if (first <= last)
				exchange.getResponseHeaders().set("Content-Range", "rows "+first+"-"+last+"; total="+rows.size());
			rows = first <= last ? rows.subList(first, last+1) : new ArrayList<>();
		}
		for (String row : rows) {
			Map<String, String> props = new LinkedHashMap<>();
			for (String name : selected)
				if (items.get(row).containsKey(name))
					props.put(name, items.get(row).get(name));
			respond(out, row, props, "");
		}
	}

	static void respond(StringBuilder out, String href, Map<String, String> props, String extra) {
		out.append("<D:response><D:href>").append(escape(href)).append("</D:href><D:propstat><D:prop>");
		for (Map.Entry<String, String> prop : props.entrySet()) {
			String name = prop.getKey();
			int split = Math.max(name.lastIndexOf(':'), Math.max(name.lastIndexOf('/'), name.lastIndexOf('#')))+1;
			out.append("<p:").append(name.substring(split)).append(" xmlns:p=\"").append(escape(name.substring(0, split)))
					.append("\">").append(escape(prop.getValue())).append("</p:").append(name.substring(split)).append(">");
		}
		out.append(extra).append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
	}

	static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element)
				list.add((Element)node);
		return list;
	}

	static String folderPath(String path) {
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length()-1) : path;
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
