/*
 * Sends HTTPS GET and POST requests to the host and port held in Constants, through a proxy when
 * one is configured, and keeps the last response for reading. Calls must go in order: construct
 * with the request URL, call createClient, then doPost or doGet, then read getResponseCode and
 * getResponse, then close. The client and response fields carry state between these calls. When
 * proxy credentials are set, getRequestConfig swaps in a different client before the request runs.
 */
package com.calvodex.appmanager.rum.server.util;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.ssl.SSLContexts;

public class HTTPClient {

	private String url = ""; //NO I18N
	/**
	 * Null until createClient runs, and getRequestConfig may replace it with another instance.
	 */
	private CloseableHttpClient client = null;
	/**
	 * Holds only the most recent response; calling getResponseCode or getResponse before doPost or
	 * doGet throws a NullPointerException.
	 */
	private CloseableHttpResponse response = null;

	public HTTPClient(String url) {
		this.url = url;
	}

	public void createClient() throws Exception {
		HttpClientBuilder clientBuilder = HttpClientBuilder.create();
		// Uses the platform's default certificate and host name verification
		SSLContext sslContext = SSLContexts.createDefault();
		SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext);
		// Only the "https" scheme is mapped to a socket factory in this registry.
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create().register("https", socketFactory).build();
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		clientBuilder.setConnectionManager(connectionManager);
		client = clientBuilder.build();
	}

	public void doPost(HttpEntity entity) throws Exception {
		HttpPost post = new HttpPost(url);
		post.setHeader("Accept", "*/*");
		// Every request is sent to the host and HTTPS port from Constants, whatever host the URL
		// names.
		HttpHost target = new HttpHost("https", Constants.apm_host, Constants.apm_https_port);

		// A proxy is used only when its host is non-empty and its port is positive; for example, a
		// port of 0 means a direct connection.
		if ((Constants.proxy_host != null) && (Constants.proxy_host.length() > 0) && (Constants.proxy_port > 0)) {
			// This must run before client.execute, because getRequestConfig may close and replace
			// client.
			post.setConfig(getRequestConfig());
		}

		// With a null entity the POST is sent without a body.
		if (entity != null) {
			post.setEntity(entity);
		}
		// Overwrites any earlier response held by this instance.
		response = client.execute(target, post);
	}

	public void doGet() throws Exception {
		HttpGet get = new HttpGet(url);
		HttpHost target = new HttpHost("https", Constants.apm_host, Constants.apm_https_port);

		if ((Constants.proxy_host != null) && (Constants.proxy_host.length() > 0) && (Constants.proxy_port > 0)) {
			get.setConfig(getRequestConfig());
		}
		response = client.execute(target, get);
	}

	/**
	 * When a proxy user name is set, this also closes the client from createClient and replaces it
	 * with a new one that holds the proxy credentials, scoped to this proxy host.
	 */
	private RequestConfig getRequestConfig() throws Exception {
		// The scheme comes from Constants, so the connection to the proxy itself can use a
		// different scheme than the https target.
		HttpHost proxy = new HttpHost(Constants.proxy_scheme, Constants.proxy_host, Constants.proxy_port);
		RequestConfig config = RequestConfig.custom().setProxy(proxy).build();

		if ((Constants.proxy_username != null) && (Constants.proxy_username.length() > 0)) {
			BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(Constants.proxy_username, Constants.proxy_password.toCharArray()));
			// The old client is closed before the field is reassigned, so its connections are
			// released rather than left open.
			client.close();
			client = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
		}
		return config;

	}

	/**
	 * Closes the client and its connections, once the response has been read.
	 */
	public void close() throws Exception {
		client.close();
	}

	public int getResponseCode() throws Exception {
		// HTTP status code of the last request, for example 200.
		return response.getCode();
	}

	public String getResponse() throws Exception {
		HttpEntity entity = response.getEntity();
		// Reads the whole body into one string, decoding it with the charset from the response's
		// content type when one is given.
		return EntityUtils.toString(entity);
	}
}
