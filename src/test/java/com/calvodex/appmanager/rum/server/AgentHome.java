package com.calvodex.appmanager.rum.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * Test helper. Each test class runs in a JVM of its own, with a copy of home/ under target/homes/
 * as its server.home; the AppManager stand-in's keystore is the one .ci/run makes.
 */
public class AgentHome {

	public static final Path BASE_DIR = Paths.get(System.getProperty("basedir"));
	public static final Path KEYSTORE = BASE_DIR.resolve("home/conf/sslcerts/rumagent.p12");
	public static final String SHOP_KEY = "0123456789abcdef0123456789abcdef10000001";
	public static final String BLOG_KEY = "0123456789abcdef0123456789abcdef10000002";

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	/**
	 * Copies home/ without its run-time logs and metrics, and makes the copy server.home.
	 */
	public static Path create(String name) throws IOException {
		Path home = copy(BASE_DIR.resolve("home"), name);
		System.setProperty("server.home", home.toString());
		return home;
	}

	public static Path copy(Path source, String name) throws IOException {
		Path target = BASE_DIR.resolve("target/homes/" + name);
		if (Files.exists(target)) {
			try (Stream<Path> old = Files.walk(target)) {
				old.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
		Files.createDirectories(target.getParent());
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path relative = source.relativize(file);
				if (!relative.startsWith("logs") && !relative.startsWith("Metrics")) {
					Files.copy(file, target.resolve(relative.toString()));
				}
			}
		}
		return target;
	}

	/**
	 * Sets a key of a properties file, dropping a value that the agent encrypted from it.
	 */
	public static void set(Path file, String key, String value) throws IOException {
		Properties properties = load(file);
		properties.remove(key + ".encrypted");
		properties.remove("encrypted" + key);
		properties.setProperty(key, value);
		try (OutputStream out = Files.newOutputStream(file)) {
			properties.store(out, null);
		}
	}

	public static Properties load(Path file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	/**
	 * A GET, or a POST of the body when there is one; headers as name, value pairs.
	 */
	public static HttpResponse<String> send(String url, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		if (headers.length > 0) {
			request.headers(headers);
		}
		if (body != null) {
			request.POST(HttpRequest.BodyPublishers.ofString(body));
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static String script(String appKey) throws Exception {
		return send("http://localhost:8090/rum/script?appKey=" + appKey, null).body();
	}

	/**
	 * The number of files and sockets this JVM holds open.
	 */
	public static long openFiles() throws IOException {
		try (Stream<Path> files = Files.list(Paths.get("/proc/self/fd"))) {
			return files.count();
		}
	}

	/**
	 * Waits up to 20 seconds for the condition; false when it never held.
	 */
	public static boolean await(Callable<Boolean> condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			try {
				if (condition.call()) {
					return true;
				}
			} catch (Exception e) {
				// not yet
			}
			Thread.sleep(100);
		}
		return false;
	}
}
