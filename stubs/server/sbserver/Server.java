/*
 * sbserver: the replacement of the sandbag-training app's backend, which can't be had. It is written
 * from the app's callers (every comFunction.getDataFromServer_* call site and what it reads) and
 * answers each call with real logic over its own in-memory store (Api), seeded from seed.json beside
 * this folder; it serves the media the data names from media/ (and uploaded photos) with Range.
 *
 * Wire: HTTP on 127.0.0.1:<port>, base http://127.0.0.1:<port>/ + act (path and query as the app
 * writes them); P calls POST a JSON body. Six-argument calls send HTTP Basic loginId:password and
 * X-Role: 2 (open-id users: password "", plus X-OpenId and X-Platform); every call but login,
 * registration and send_modify_pwd_email checks that account. Success: 200 with the JSON the caller
 * reads (body-level success "1", or "2" where a caller reads it). Failure: 400/401/404 with
 * {"success":"0","Comment":message}. Dates yyyy-MM-dd, times yyyy-MM-dd HH:mm:ss, birthDate ddMMyyyy.
 *
 * Websocket: ws://127.0.0.1:<port+10>/socket/trainee-data records the sensor frames of an exercise
 * session; appBleService sends "initDataId|scoreDataId|f1;f2;..." (a frame is its bytes, comma-separated).
 * How the real service scored frames is unknown, so the score is the plainest one:
 *   score of a session = number of hit frames (a frame with any non-zero byte), capped at 100.
 * It shows in the day's exercises (score), the exercise days (avgScore), the reports and a type-1
 * notification when the connection closes.
 *
 * Run: java sbserver.Server <port>   (see README: the Maven one-liner that puts the class path together)
 */
package sbserver;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Server {
	public final int port;
	public final String baseUrl;
	/** The store: tests read api.mails and call api.accept(...). */
	public final Api api;
	private final HttpServer http;
	private final WebSocketServer ws;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Path media, photos;

	public static void main(String[] a) throws Exception {
		Server s = start(Integer.parseInt(a[0]));
		System.out.println("sbserver: " + s.baseUrl + " and ws://127.0.0.1:" + (s.port + 10) + "/socket/trainee-data");
	}

	/** Starts on port (HTTP) and port+10 (websocket); port 0 picks a free pair. */
	public static Server start(int port) throws Exception {
		for (int i = 0; port == 0; i++) {
			int p = 20000 + new Random().nextInt(40000);
			try (ServerSocket a = new ServerSocket(p, 1, InetAddress.getLoopbackAddress()); ServerSocket b = new ServerSocket(p + 10, 1, InetAddress.getLoopbackAddress())) {
				port = p;
			} catch (IOException e) {
				if (i > 50) throw e;
			}
		}
		return new Server(port, Paths.get(System.getProperty("sbserver.dir", "stubs/server")));
	}

	Server(int port, Path dir) throws Exception {
		this.port = port;
		baseUrl = "http://127.0.0.1:" + port + "/";
		media = dir.resolve("media").toAbsolutePath();
		photos = Files.createTempDirectory("sbserver");
		api = new Api(dir, photos);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				ex.close();
			}
		});
		http.setExecutor(pool);
		CountDownLatch up = new CountDownLatch(1);
		ws = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port + 10)) {
			public void onOpen(WebSocket c, ClientHandshake h) {
				if (h.getResourceDescriptor().endsWith("/trainee-data")) c.setAttachment(new HashSet<Api.Ses>());
				else c.close(1008, "No such endpoint");
			}
			public void onMessage(WebSocket c, String m) {
				if (c.getAttachment() != null) api.frames(m, c.<Set<Api.Ses>>getAttachment());
			}
			public void onClose(WebSocket c, int code, String reason, boolean remote) {
				try {
					if (c.getAttachment() != null) api.scored(c.<Set<Api.Ses>>getAttachment());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			public void onError(WebSocket c, Exception e) { e.printStackTrace(); }
			public void onStart() { up.countDown(); }
		};
		ws.setReuseAddr(true);
		ws.start();
		http.start();
		if (!up.await(10, TimeUnit.SECONDS)) throw new IOException("websocket port " + (port + 10) + " did not open");
	}

	public void stop() throws Exception {
		http.stop(0);
		ws.stop(1000);
		pool.shutdownNow();
	}

	private void handle(HttpExchange ex) throws Exception {
		URI u = ex.getRequestURI();
		String path = u.getPath().replaceAll("^/+|/+$", "");
		if (!ex.getRequestMethod().equals("POST")) {
			for (Path base : new Path[] { media, photos }) {
				Path f = base.resolve(path).normalize();
				if (!path.isEmpty() && f.startsWith(base) && Files.isRegularFile(f)) { serve(ex, f); return; }
			}
		}
		Map<String, String> q = new HashMap<>();
		for (String kv : u.getRawQuery() == null ? new String[0] : u.getRawQuery().split("&")) {
			String[] p = kv.split("=", 2);
			try {
				q.put(p[0], p.length < 2 ? "" : URLDecoder.decode(p[1], "UTF-8"));
			} catch (IllegalArgumentException e) {
				q.put(p[0], p[1]);
			}
		}
		int st = 200;
		JSONObject out;
		try {
			String b = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			out = api.call(path.split("/"), q, b.isEmpty() ? new JSONObject() : new JSONObject(b), ex.getRequestHeaders(), ex.getRequestHeaders().getFirst("Host"));
		} catch (Api.Fail e) {
			st = e.status;
			out = new JSONObject().put("success", "0").put("Comment", e.getMessage());
		} catch (Exception e) {   // a body, date or number the call can't read
			st = 400;
			out = new JSONObject().put("success", "0").put("Comment", "Bad request: " + e.getMessage());
		}
		byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(st, b.length);
		ex.getResponseBody().write(b);
	}

	/** A media file, whole (200) or one byte range (206 with Content-Range); HEAD gets the headers only. */
	private static void serve(HttpExchange ex, Path f) throws IOException {
		byte[] b = Files.readAllBytes(f);
		int from = 0, to = b.length - 1, st = 200;
		String r = ex.getRequestHeaders().getFirst("Range");
		if (r != null && r.startsWith("bytes=")) {
			String[] p = r.substring(6).split(",")[0].trim().split("-", -1);
			if (p[0].isEmpty()) from = Math.max(0, b.length - Integer.parseInt(p[1]));
			else {
				from = Integer.parseInt(p[0]);
				if (!p[1].isEmpty()) to = Math.min(to, Integer.parseInt(p[1]));
			}
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			st = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		}
		String n = f.getFileName().toString();
		ex.getResponseHeaders().set("Content-Type", n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg" : n.endsWith(".mp4") ? "video/mp4"
				: n.endsWith(".html") ? "text/html; charset=UTF-8" : n.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", "" + (to - from + 1));
			ex.sendResponseHeaders(st, -1);
			return;
		}
		ex.sendResponseHeaders(st, to - from + 1);
		ex.getResponseBody().write(b, from, to - from + 1);
	}
}
