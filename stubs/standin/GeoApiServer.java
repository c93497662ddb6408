package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in (see README) for an HTTP geo-location API, on the JDK's HttpServer on localhost.
 * GET /?ip=ADDRESS answers {"country", "countryCode", "isp"} from its own range table, lines of
 * first address, last address, country, code and ISP; an address outside it answers empty values.
 * Start: java -cp "target/rum-agent.jar:target/lib/*" standin.GeoApiServer stubs/standin/georanges.csv
 */
public class GeoApiServer {

	public static void main(String[] args) throws Exception {
		start(8091, new File(args[0]));
	}

	public static HttpServer start(int port, File rangeTable) throws IOException {
		List<String[]> ranges = new ArrayList<String[]>();
		for (String line : Files.readAllLines(rangeTable.toPath())) {
			if (!line.isBlank() && !line.startsWith("#")) {
				ranges.add(line.split(","));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0); //NO I18N
		server.createContext("/", exchange -> {
			long address = toLong(AppManagerServer.parseQuery(exchange.getRequestURI().getRawQuery()).getOrDefault("ip", "")); //NO I18N
			JSONObject answer = new JSONObject().put("country", "").put("countryCode", "").put("isp", ""); //NO I18N
			for (String[] range : ranges) {
				if (toLong(range[0]) <= address && address <= toLong(range[1])) {
					answer.put("country", range[2].trim()).put("countryCode", range[3].trim()).put("isp", range[4].trim()); //NO I18N
					break;
				}
			}
			AppManagerServer.send(exchange, answer);
		});
		server.start();
		return server;
	}

	private static long toLong(String address) {
		long value = 0;
		for (String part : address.trim().split("\\.")) {
			value = value * 256 + Integer.parseInt(part);
		}
		return value;
	}
}
