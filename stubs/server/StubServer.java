/*
 * STAND-IN SERVER (not part of the app). It stands in for the servers the U1GO app talks to and
 * that can't be had here: the mall's CMS (a SOAP 1.1 service), the online shop's member API, the
 * push app server that keeps GCM registration ids, and the directions service that
 * MapRoutePlanning asks for a route. It answers from the plain data file beside it
 * (stub-data.txt) and from what is posted to it while it runs; nothing is canned.
 *
 * Run it alone:  java stubs/server/StubServer.java [port] [data file]   (default 8090)
 * The app reaches it through the setting in ServerSetting ("server" = "http://127.0.0.1:8090").
 * The tests start it in-process with StubServer.start(0, path).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

	private final HttpServer server;
	/** The data file's sections: "[name]" headers, then one record a line, fields split by '|'. */
	final Map<String, List<String[]>> data = new LinkedHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		Path file = Paths.get(args.length > 1 ? args[1] : "stubs/server/stub-data.txt");
		StubServer stub = start(port, file);
		System.out.println("stand-in servers on http://127.0.0.1:" + stub.port());
	}

	public static StubServer start(int port, Path dataFile) throws IOException {
		return new StubServer(port, dataFile);
	}

	private StubServer(int port, Path dataFile) throws IOException {
		String section = null;
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			if (line.startsWith("[") && line.endsWith("]")) {
				section = line.substring(1, line.length() - 1);
				data.put(section, new ArrayList<>());
			} else {
				data.get(section).add(line.split("\\|", -1));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		registerCms();
		registerShop();
		registerPush();
		registerDirections();
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	List<String[]> section(String name) {
		List<String[]> rows = data.get(name);
		return rows == null ? new ArrayList<>() : rows;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// ===================== CMS (SOAP 1.1) =====================

	/*
	 * CMS (Config.WebServiceURL): SOAP 1.1 POSTs to /cms_u1go/services/mobileService.
	 * Request:  <soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>
	 *             <{operation} xmlns="urn:u1go-cms"><{param}>value</{param}>...</{operation}>
	 *           </soap:Body></soap:Envelope>
	 * Reply (every operation): the same envelope holding <{operation}Response xmlns="urn:u1go-cms">
	 *           with one <row> per record, each field an element <{name}>value</{name}> named as the
	 *           app's table column; a picture comes as "<column>Url", the address of its PNG.
	 * Fault:    HTTP 500 with <soap:Fault><faultcode>soap:Client</faultcode><faultstring>why</...>.
	 * Operations (parameters) -> row fields:
	 *   getUpdateTime                     dataSet (beacon, beacon_cat, store, news, coupon, dm), updateTime
	 *   getiBeaconCatInfo                 iBeaconCatId, StoreNum ("uuid_major"), StoreName
	 *   getiBeaconInfo                    iBeaconId ("uuid_major_minor"), StoreNum, StoreName, couponId, title
	 *   getiBeaconGroupsInfo (iBeaconCatId)  as getiBeaconInfo, that category's beacons only
	 *   getAllStore                       StoreNum, StoreName, StoreFloor, StoreTelephone1, StoreTelephone2,
	 *                                     StoreAddress, StoreHours, StoreDescription, thumbnailUrl, pic1Url..pic3Url
	 *   getAllNews                        title, start_day, end_day, content, picUrl, thumbnailUrl
	 *   getAllCoupon                      couponId, title, start_day, end_day (yyyy-MM-dd), content, serialnumber,
	 *                                     StoreNum, StoreName, isHidden, picUrl, thumbnailUrl, snPicUrl
	 *   getCouponByiBeaconId (iBeaconId)  as getAllCoupon, the coupon that beacon gives
	 *   getCouponByID (couponId)          as getAllCoupon, that coupon
	 *   getAllDM                          title, start_day, end_day, thumbnailUrl, DMPicName, NumOfDM,
	 *                                     DMPicNameUrl (the zip of its pages)
	 *   uploadiBeaconLog (iBeaconId, couponId, serialnumber, StartTime, DurationTime, DeviceId)
	 *                                     saved (how many visits are kept); the visit is kept in cmsVisits
	 * The privacy page: GET /cms_u1go/agreement.do, its paragraphs from [cms_agreement].
	 * Pictures: GET /cms_u1go/upload/{name}, a solid PNG coloured by its name, for the names the data
	 * file lists; GET /cms_u1go/upload/dm/{DMPicName}.zip, pages {DMPicName}_{i}.png, i < NumOfDM.
	 * Data: [cms_update] dataSet|updateTime, [cms_beacon_cat] iBeaconCatId|StoreNum|StoreName,
	 * [cms_beacon] iBeaconId|iBeaconCatId|StoreNum|couponId, [cms_store] StoreNum|StoreName|StoreFloor|
	 * StoreTelephone1|StoreTelephone2|StoreAddress|StoreHours|StoreDescription|thumbnail|pic1|pic2|pic3,
	 * [cms_news] title|start_day|end_day|content|pic|thumbnail, [cms_coupon] couponId|title|start_day|
	 * end_day|content|serialnumber|StoreNum|isHidden|pic|thumbnail|snPic, [cms_dm] title|start_day|
	 * end_day|thumbnail|DMPicName|NumOfDM.
	 */
	static final String CMS_NS = "urn:u1go-cms";
	/** The visits posted by uploadiBeaconLog, each a map of its parameters. */
	final List<Map<String, String>> cmsVisits = new java.util.concurrent.CopyOnWriteArrayList<>();
	private final java.util.Set<String> cmsPictures = new java.util.HashSet<>();

	private void registerCms() {
		for (String[] r : section("cms_store"))
			cmsPictures.addAll(List.of(r[8], r[9], r[10], r[11]));
		for (String[] r : section("cms_news"))
			cmsPictures.addAll(List.of(r[4], r[5]));
		for (String[] r : section("cms_coupon"))
			cmsPictures.addAll(List.of(r[8], r[9], r[10]));
		for (String[] r : section("cms_dm"))
			cmsPictures.add(r[3]);
		server.createContext("/cms_u1go/services/mobileService", exchange -> {
			String op = "?";
			try {
				org.w3c.dom.Element call = cmsCall(readAll(exchange.getRequestBody()));
				op = call.getLocalName();
				Map<String, String> in = new java.util.HashMap<>();
				for (org.w3c.dom.Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof org.w3c.dom.Element)
						in.put(n.getLocalName(), n.getTextContent());
				String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/cms_u1go/upload/";
				List<Map<String, String>> rows = cmsAnswer(op, in, base);
				if (rows == null)
					throw new IllegalArgumentException("unknown operation " + op);
				StringBuilder xml = new StringBuilder("<" + op + "Response xmlns=\"" + CMS_NS + "\">");
				for (Map<String, String> row : rows) {
					xml.append("<row>");
					row.forEach((k, v) -> xml.append('<').append(k).append('>').append(xmlText(v)).append("</").append(k).append('>'));
					xml.append("</row>");
				}
				reply(exchange, 200, "text/xml; charset=utf-8", soap(xml.append("</").append(op).append("Response>").toString()));
			} catch (Exception e) {
				reply(exchange, 500, "text/xml; charset=utf-8", soap("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
						+ xmlText(op + ": " + e.getMessage()) + "</faultstring></soap:Fault>"));
			}
		});
		server.createContext("/cms_u1go/agreement.do", exchange -> {
			StringBuilder page = new StringBuilder("<html><body>");
			for (String[] r : section("cms_agreement"))
				page.append("<p>").append(xmlText(r[0])).append("</p>");
			reply(exchange, 200, "text/html; charset=utf-8", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/cms_u1go/upload/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/cms_u1go/upload/".length());
			String[] dm = null;
			for (String[] r : section("cms_dm"))
				if (name.equals("dm/" + r[4] + ".zip"))
					dm = r;
			if (dm != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
					for (int i = 0; i < Integer.parseInt(dm[5]); i++) {
						zip.putNextEntry(new java.util.zip.ZipEntry(dm[4] + "_" + i + ".png"));
						zip.write(cmsPng(dm[4] + "_" + i + ".png"));
						zip.closeEntry();
					}
				}
				reply(exchange, 200, "application/zip", bytes.toByteArray());
			} else if (cmsPictures.contains(name)) {
				reply(exchange, 200, "image/png", cmsPng(name));
			} else {
				reply(exchange, 404, "text/plain", ("no picture " + name).getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	/** The rows an operation answers, or null for an unknown operation. */
	private List<Map<String, String>> cmsAnswer(String op, Map<String, String> in, String base) {
		List<Map<String, String>> rows = new ArrayList<>();
		switch (op) {
		case "getUpdateTime":
			for (String[] r : section("cms_update"))
				rows.add(cmsRow("dataSet", r[0], "updateTime", r[1]));
			return rows;
		case "getiBeaconCatInfo":
			for (String[] r : section("cms_beacon_cat"))
				rows.add(cmsRow("iBeaconCatId", r[0], "StoreNum", r[1], "StoreName", r[2]));
			return rows;
		case "getiBeaconInfo":
		case "getiBeaconGroupsInfo":
			for (String[] r : section("cms_beacon")) {
				if (op.equals("getiBeaconGroupsInfo") && !r[1].equals(in.get("iBeaconCatId")))
					continue;
				String[] coupon = cmsFind("cms_coupon", 0, r[3]);
				rows.add(cmsRow("iBeaconId", r[0], "StoreNum", r[2], "StoreName", cmsStoreName(r[2]), "couponId", r[3],
						"title", coupon == null ? "" : coupon[1]));
			}
			return rows;
		case "getAllStore":
			for (String[] r : section("cms_store"))
				rows.add(cmsRow("StoreNum", r[0], "StoreName", r[1], "StoreFloor", r[2], "StoreTelephone1", r[3],
						"StoreTelephone2", r[4], "StoreAddress", r[5], "StoreHours", r[6], "StoreDescription", r[7],
						"thumbnailUrl", base + r[8], "pic1Url", base + r[9], "pic2Url", base + r[10], "pic3Url", base + r[11]));
			return rows;
		case "getAllNews":
			for (String[] r : section("cms_news"))
				rows.add(cmsRow("title", r[0], "start_day", r[1], "end_day", r[2], "content", r[3],
						"picUrl", base + r[4], "thumbnailUrl", base + r[5]));
			return rows;
		case "getAllCoupon":
		case "getCouponByiBeaconId":
		case "getCouponByID":
			String wanted = in.get("couponId");
			if (op.equals("getCouponByiBeaconId")) {
				String[] beacon = cmsFind("cms_beacon", 0, in.get("iBeaconId"));
				wanted = beacon == null ? null : beacon[3];
			}
			for (String[] r : section("cms_coupon"))
				if (op.equals("getAllCoupon") || r[0].equals(wanted))
					rows.add(cmsRow("couponId", r[0], "title", r[1], "start_day", r[2], "end_day", r[3], "content", r[4],
							"serialnumber", r[5], "StoreNum", r[6], "StoreName", cmsStoreName(r[6]), "isHidden", r[7],
							"picUrl", base + r[8], "thumbnailUrl", base + r[9], "snPicUrl", base + r[10]));
			return rows;
		case "getAllDM":
			for (String[] r : section("cms_dm"))
				rows.add(cmsRow("title", r[0], "start_day", r[1], "end_day", r[2], "thumbnailUrl", base + r[3],
						"DMPicName", r[4], "NumOfDM", r[5], "DMPicNameUrl", base + "dm/" + r[4] + ".zip"));
			return rows;
		case "uploadiBeaconLog":
			Map<String, String> visit = new LinkedHashMap<>();
			for (String key : List.of("iBeaconId", "couponId", "serialnumber", "StartTime", "DurationTime", "DeviceId")) {
				if (in.get(key) == null)
					throw new IllegalArgumentException("missing " + key);
				visit.put(key, in.get(key));
			}
			cmsVisits.add(visit);
			rows.add(cmsRow("saved", String.valueOf(cmsVisits.size())));
			return rows;
		default:
			return null;
		}
	}

	private static Map<String, String> cmsRow(String... pairs) {
		Map<String, String> row = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			row.put(pairs[i], pairs[i + 1]);
		return row;
	}

	private String[] cmsFind(String name, int column, String value) {
		for (String[] r : section(name))
			if (r[column].equals(value))
				return r;
		return null;
	}

	private String cmsStoreName(String storeNum) {
		String[] store = cmsFind("cms_store", 0, storeNum);
		return store == null ? "" : store[1];
	}

	/** The operation element in a SOAP request's Body. */
	private static org.w3c.dom.Element cmsCall(byte[] body) throws Exception {
		javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		org.w3c.dom.Document doc = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body));
		org.w3c.dom.Node soapBody = doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
		for (org.w3c.dom.Node n = soapBody.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof org.w3c.dom.Element)
				return (org.w3c.dom.Element) n;
		throw new IllegalArgumentException("empty Body");
	}

	private static byte[] soap(String body) {
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	private static String xmlText(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A plain placeholder picture: 160x120, one solid colour taken from its name. */
	private static byte[] cmsPng(String name) throws IOException {
		return png(160, 120, (name.hashCode() & 0x7f7f7f) + 0x404040);
	}

	// ===================== SHOP member API and PUSH app server =====================

	/*
	 * Shop member API (Config.ECAPIUrl, /api/mobile.php): form POSTs, field "act" names the call;
	 * each reply is a JSON object with "state" (1 = done; 0 = refused, with a "message"):
	 *   precheckacc  account                   state 1 when the account name is still free
	 *   register     account, email, password  state 1 when the member was created
	 *   signin       account, password         state 1 and a new "hashcode" (the member's session)
	 *   signout      account, hashcode         state 1 when that session ended
	 *   userdata     account, hashcode         "name", "email"
	 *   orderlist    account, hashcode         "points" and "orders": [{sn, time, status, exp_fee,
	 *                                          pay_fee, goods_amount, bonus_money, bonus_point}]
	 *   articles                               "articles": [{"title"}]
	 *   album                                  "images": [paths of the banner PNGs, /api/album/*.png]
	 * An unknown or expired hashcode (a newer sign-in or a sign-out ends a session) answers 請先登入.
	 * Data: [shop_member] account|password|name|email|points, [shop_order] account|sn|time|status|
	 * exp_fee|pay_fee|goods_amount|bonus_money|bonus_point, [shop_article] title, [shop_album] name|RGB.
	 */
	private final Map<String, String> shopSessions = new java.util.HashMap<>();

	private void registerShop() {
		server.createContext("/api/mobile.php", exchange -> {
			Map<String, String> form = shopForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			Map<String, Object> out = shopCall(form);
			reply(exchange, 200, "application/json; charset=utf-8", json(out).getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/api/album/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/api/album/".length()).replace(".png", "");
			for (String[] banner : section("shop_album")) {
				if (banner[0].equals(name)) {
					reply(exchange, 200, "image/png", png(640, 240, Integer.parseInt(banner[1], 16)));
					return;
				}
			}
			reply(exchange, 404, "text/plain", new byte[0]);
		});
	}

	private Map<String, Object> shopCall(Map<String, String> form) {
		Map<String, Object> out = new LinkedHashMap<>();
		String act = form.getOrDefault("act", ""), account = form.getOrDefault("account", "");
		String[] member = null;
		for (String[] row : section("shop_member"))
			if (row[0].equals(account))
				member = row;
		boolean session = member != null && form.containsKey("hashcode") && form.get("hashcode").equals(shopSessions.get(account));
		String refusal = null;
		switch (act) {
		case "precheckacc":
			refusal = account.isEmpty() ? "帳號不可空白" : member != null ? "帳號已存在" : null;
			break;
		case "register":
			if (account.isEmpty() || form.getOrDefault("password", "").isEmpty())
				refusal = "資料不完整";
			else if (member != null)
				refusal = "帳號已存在";
			else
				data.computeIfAbsent("shop_member", k -> new ArrayList<>()).add(
						new String[] { account, form.get("password"), account, form.getOrDefault("email", ""), "0" });
			break;
		case "signin":
			if (member == null)
				refusal = "帳號不存在";
			else if (!member[1].equals(form.get("password")))
				refusal = "密碼錯誤";
			else {
				String hashcode = java.util.UUID.randomUUID().toString().replace("-", "");
				shopSessions.put(account, hashcode);
				out.put("hashcode", hashcode);
			}
			break;
		case "signout":
		case "userdata":
		case "orderlist":
			if (!session)
				refusal = "請先登入";
			else if (act.equals("signout"))
				shopSessions.remove(account);
			else if (act.equals("userdata")) {
				out.put("name", member[2]);
				out.put("email", member[3]);
			} else {
				List<Object> orders = new ArrayList<>();
				String[] keys = { "sn", "time", "status", "exp_fee", "pay_fee", "goods_amount", "bonus_money", "bonus_point" };
				for (String[] row : section("shop_order")) {
					if (!row[0].equals(account))
						continue;
					Map<String, Object> order = new LinkedHashMap<>();
					for (int i = 0; i < keys.length; i++)
						order.put(keys[i], row[i + 1]);
					orders.add(order);
				}
				out.put("points", Integer.parseInt(member[4]));
				out.put("orders", orders);
			}
			break;
		case "articles":
			List<Object> articles = new ArrayList<>();
			for (String[] row : section("shop_article"))
				articles.add(Map.of("title", row[0]));
			out.put("articles", articles);
			break;
		case "album":
			List<Object> images = new ArrayList<>();
			for (String[] row : section("shop_album"))
				images.add("/api/album/" + row[0] + ".png");
			out.put("images", images);
			break;
		default:
			refusal = "未知的操作";
		}
		out.put("state", refusal == null ? 1 : 0);
		if (refusal != null)
			out.put("message", refusal);
		return out;
	}

	/** The fields of a form body or a query string. */
	static Map<String, String> shopForm(String body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	/** JSON text of maps, lists, numbers and strings. */
	static String json(Object value) {
		if (value instanceof Number)
			return value.toString();
		StringBuilder out = new StringBuilder();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				out.append(out.length() == 0 ? "{" : ",").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
			return out.length() == 0 ? "{}" : out.append('}').toString();
		}
		if (value instanceof List) {
			for (Object item : (List<?>) value)
				out.append(out.length() == 0 ? "[" : ",").append(json(item));
			return out.length() == 0 ? "[]" : out.append(']').toString();
		}
		out.append('"');
		for (char c : String.valueOf(value).toCharArray())
			out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return out.append('"').toString();
	}

	/** A placeholder picture: a PNG of one solid colour. */
	static byte[] png(int width, int height, int rgb) throws IOException {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Push app server: form POST regId and type to /PushServer/GCMReg; kept as regId -> type. */
	final Map<String, String> pushRegIds = new LinkedHashMap<>();

	private void registerPush() {
		server.createContext("/PushServer/GCMReg", exchange -> {
			Map<String, String> form = shopForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			String regId = form.getOrDefault("regId", "");
			if (regId.isEmpty()) {
				reply(exchange, 400, "text/plain; charset=utf-8", "no regId".getBytes(StandardCharsets.UTF_8));
				return;
			}
			boolean known = pushRegIds.containsKey(regId);
			pushRegIds.put(regId, form.getOrDefault("type", ""));
			reply(exchange, 200, "text/plain; charset=utf-8", ((known ? "updated " : "registered ") + regId).getBytes(StandardCharsets.UTF_8));
		});
	}

	// ===================== DIRECTIONS =====================

	/**
	 * GET /maps/api/directions/json?origin=lat,lng&destination=lat,lng answers, in the directions
	 * service's JSON form, one route of one leg between the two points asked for: a step along the
	 * origin's latitude to the destination's longitude, then a step along that longitude to the
	 * destination. Points that can't be read get status INVALID_REQUEST.
	 */
	private void registerDirections() {
		server.createContext("/maps/api/directions/json", exchange -> {
			String raw = exchange.getRequestURI().getRawQuery();
			Map<String, String> query = shopForm(raw == null ? "" : raw);
			double[] from = latLng(query.get("origin")), to = latLng(query.get("destination"));
			String body;
			if (from == null || to == null) {
				body = "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
			} else {
				double[] corner = { from[0], to[1] };
				body = "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"start_location\":" + location(from)
						+ ",\"end_location\":" + location(to) + ",\"steps\":[" + step(from, corner) + "," + step(corner, to) + "]}]}]}";
			}
			reply(exchange, 200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
		});
	}

	static double[] latLng(String text) {
		try {
			String[] parts = text.split(",");
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	static String location(double[] point) {
		return "{\"lat\":" + point[0] + ",\"lng\":" + point[1] + "}";
	}

	static String step(double[] start, double[] end) {
		return "{\"start_location\":" + location(start) + ",\"end_location\":" + location(end) + "}";
	}
}
