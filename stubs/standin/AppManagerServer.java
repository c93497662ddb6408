package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in (see README) for AppManager, the monitoring server that owns the monitors and commands
 * its agents. HTTPS on the JDK's HttpsServer, on localhost. Its data folder holds the API key it
 * accepts (file apikey) and monitors.json: an object of app key to monitor config, whose "state"
 * is managed, unmanaged or maintenance. A push is answered with what changed in monitors.json
 * since the stand-in last told that agent, and its parts are saved under received/.
 * Start: java -cp "target/rum-agent.jar:target/lib/*" standin.AppManagerServer DATA_FOLDER KEYSTORE PASSWORD
 */
public class AppManagerServer {

	private static final String[] LISTS = { "DELETE", "UNMANAGE", "MANAGE", "UNDERMAINTENANCE", "STARTDC" }; //NO I18N
	/** The list a monitor goes to on entering a state, and the one on leaving it. */
	private static final Map<String, String[]> STATE_LISTS = Map.of("unmanaged", new String[] { "UNMANAGE", "MANAGE" }, "maintenance", new String[] { "UNDERMAINTENANCE", "STARTDC" }); //NO I18N

	private final File dataFolder;
	private final Map<String, String> agentIds = new HashMap<String, String>();
	private final Map<String, JSONObject> toldMonitors = new HashMap<String, JSONObject>();

	private AppManagerServer(File dataFolder) {
		this.dataFolder = dataFolder;
	}

	public static void main(String[] args) throws Exception {
		start(8443, new File(args[0]), new File(args[1]), args[2]);
	}

	public static HttpsServer start(int port, File dataFolder, File keyStore, String password) throws Exception {
		char[] keyPass = password.toCharArray();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(KeyStore.getInstance(keyStore, keyPass), keyPass);
		SSLContext sslContext = SSLContext.getInstance("TLS"); //NO I18N
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0); //NO I18N
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/rum/", new AppManagerServer(dataFolder)::handle); //NO I18N
		server.start();
		return server;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String agent = query.get("agentName"); //NO I18N
		JSONObject answer = new JSONObject().put("RESULT", "SUCCESSFUL"); //NO I18N
		if (!read("apikey").trim().equals(query.get("apikey"))) { //NO I18N
			answer.put("RESULT", "FAILED").put("MESSAGE", "INVALID API KEY"); //NO I18N
		} else if (exchange.getRequestURI().getPath().endsWith("/getmonitorconfig")) { //NO I18N
			agentIds.putIfAbsent(agent, String.valueOf(agentIds.size() + 1));
			toldMonitors.put(agent, new JSONObject());
			answer.put("AGENTID", agentIds.get(agent)).put("DATA", new JSONObject(read("monitors.json"))); //NO I18N
		} else {
			saveParts(exchange);
			answer.put("DATA", getChanges(agent, new JSONObject(read("monitors.json")), "true".equals(query.get("fetchall")))); //NO I18N
		}
		send(exchange, answer);
	}

	/**
	 * The six lists of a push answer, from monitors.json against what this agent was last told.
	 */
	private JSONObject getChanges(String agent, JSONObject monitors, boolean fetchAll) {
		JSONObject told = toldMonitors.getOrDefault(agent, new JSONObject());
		JSONObject data = new JSONObject().put("ADDUPDATE", new JSONObject()); //NO I18N
		for (String list : LISTS) {
			data.put(list, new JSONArray());
		}
		for (String key : told.keySet()) {
			if (!monitors.has(key)) {
				data.getJSONArray("DELETE").put(key); //NO I18N
			}
		}
		for (String key : monitors.keySet()) {
			JSONObject config = monitors.getJSONObject(key);
			JSONObject before = told.optJSONObject(key);
			if (fetchAll || before == null || !config.similar(before)) {
				data.getJSONObject("ADDUPDATE").put(key, config); //NO I18N
			}
			String state = config.optString("state", "managed"); //NO I18N
			String stateBefore = before == null ? "managed" : before.optString("state", "managed"); //NO I18N
			if (!state.equals(stateBefore)) {
				if (STATE_LISTS.containsKey(stateBefore)) {
					data.getJSONArray(STATE_LISTS.get(stateBefore)[1]).put(key);
				}
				if (STATE_LISTS.containsKey(state)) {
					data.getJSONArray(STATE_LISTS.get(state)[0]).put(key);
				}
			}
		}
		toldMonitors.put(agent, monitors);
		return data;
	}

	/**
	 * Saves each part of a multipart/form-data body as received/NAME.txt.
	 */
	private void saveParts(HttpExchange exchange) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type"); //NO I18N
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType); //NO I18N
		if (!boundary.find()) {
			return;
		}
		// ISO-8859-1 keeps every byte as one char, so the parts are written back unchanged.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		File received = new File(dataFolder, "received"); //NO I18N
		received.mkdirs();
		for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile(";\\s*name=\"([^\"]+)\"").matcher(part); //NO I18N
			if (headersEnd > 0 && name.find() && name.start() < headersEnd) {
				String content = part.substring(headersEnd + 4, part.length() - 2);
				Files.write(new File(received, name.group(1) + ".txt").toPath(), content.getBytes(StandardCharsets.ISO_8859_1)); //NO I18N
			}
		}
	}

	private String read(String fileName) throws IOException {
		return Files.readString(new File(dataFolder, fileName).toPath());
	}

	static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> parameters = new HashMap<String, String>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return parameters;
	}

	static void send(HttpExchange exchange, JSONObject answer) throws IOException {
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json"); //NO I18N
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
