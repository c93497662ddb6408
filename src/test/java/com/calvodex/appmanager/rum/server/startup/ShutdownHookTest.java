/*
 * Runs the agent as a child java process on a copied home and sends one metric to it. The test
 * then stops the process and checks that the metric was written to Metrics/DataMetrics.txt. Next
 * it starts an agent in this JVM on the same home and waits until that file has been pushed to
 * AppManagerServer and deleted.
 */
package com.calvodex.appmanager.rum.server.startup;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appmanager.rum.server.AgentHome;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.AppManagerServer;

/**
 * The agent, run as its own process and stopped with SIGTERM, keeps its buffered metrics
 * for the next start.
 */
class ShutdownHookTest {

	@Test
	void unsentMetricsAreSavedAtShutdownAndPushedFirstOnTheNextStart() throws Exception {
		Path home = AgentHome.create("restart");
		Path appManagerData = AgentHome.copy(AgentHome.BASE_DIR.resolve("stubs/standin/appmanager"), "restart-appmanager");
		AgentHome.set(home.resolve("conf/AppServer.properties"), "apm.apikey", "rum-standin-key");
		AgentHome.set(home.resolve("conf/AppServer.properties"), "apm.rum.poll.interval", "30");
		AppManagerServer.start(8443, appManagerData.toFile(), AgentHome.KEYSTORE.toFile(), "rumagent");

		// The trust store lets the child's HTTPS calls accept AppManagerServer, which serves from
		// the same keystore.
		Process agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dserver.home=" + home,
				"-Djavax.net.ssl.trustStore=" + AgentHome.KEYSTORE, "-Djavax.net.ssl.trustStorePassword=rumagent",
				"-cp", System.getProperty("java.class.path"), StartServer.class.getName()).redirectOutput(new File("restart-agent.out")).redirectErrorStream(true).start();
		try {
			// the first push has told the agent that the blog is unmanaged
			assertTrue(AgentHome.await(() -> AgentHome.script(AgentHome.BLOG_KEY).startsWith("//MONITOR IS")));
			AgentHome.send("http://localhost:8090/rum/data", "{\"configInfo\":{\"appKey\":\"" + AgentHome.SHOP_KEY + "\"},\"sessionInfo\":{\"sessionId\":\"before-restart\"}}");
		} finally {
			agent.destroy();
			// waitFor lets the shutdown work finish before the file is read.
			agent.waitFor();
		}
		assertTrue(Files.readString(home.resolve("Metrics/DataMetrics.txt")).contains("before-restart"));

		// server.home still points at the home made by AgentHome.create, so this agent finds the
		// saved file.
		StartServer.main(new String[0]);
		assertTrue(AgentHome.await(() -> Files.readString(appManagerData.resolve("received/DataMetrics.txt")).contains("before-restart")));
		assertTrue(AgentHome.await(() -> !Files.exists(home.resolve("Metrics/DataMetrics.txt"))));
	}
}
