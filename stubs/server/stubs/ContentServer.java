package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the magazine content server: a static file server on 127.0.0.1 (ephemeral port)
 * serving the sample files of stubs/content/ from this machine. GET and HEAD only.
 */
public class ContentServer {

	private static final Map<String, String> TYPES = Map.of(
			"xml", "application/atom+xml", "html", "text/html", "png", "image/png",
			"zip", "application/zip", "manifest", "text/cache-manifest", "css", "text/css");

	private static final DateTimeFormatter HTTP_DATE =
			DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

	private final Path root = Paths.get("stubs/content").toAbsolutePath().normalize();
	private final HttpServer server;
	private final ExecutorService pool = Executors.newFixedThreadPool(4);

	private ContentServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	public static ContentServer start() {
		try {
			return new ContentServer();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The server's address of a file under stubs/content/, e.g. url("opds.xml"). */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	public void stop() {
		server.stop(0);
		pool.shutdown();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (!file.startsWith(root) || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			String name = file.getFileName().toString();
			String extension = name.substring(name.lastIndexOf('.') + 1);
			exchange.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(extension, "application/octet-stream"));
			exchange.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(
					Files.getLastModifiedTime(file).toInstant().atOffset(ZoneOffset.UTC)));
			byte[] data = Files.readAllBytes(file);
			if (exchange.getRequestMethod().equals("HEAD")) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(200, data.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(data);
				}
			}
		}
		exchange.close();
	}

	/** Starts the server by hand (from the project folder) and prints the OPDS feed's URL. */
	public static void main(String[] args) {
		System.out.println(start().url("opds.xml"));
	}
}
