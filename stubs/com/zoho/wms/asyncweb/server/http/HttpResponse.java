package com.zoho.wms.asyncweb.server.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in (see README): collects what a servlet writes and sends it with 200 on close().
 */
public class HttpResponse {

	private final HttpExchange exchange;
	private final StringBuilder content = new StringBuilder();

	public HttpResponse(HttpExchange exchange) {
		this.exchange = exchange;
	}

	public void addHeader(String name, String value) {
		exchange.getResponseHeaders().add(name, value);
	}

	public void setContentType(String contentType) {
		exchange.getResponseHeaders().set("Content-Type", contentType); //NO I18N
	}

	public void write(String data) {
		content.append(data);
	}

	public void close() throws IOException {
		byte[] bytes = content.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
