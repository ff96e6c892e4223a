package stubs.music;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the online music service: a JDK HttpServer on 127.0.0.1 (a free port) answering the
 * paths of the app's CachePolicies from the catalogue (Catalogue). Started by the tests and by AppStart,
 * which point the app's base-address setting (CachePolicies.setBaseUrl) at getBaseUrl().
 *
 * An area adds its paths in its own class with a static register(MusicService) called from start(),
 * using json(path, module) for JSON answers and file(path, type, module) for files.
 */
public class MusicService {

	/** A JSON answer to one request, from its decoded query. */
	public interface Module {
		String answer(Map<String, String> query) throws Exception;
	}

	/** A file's bytes for one request, or null for 404. */
	public interface FileModule {
		byte[] answer(Map<String, String> query) throws Exception;
	}

	public final Catalogue catalogue;

	private final HttpServer server;

	private MusicService() throws IOException {
		catalogue = new Catalogue();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	}

	public static MusicService start() throws IOException {
		MusicService service = new MusicService();
		SearchModules.register(service);
		BillsModules.register(service);
		RadioModules.register(service);
		DiscoveryModules.register(service);
		service.server.start();
		return service;
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void json(String path, final Module module) {
		server.createContext("/" + path, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					send(ex, 200, "application/json; charset=utf-8", module.answer(query(ex)).getBytes("UTF-8"));
				} catch (Exception e) {
					send(ex, 500, "text/plain", e.toString().getBytes("UTF-8"));
				}
			}
		});
	}

	public void file(String path, final String contentType, final FileModule module) {
		server.createContext("/" + path, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					byte[] body = module.answer(query(ex));
					if (body == null) {
						send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
					} else {
						send(ex, 200, contentType, body);
					}
				} catch (Exception e) {
					send(ex, 500, "text/plain", e.toString().getBytes("UTF-8"));
				}
			}
		});
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static int intParam(Map<String, String> q, String key, int def) {
		try {
			return Integer.parseInt(q.get(key));
		} catch (Exception e) {
			return def;
		}
	}
}
