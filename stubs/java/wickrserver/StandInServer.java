package wickrserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the messaging service and the partner API that the app posts to: a small HTTP
 * server on 127.0.0.1 (the JDK's com.sun.net.httpserver), its state in memory while it runs.
 * Each service script ("registerUser.php", ...) is a Handler that the areas register
 * (AccountService, MessageService, ContactService, PartnerService). The app is pointed at it by
 * the setting "wickr.server" (see baseUrl()).
 */
public final class StandInServer {

	/** One service script: the posted form fields in, the reply out. */
	public interface Handler {
		Reply handle(Map<String, byte[]> form) throws Exception;
	}

	public static final class Reply {
		final int status;
		final String contentType;
		final byte[] body;

		public Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		/** The replies of the messaging service: the core's reply text, of type msg/msg. */
		public static Reply msg(String text) {
			return new Reply(200, "msg/msg", text.getBytes(StandardCharsets.UTF_8));
		}

		/** The partner API's JSON replies. */
		public static Reply html(String text) {
			return new Reply(200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static StandInServer running;

	private final HttpServer server;
	private final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
	/** Every request seen, by script name, newest last: what tests read to check what the app sent. */
	public final Map<String, java.util.List<Map<String, byte[]>>> seen = new ConcurrentHashMap<String, java.util.List<Map<String, byte[]>>>();
	public final ServerState state = new ServerState();

	private StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.createContext("/", this::serve);
		AccountService.register(this);
		MessageService.register(this);
		ContactService.register(this);
		PartnerService.register(this);
		DeviceService.register(this);
		server.start();
	}

	/**
	 * Starts the server once (port 0: the port of the setting when it names 127.0.0.1, as the build
	 * sets it before the app loads; otherwise any free port) and points the app's setting at it.
	 */
	public static synchronized StandInServer start(int port) throws IOException {
		String setting = System.getProperty("wickr.server", "");
		if (port == 0 && setting.matches("http://127\\.0\\.0\\.1:\\d+/service")) {
			port = Integer.parseInt(setting.substring("http://127.0.0.1:".length(), setting.length() - "/service".length()));
		}
		if (running == null) {
			running = new StandInServer(port);
			System.setProperty("wickr.server", running.baseUrl());
		}
		return running;
	}

	public static synchronized StandInServer get() {
		return running;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/service";
	}

	public void stop() {
		server.stop(0);
		synchronized (StandInServer.class) {
			running = null;
		}
	}

	/** Registers the handler of one script, by its file name. */
	public void on(String script, Handler handler) {
		handlers.put(script, handler);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String script = path.substring(path.lastIndexOf('/') + 1);
		Reply reply;
		try {
			Map<String, byte[]> form = parseForm(exchange);
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				form.putAll(parseUrlEncoded(query.getBytes(StandardCharsets.UTF_8)));
			}
			seen.computeIfAbsent(script, k -> new java.util.concurrent.CopyOnWriteArrayList<Map<String, byte[]>>()).add(form);
			Handler handler = handlers.get(script);
			reply = handler == null ? new Reply(404, "text/plain", ("no script " + script).getBytes(StandardCharsets.UTF_8))
					: handler.handle(form);
		} catch (Exception e) {
			reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private static Map<String, byte[]> parseForm(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			return parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		}
		return parseUrlEncoded(body);
	}

	static Map<String, byte[]> parseUrlEncoded(byte[] body) {
		Map<String, byte[]> form = new HashMap<String, byte[]>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			form.put(key, value.getBytes(StandardCharsets.UTF_8));
		}
		return form;
	}

	private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
		Map<String, byte[]> form = new HashMap<String, byte[]>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delimiter, headerEnd);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			int nameAt = headers.indexOf("name=\"");
			if (nameAt >= 0) {
				String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
				int dataEnd = next - 2; // the CRLF before the delimiter
				byte[] data = new byte[Math.max(0, dataEnd - (headerEnd + 4))];
				System.arraycopy(body, headerEnd + 4, data, 0, data.length);
				form.put(name, data);
			}
			pos = next;
		}
		return form;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Starts the server alone, on the port given (default 8089), until the process is ended. */
	public static void main(String[] args) throws Exception {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("stand-in server at " + s.baseUrl());
	}
}
