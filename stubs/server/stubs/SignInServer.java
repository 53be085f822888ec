package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * A stand-in for the subscription sign-in service, not a rebuild of one: a small HTTP server on
 * 127.0.0.1 (ephemeral port) that answers sign_in, renew_token, verify_subscription and
 * edition_credentials in plain XML, from the subscribers in stubs/signin/subscribers.properties
 * and the tokens it has issued. Fields come from the query (GET) or the form body (POST).
 */
public class SignInServer implements HttpHandler {

	/** A token it issued: whose it is, and whether renew_token issued it. */
	private record Token(String user, boolean renewed) {
	}

	private final HttpServer server;
	private final Properties subscribers = new Properties();
	private final Map<String, Token> tokens = new HashMap<String, Token>();
	private final Map<String, Integer> requests = new HashMap<String, Integer>();

	private SignInServer() throws IOException {
		InputStream in = new FileInputStream("stubs/signin/subscribers.properties");
		subscribers.load(in);
		in.close();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public static SignInServer start() throws IOException {
		return new SignInServer();
	}

	/** The base address for initWithEndpoint. */
	public String endpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** How many requests came for "METHOD /path/", e.g. "POST /sign_in/". */
	public synchronized int requestCount(String methodAndPath) {
		Integer n = requests.get(methodAndPath);
		return n == null ? 0 : n;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String key = exchange.getRequestMethod() + " " + path;
		requests.put(key, requestCount(key) + 1);
		String form = exchange.getRequestMethod().equals("POST")
				? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				: exchange.getRequestURI().getRawQuery();
		Map<String, String> fields = parse(form);
		String answer;
		if (path.equals("/sign_in/")) {
			answer = signIn(fields.get("username"), fields.get("password"));
		} else if (path.equals("/renew_token/")) {
			Token old = tokens.remove(fields.get("token"));
			answer = old == null ? error("invalid", "Unknown token") : issue(old.user(), true);
		} else if (path.equals("/verify_subscription/")) {
			answer = verify(tokens.get(fields.get("token")));
		} else if (path.equals("/edition_credentials/")) {
			answer = "<credentials>" + credentials(tokens.get(fields.get("token")), fields.get("product_id")) + "</credentials>";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String signIn(String user, String password) {
		String[] entry = entry(user);
		if (entry == null || !entry[0].equals(password)) {
			return error("invalid", "Wrong username or password");
		}
		return issue(user, false);
	}

	private String issue(String user, boolean renewed) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, new Token(user, renewed));
		return "<token>" + token + "</token>";
	}

	private String verify(Token token) {
		if (token == null) {
			return "<subscription state=\"unknown\" message=\"Unknown token\"/>";
		}
		String[] entry = entry(token.user());
		String state = entry[1].equals("stale") && token.renewed() ? "active" : entry[1];
		String message = state.equals("active") ? "Welcome, " + token.user()
				: state.equals("stale") ? "Your session needs renewing" : "Your subscription has ended";
		StringBuilder xml = new StringBuilder("<subscription state=\"" + state + "\" message=\"" + message + "\">");
		if (entry.length > 2) {
			xml.append("<issues><issue>").append(String.join("</issue><issue>", issues(entry))).append("</issue></issues>");
		}
		xml.append("<userinfo><category name=\"username\">").append(token.user()).append("</category></userinfo>");
		return xml.append("</subscription>").toString();
	}

	private String credentials(Token token, String product) {
		if (token == null) {
			return error("invalid", "Unknown token");
		}
		String[] entry = entry(token.user());
		if (entry[1].equals("inactive")) {
			return error("expired", "Your subscription has ended");
		}
		if (entry.length > 2 && !issues(entry).contains(product)) {
			return error("notentitled", "Your subscription does not include " + product);
		}
		return "<userid>" + token.user() + "-" + product + "</userid><password>"
				+ Integer.toHexString((token.user() + ":" + product + ":" + entry[0]).hashCode()) + "</password>";
	}

	/** password, state, issues... of a subscriber; null for none. */
	private String[] entry(String user) {
		String line = user == null ? null : subscribers.getProperty(user);
		return line == null ? null : line.trim().split("\\s+");
	}

	private static List<String> issues(String[] entry) {
		return Arrays.asList(entry).subList(2, entry.length);
	}

	private static String error(String status, String message) {
		return "<error status=\"" + status + "\" message=\"" + message + "\"/>";
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : form == null ? new String[0] : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}
}
