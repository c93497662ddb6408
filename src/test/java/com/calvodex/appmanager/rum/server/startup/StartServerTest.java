/*
 * One agent, started once in startAgent, serves all three tests. The tests check the lock file,
 * the answers on the HTTP port and on HTTPS port 8445, and the log files written under the home's
 * logs folder.
 */
package com.calvodex.appmanager.rum.server.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appmanager.rum.server.AgentHome;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.LogRotator;
import com.calvodex.appmanager.rum.server.util.RUMLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agent started with an empty API key, HTTPS on and debug off.
 */
class StartServerTest {

	private static Path home;

	@BeforeAll
	static void startAgent() throws Exception {
		home = AgentHome.create("start");
		Path settings = home.resolve("conf/AppServer.properties");
		AgentHome.set(settings, "apm.apikey", "");
		AgentHome.set(settings, "apm.rum.isHttps", "true");
		AgentHome.set(home.resolve("conf/webserver.properties"), "https.port", "8445");
		StartServer.main(new String[0]);
	}

	@Test
	void emptyKeyLeavesTheServerUpWithCollectionStopped() throws Exception {
		// rum.lck is looked up in the working directory, not under server.home.
		assertTrue(Files.exists(Paths.get("rum.lck")));
		// With no API key, a script request gets this line whatever the app key is.
		assertEquals("//INVALID KEY", AgentHome.script("K"));
		// A path with no servlet entry in webserver.properties gets 404.
		assertEquals(404, AgentHome.send("http://localhost:8090/rum/other", null).statusCode());
		assertTrue(Files.readString(home.resolve("logs/agentlog0.txt")).contains("RUM Agent Started Successfully"));
	}

	@Test
	void servesOverHttpsWithTheKeystoreOfRumagentProperties() throws Exception {
		// Requires that the JVM's default trust store accept the keystore's certificate, since
		// AgentHome's client uses the default SSL setup.
		assertEquals("//INVALID KEY", AgentHome.send("https://localhost:8445/rum/script?appKey=K", null).body());
	}

	@Test
	void writesOneLogAModuleAndDebugLinesOnlyWithDebug() throws Exception {
		for (Object name : LogConstants.logModules.values()) {
			assertTrue(Files.exists(home.resolve("logs/" + name + "0.txt")), name + " log");
		}
		// Debug is off, so this line must not reach the file; LogRotator runs next so that the
		// test also checks that lines logged after a rotation still land in agentlog0.txt.
		RUMLog.debug("AGENTLOG", " debug line");
		new LogRotator().run();
		RUMLog.log("AGENTLOG", " line after rotation");
		String log = Files.readString(home.resolve("logs/agentlog0.txt"));
		assertFalse(log.contains("debug line"));
		assertTrue(log.contains("line after rotation"));
	}
}
