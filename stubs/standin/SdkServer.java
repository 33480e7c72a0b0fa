/*
 * Stand-in for the SDK's game server (the server behind every ApiUrls address). A local HTTP
 * server on 127.0.0.1, started on a free port; start() points the SDK at it through the system
 * property elmetia.server. It keeps its state in memory and answers each endpoint from what it
 * is sent. Answers are JSON objects as the SDK reads them: "code" 0 and the endpoint's fields on
 * success, "code" and "err" on failure; an unknown path answers HTTP 404 with code 404.
 *
 * An endpoint is one small handler: on("v3/user/follow/add", new Endpoint() {...}), keyed by the
 * path the SDK puts after the server's address. Every call received is kept in calls().
 * The chat socket and the chat endpoints are ChatServer's, started with it (chat()); the topics,
 * replies, polls and collections are Topics' (Topics.of(server)); the ad service's endpoints are
 * AdServer's (ads()); the analytics collectors are AnalyticsLogs (logs()) and TaggingCollector
 * (stats()), the leaderboards Leaderboards', the friends and the lists of the game's players
 * Friends'. A file the SDK sent (an avatar, a topic image) is kept with keep() and served back at
 * the address keep() gave.
 */
package standin;

import com.elmetia.core.ApiUrls;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SdkServer {
	/**
	 * Answers one API path: returns the answer's fields ("code" 0 is added), or throws Failure.
	 */
	public interface Endpoint {
		JSONObject answer(Call call) throws Exception;
	}

	/**
	 * An error answer: {"code": code, "err": err}.
	 */
	public static class Failure extends RuntimeException {
		public final int code;

		public Failure(int code, String err) {
			super(err);
			this.code = code;
		}
	}

	/**
	 * One request as it arrived: method, path, headers, parameters (query, form or multipart
	 * text parts) and files (multipart parts with a file name). An endpoint may set maxAge to
	 * let the SDK cache a GET answer that many seconds.
	 */
	public static class Call {
		public String method;
		public String path;
		public final Map<String, String> headers = new HashMap<String, String>();
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		public int maxAge;

		public String param(String name) {
			return params.get(name);
		}
	}

	/** The call that the serving thread is answering: the other stand-ins' lists see its caller. */
	static final ThreadLocal<Call> answering = new ThreadLocal<Call>();

	private final HttpServer http;
	private final ExecutorService executor;
	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	private final List<Call> calls = new ArrayList<Call>();
	private final Map<String, byte[]> kept = new HashMap<String, byte[]>();
	private ChatServer chat;
	private AdServer ads;

	/**
	 * Starts a server on a free port of 127.0.0.1 and points the SDK at it.
	 */
	public static SdkServer start() throws IOException {
		SdkServer server = new SdkServer();
		server.chat = ChatServer.attach(server);
		Accounts.attach(server);
		Topics.attach(server);
		server.ads = new AdServer(server);
		CoreEndpoints.attach(server);
		VideoServer.install(server);
		Friends.attach(server);
		server.logs = AnalyticsLogs.install(server);
		server.stats = TaggingCollector.attach(server);
		Leaderboards.attach(server);
		System.setProperty(ApiUrls.SERVER_PROPERTY, server.address());
		return server;
	}

	private SdkServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "SdkServer");
				thread.setDaemon(true);
				return thread;
			}
		});
		http.setExecutor(executor);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		http.start();
	}

	public String address() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public synchronized void on(String path, Endpoint endpoint) {
		endpoints.put(path, endpoint);
	}

	public ChatServer chat() {
		return chat;
	}

	public AdServer ads() {
		return ads;
	}

	/**
	 * Keeps a file under the path and returns the address that serves it.
	 */
	public synchronized String keep(String path, byte[] data) {
		kept.put(path, data);
		return address() + "/" + path;
	}

	public synchronized List<Call> calls() {
		return new ArrayList<Call>(calls);
	}

	/** The calls received on the path, in order. */
	public synchronized List<Call> calls(String path) {
		List<Call> found = new ArrayList<Call>();
		for (Call call : calls) {
			if (call.path.equals(path)) {
				found.add(call);
			}
		}
		return found;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		chat.shutdown();
		if (address().equals(System.getProperty(ApiUrls.SERVER_PROPERTY))) {
			System.clearProperty(ApiUrls.SERVER_PROPERTY);
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		Call call = new Call();
		answering.set(call);
		call.method = exchange.getRequestMethod();
		call.path = exchange.getRequestURI().getPath().substring(1);
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			call.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
		}
		readForm(exchange.getRequestURI().getRawQuery(), call.params);
		byte[] body = readAll(exchange.getRequestBody());
		String type = call.headers.get("content-type");
		if (type != null && type.startsWith("multipart/form-data")) {
			readMultipart(body, type.substring(type.indexOf("boundary=") + 9), call);
		} else if (body.length > 0) {
			readForm(new String(body, "UTF-8"), call.params);
		}
		Endpoint endpoint;
		byte[] file;
		synchronized (this) {
			calls.add(call);
			endpoint = endpoints.get(call.path);
			file = kept.get(call.path);
		}
		if (file != null) {
			send(exchange, 200, "image/jpeg", file);
			return;
		}
		int status = 200;
		JSONObject answer;
		try {
			if (endpoint == null) {
				status = 404;
				throw new Failure(404, "no such endpoint: " + call.path);
			}
			answer = endpoint.answer(call);
			if (answer == null) {
				answer = new JSONObject();
			}
			if (!answer.has("code")) {
				answer.put("code", 0);
			}
		} catch (Failure f) {
			answer = new JSONObject();
			try {
				answer.put("code", f.code);
				answer.put("err", f.getMessage());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			return;
		}
		if (call.maxAge > 0) {
			exchange.getResponseHeaders().add("Cache-Control", "max-age=" + call.maxAge);
		}
		send(exchange, status, "application/json; charset=UTF-8", answer.toString().getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void readForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
		if (form == null || form.length() == 0) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	/**
	 * Splits a multipart body into its parts: those with a file name go to files, the others to
	 * params.
	 */
	private static void readMultipart(byte[] body, String boundary, Call call) throws UnsupportedEncodingException {
		// ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the bytes.
		String text = new String(body, "ISO-8859-1");
		String delimiter = "--" + boundary;
		int start = text.indexOf(delimiter);
		while (start >= 0) {
			int partStart = start + delimiter.length();
			if (text.startsWith("--", partStart)) {
				break;
			}
			partStart += 2;
			int next = text.indexOf("\r\n" + delimiter, partStart);
			if (next < 0) {
				break;
			}
			int headersEnd = text.indexOf("\r\n\r\n", partStart);
			String headers = text.substring(partStart, headersEnd);
			int contentStart = headersEnd + 4;
			String name = headerValue(headers, "name");
			String fileName = headerValue(headers, "filename");
			byte[] content = new byte[next - contentStart];
			System.arraycopy(body, contentStart, content, 0, content.length);
			if (fileName != null) {
				call.files.put(name, content);
			} else {
				call.params.put(name, new String(content, "UTF-8"));
			}
			start = next + 2;
		}
	}

	private static String headerValue(String headers, String key) {
		String marker = " " + key + "=\"";
		int at = headers.indexOf(marker);
		if (at < 0) {
			marker = ";" + key + "=\"";
			at = headers.indexOf(marker);
		}
		if (at < 0) {
			return null;
		}
		int from = at + marker.length();
		return headers.substring(from, headers.indexOf('"', from));
	}

	private AnalyticsLogs logs;
	private TaggingCollector stats;

	public AnalyticsLogs logs() {
		return logs;
	}

	public TaggingCollector stats() {
		return stats;
	}
}
