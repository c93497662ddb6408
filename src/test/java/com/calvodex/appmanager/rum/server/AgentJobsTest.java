/*
 * Runs one agent inside this JVM against AppManagerServer on port 8443. The tests run in a fixed
 * order because each builds on state the earlier ones leave: the monitors fetched at start, the
 * metrics buffered in RUMDataServlet's static JSON objects, the AppManager data copy whose
 * monitors.json and apikey the tests rewrite, and the server handle that test 5 stops and
 * replaces. Pushes are driven by calling DataProcessor.run directly. What was pushed is read back
 * from the received folder, where AppManagerServer saves it.
 */
package com.calvodex.appmanager.rum.server;

import static com.calvodex.appmanager.rum.server.AgentHome.BLOG_KEY;
import static com.calvodex.appmanager.rum.server.AgentHome.SHOP_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appmanager.rum.server.cache.RUMDataCache;
import com.calvodex.appmanager.rum.server.datahandler.DataProcessor;
import com.calvodex.appmanager.rum.server.servlets.RUMDataServlet;
import com.calvodex.appmanager.rum.server.startup.StartServer;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.AppManagerServer;
import standin.GeoApiServer;

/**
 * The agent started against the AppManager stand-in, in the order a user meets them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentJobsTest {

	private static Path home;
	private static Path appManagerData;
	/**
	 * Kept in a field so that test 5 can stop this server and start a new one on the same port.
	 */
	private static HttpsServer appManager;

	@BeforeAll
	static void startAgent() throws Exception {
		home = AgentHome.create("jobs");
		// A fresh copy on each run, because the tests overwrite monitors.json and apikey, and
		// AppManagerServer writes the pushed parts into it.
		appManagerData = AgentHome.copy(AgentHome.BASE_DIR.resolve("stubs/standin/appmanager"), "jobs-appmanager");
		Path settings = home.resolve("conf/AppServer.properties");
		// AppManagerServer answers INVALID API KEY unless this matches its apikey file, as test 5
		// shows by changing that file.
		AgentHome.set(settings, "apm.apikey", "rum-standin-key");
		AgentHome.set(settings, "apm.rum.debug", "true");
		// The tests push by calling DataProcessor.run themselves rather than waiting for the poll.
		AgentHome.set(settings, "apm.rum.poll.interval", "30");
		// a range whose code GeoLocations.xml lacks
		Files.writeString(home.resolve("conf/CountryCode.csv"), "3405803776,3405804031,ZZ\n", StandardOpenOption.APPEND);
		appManager = startAppManager();
		// Started in this JVM, so the tests can read the agent's static caches and Constants
		// directly.
		StartServer.main(new String[0]);
		// the first push runs at start and tells the agent that the blog is unmanaged
		assertTrue(AgentHome.await(() -> RUMDataCache.unManagedMonitors.containsKey(BLOG_KEY)));
	}

	private static HttpsServer startAppManager() throws Exception {
		return AppManagerServer.start(8443, appManagerData.toFile(), AgentHome.KEYSTORE.toFile(), "rumagent");
	}

	@Test
	@Order(1)
	void fetchesTheMonitorsAndServesTheScript() throws Exception {
		// AppManagerServer numbers agents from 1 in the order they first fetch their config, and
		// this agent is the only one it has seen.
		assertEquals("1", Constants.rum_agent_id);
		String script = AgentHome.script(SHOP_KEY);
		assertTrue(script.startsWith("var APMRUM = {"), script);
		// The config JSON lies between "var APMRUM = " and the first semicolon followed by a
		// newline.
		JSONObject config = new JSONObject(script.substring("var APMRUM = ".length(), script.indexOf(";\n")));
		assertEquals("Shop", config.getString("name"));
		assertEquals("http://localhost:8090", config.getString("collectorURL"));
		assertTrue(script.endsWith(Constants.rum_script) && script.contains("/rum/data"));
		// A key missing from monitors.json, or a monitor in the unmanaged state, gets a comment
		// line instead of a script.
		assertEquals("//KEY NOT FOUND", AgentHome.script("unknown"));
		assertEquals("//" + Constants.UNMANAGED_MONITOR, AgentHome.script(BLOG_KEY));
	}

	@Test
	@Order(2)
	void buffersMetricsOfKnownKeysWithTheirCountry() throws Exception {
		HttpResponse<String> answer = post("rum/data", SHOP_KEY, "s1", "8.8.8.8, 127.0.0.1");
		assertEquals("*", answer.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		post("rum/data", SHOP_KEY, "s2", "203.0.113.9");
		post("rum/data", "unknown", "s3", "8.8.8.8");
		post("rum/trace", SHOP_KEY, "s4", "8.8.8.8");

		JsonArray pages = RUMDataServlet.dataMetrics.getAsJsonArray(SHOP_KEY);
		// Two, not three: the post with the unknown key is dropped, and the rum/trace post goes to
		// traceMetrics.
		assertEquals(2, pages.size());
		// The file lookup gives no ISP, so isp is expected to be empty here; only test 6, through
		// the geo API, expects one.
		assertSession(pages.get(0).getAsJsonObject(), "United States", "US", "");
		assertSession(pages.get(1).getAsJsonObject(), "Others", "ZZ", "");
		assertFalse(RUMDataServlet.dataMetrics.has("unknown"));
		assertEquals("s4", RUMDataServlet.traceMetrics.getAsJsonArray(SHOP_KEY).get(0).getAsJsonObject().getAsJsonObject("sessionInfo").get("sessionId").getAsString());
		// Debug was switched on in startAgent, so the servlet log must hold the DATAMETRICS line.
		assertTrue(Files.readString(home.resolve("logs/servlet0.txt")).contains("DATAMETRICS"), "debug line");
	}

	@Test
	@Order(3)
	void pushesTheBufferedMetrics() throws Exception {
		new DataProcessor().run();
		Path received = appManagerData.resolve("received");
		// AppManagerServer overwrites received/NAME.txt on each push, so these files show only the
		// latest push.
		assertTrue(Files.readString(received.resolve("DataMetrics.txt")).contains("\"sessionId\":\"s2\""));
		assertTrue(Files.readString(received.resolve("TraceMetrics.txt")).contains("\"sessionId\":\"s4\""));
		assertTrue(Files.readString(received.resolve("UNMANAGED_MONITORS.txt")).contains(BLOG_KEY));
		// A successful push empties the buffer and leaves no Constants.DATA_FILE behind.
		assertEquals(0, RUMDataServlet.dataMetrics.size());
		assertFalse(Files.exists(Path.of(Constants.DATA_FILE)));

		// each push closes its connection, here and in the stand-in
		long openFiles = AgentHome.openFiles();
		for (int i = 0; i < 10; i++) {
			new DataProcessor().run();
		}
		Thread.sleep(1000);
		// Ten pushes may leave at most two more descriptors open, which allows for sockets still
		// closing after the one-second wait.
		assertTrue(AgentHome.openFiles() < openFiles + 3);
	}

	@Test
	@Order(4)
	void appliesTheMonitorChangesOfAppManager() throws Exception {
		Path monitors = appManagerData.resolve("monitors.json");
		JSONObject changed = new JSONObject(Files.readString(monitors));
		// Per AppManagerServer.STATE_LISTS, the shop goes to UNDERMAINTENANCE and the blog's move
		// back to managed puts it in MANAGE.
		changed.getJSONObject(SHOP_KEY).put("state", "maintenance");
		changed.getJSONObject(BLOG_KEY).put("state", "managed");
		Files.writeString(monitors, changed.toString());
		new DataProcessor().run();
		// A monitor in maintenance gets the same comment line as an unmanaged one.
		assertEquals("//" + Constants.UNMANAGED_MONITOR, AgentHome.script(SHOP_KEY));
		assertTrue(AgentHome.script(BLOG_KEY).startsWith("var APMRUM"));

		changed.getJSONObject(SHOP_KEY).put("state", "managed").put("name", "Shop 2");
		// Once removed from monitors.json, the blog lands in DELETE on the next answer, and the
		// agent drops its config.
		changed.remove(BLOG_KEY);
		Files.writeString(monitors, changed.toString());
		new DataProcessor().run();
		// The new name arrives through ADDUPDATE, because the config no longer matches what the
		// agent was last told.
		assertTrue(AgentHome.script(SHOP_KEY).contains("\"name\":\"Shop 2\""));
		assertNull(RUMDataCache.getMonitorConfig(BLOG_KEY));
	}

	@Test
	@Order(5)
	void stopsCollectingWhenAppManagerRefusesOrIsUnreachable() throws Exception {
		Files.writeString(appManagerData.resolve("apikey"), "another-key");
		// With a mismatching key, AppManagerServer answers FAILED with the message INVALID API
		// KEY, and the agent then serves that message for any key.
		new DataProcessor().run();
		assertEquals("//INVALID API KEY", AgentHome.script(SHOP_KEY));

		Files.writeString(appManagerData.resolve("apikey"), "rum-standin-key");
		new DataProcessor().run();
		assertTrue(AgentHome.script(SHOP_KEY).startsWith("var APMRUM"));

		// stop(0) closes the listener at once, so the next push cannot connect.
		appManager.stop(0);
		new DataProcessor().run();
		assertEquals("//" + Constants.APPMANGER_NOT_REACHABLE, AgentHome.script(SHOP_KEY));
		// After a failed push, the next push asks for all monitors, so every config comes back
		// once AppManagerServer answers again.
		assertTrue(Constants.getPushRUMDataUrl().endsWith("&fetchall=true"));
		appManager = startAppManager();
		new DataProcessor().run();
		assertTrue(AgentHome.script(SHOP_KEY).startsWith("var APMRUM"));
	}

	@Test
	@Order(6)
	void locatesVisitorsThroughTheGeoApiOrFallsBackToTheFiles() throws Exception {
		// This geo API answers from the ranges in georanges.csv.
		GeoApiServer.start(8091, AgentHome.BASE_DIR.resolve("stubs/standin/georanges.csv").toFile());
		Constants.geo_api_type = 1;
		Constants.updateGeoLocationAPIInCache();
		post("rum/data", SHOP_KEY, "s5", "25.1.2.3");
		JsonArray pages = RUMDataServlet.dataMetrics.getAsJsonArray(SHOP_KEY);
		// Posts append to the array, so the newest page is the last one.
		assertSession(pages.get(pages.size() - 1).getAsJsonObject(), "United Kingdom", "GB", "UK Ministry of Defence");
		// each lookup closes its connection to the geo API
		long openFiles = AgentHome.openFiles();
		for (int i = 0; i < 10; i++) {
			post("rum/data", SHOP_KEY, "s5", "25.1.2.3");
		}
		Thread.sleep(1000);
		assertTrue(AgentHome.openFiles() < openFiles + 3);

		Constants.geo_api_type = 7;
		Constants.updateGeoLocationAPIInCache();
		// The test expects type 7 to be turned back into 0 when the cache is refreshed.
		assertEquals(0, Constants.geo_api_type);
	}

	@Test
	@Order(7)
	void losesNoMetricsPostedWhilePushing() throws Exception {
		ExecutorService browsers = Executors.newFixedThreadPool(8);
		List<Future<?>> posts = new ArrayList<>();
		// 3000 posts from 8 threads run while the loop below keeps pushing, so posts arrive in the
		// middle of pushes.
		for (int i = 0; i < 3000; i++) {
			String sessionId = "c" + i;
			posts.add(browsers.submit(() -> post("rum/data", SHOP_KEY, sessionId, "8.8.8.8")));
		}
		Set<String> pushed = new HashSet<>();
		boolean posting = true;
		while (posting) {
			// Read before the push, so that one more push runs after the last post has finished
			// and drains whatever that post added.
			posting = !posts.stream().allMatch(Future::isDone);
			new DataProcessor().run();
			// DataMetrics.txt holds only the latest push, so ids are gathered after every push;
			// the set ignores an id seen twice.
			Matcher sessions = Pattern.compile("\"sessionId\":\"(c\\d+)\"").matcher(Files.readString(appManagerData.resolve("received/DataMetrics.txt")));
			while (sessions.find()) {
				pushed.add(sessions.group(1));
			}
		}
		browsers.shutdown();
		// All 3000 session ids must have reached AppManagerServer in some push.
		assertEquals(3000, pushed.size());
	}

	private static HttpResponse<String> post(String path, String appKey, String sessionId, String forwardedFor) throws Exception {
		// A minimal record: the app key the servlet looks up and the session id the tests search
		// for.
		String record = "{\"configInfo\":{\"appKey\":\"" + appKey + "\"},\"sessionInfo\":{\"sessionId\":\"" + sessionId + "\"},\"url\":\"http://shop.test/\"}";
		return AgentHome.send("http://localhost:8090/" + path, record, "X-Forwarded-For", forwardedFor);
	}

	/**
	 * Checks the country, countryCode and isp that the agent added to sessionInfo.
	 */
	private static void assertSession(JsonObject record, String country, String countryCode, String isp) {
		JsonObject session = record.getAsJsonObject("sessionInfo");
		assertEquals(country, session.get("country").getAsString());
		assertEquals(countryCode, session.get("countryCode").getAsString());
		assertEquals(isp, session.get("isp").getAsString());
	}
}
