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

	private void registerCms() {
	}

	// ===================== SHOP member API and PUSH app server =====================

	private void registerShop() {
	}

	private void registerPush() {
	}

	// ===================== DIRECTIONS =====================

	private void registerDirections() {
	}
}
