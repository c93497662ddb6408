package com.zoho.wms.asyncweb.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.HttpServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in (see README) for the agent's embedded web server, on the JDK's com.sun.net.httpserver.
 * It reads conf/webserver.properties under server.home: http.port, an optional https.port whose
 * keystore comes from the keystore.loader class, and servlet.PATH=class for each path. Paths
 * that share a class share one servlet; other paths answer 404.
 */
public class AsyncWebServerAdapter {

	public static void initialize() throws Exception {
		String confDir = System.getProperty("server.home") + File.separator + "conf"; //NO I18N
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(confDir + File.separator + "webserver.properties")) { //NO I18N
			props.load(in);
		}
		Map<String, HttpServlet> servlets = new HashMap<String, HttpServlet>();
		Map<String, HttpServlet> servletOfClass = new HashMap<String, HttpServlet>();
		for (String name : props.stringPropertyNames()) {
			if (name.startsWith("servlet.")) { //NO I18N
				String className = props.getProperty(name).trim();
				if (!servletOfClass.containsKey(className)) {
					servletOfClass.put(className, (HttpServlet) Class.forName(className).getDeclaredConstructor().newInstance());
				}
				servlets.put(name.substring("servlet.".length()), servletOfClass.get(className)); //NO I18N
			}
		}
		HttpHandler handler = exchange -> handle(exchange, servlets);
		start(HttpServer.create(new InetSocketAddress(Integer.parseInt(props.getProperty("http.port").trim())), 0), handler); //NO I18N

		String httpsPort = props.getProperty("https.port", "").trim(); //NO I18N
		if (!httpsPort.isEmpty()) {
			KeyStoreLoader loader = (KeyStoreLoader) Class.forName(props.getProperty("keystore.loader").trim()).getDeclaredConstructor().newInstance(); //NO I18N
			File keyStore = new File(loader.getKeyStoreName("default")); //NO I18N
			if (!keyStore.isAbsolute()) {
				keyStore = new File(confDir + File.separator + "sslcerts", keyStore.getPath()); //NO I18N
			}
			char[] password = loader.getKeyStorePass("default").toCharArray(); //NO I18N
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(KeyStore.getInstance(keyStore, password), password);
			SSLContext sslContext = SSLContext.getInstance("TLS"); //NO I18N
			sslContext.init(keyManagers.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress(Integer.parseInt(httpsPort)), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
			start(server, handler);
		}
	}

	private static void start(HttpServer server, HttpHandler handler) {
		server.createContext("/", handler);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	private static void handle(HttpExchange exchange, Map<String, HttpServlet> servlets) throws IOException {
		try {
			HttpServlet servlet = servlets.get(exchange.getRequestURI().getPath().substring(1));
			if (servlet == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				servlet.service(new HttpRequest(exchange), new HttpResponse(exchange));
			}
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}
}
