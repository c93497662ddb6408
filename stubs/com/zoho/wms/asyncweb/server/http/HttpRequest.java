package com.zoho.wms.asyncweb.server.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (see README): one request of the web server stand-in, its body read whole.
 */
public class HttpRequest {

	private final HttpExchange exchange;
	private final byte[] body;
	private final Map<String, String> parameters = new HashMap<String, String>();

	public HttpRequest(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		byte[] read = exchange.getRequestBody().readAllBytes();
		body = read.length > 0 ? read : null;
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
				parameters.putIfAbsent(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * The path without its leading "/", as rum/data.
	 */
	public String getRequestURL() {
		return exchange.getRequestURI().getPath().substring(1);
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public String getHeader(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	public String getRemoteAddr() {
		return exchange.getRemoteAddress().getAddress().getHostAddress();
	}

	/**
	 * The Host header without its port.
	 */
	public String getHost() {
		String host = getHeader("Host"); //NO I18N
		return host == null ? exchange.getLocalAddress().getHostString() : host.replaceFirst(":\\d+$", "");
	}

	/**
	 * The port the request came in on.
	 */
	public String getPort() {
		return String.valueOf(exchange.getLocalAddress().getPort());
	}

	public byte[] getBody() {
		return body;
	}

	public String getBodyAsString() {
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}
}
