/*
 * Receives beacons posted by browser pages and keeps only those whose configInfo.appKey has a
 * cached monitor config. Each kept beacon is appended to a per-key array in one of two static JSON
 * objects: dataMetrics for rum/data and traceMetrics for rum/trace. DataProcessor later flushes
 * and replaces these objects under the same class lock. Page data records are first given a
 * country, country code and ISP, looked up either in the IP range list in Constants or through a
 * configured HTTP geo API.
 */
package com.calvodex.appmanager.rum.server.servlets;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.calvodex.appmanager.rum.server.cache.RUMDataCache;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.IPBean;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.HttpServlet;

import java.net.URL;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class RUMDataServlet extends HttpServlet {

	/**
	 * Shape is {appKey: [record, ...]}. Reads and writes must hold the RUMDataServlet.class lock,
	 * because DataProcessor swaps the object out.
	 */
	public static JsonObject dataMetrics = new JsonObject();
	public static JsonObject traceMetrics = new JsonObject();

	private static Gson gson = new Gson();

	@Override
	public void service(HttpRequest request, HttpResponse response) throws Exception {
		try {
			JsonObject requestBody = null;
			if (request.getBody() != null) {
				requestBody = gson.fromJson(request.getBodyAsString(), JsonObject.class);
				// A body without configInfo or appKey throws here; the catch logs it and nothing
				// is stored.
				String rumKey = requestBody.getAsJsonObject("configInfo").get("appKey").getAsString();
				boolean knownKey = rumKey != null && RUMDataCache.getMonitorConfig(rumKey) != null;
				if (!knownKey) {
					RUMLog.debug("SERVLET", " RUMDataServlet :: service() :: Ignoring metrics for unknown appKey");
				}
				if (knownKey && "rum/data".equalsIgnoreCase(request.getRequestURL())) {

					// Runs before storing, so a record without sessionInfo throws in this call and
					// is dropped.
					getClientGeoLocationDetails(request, requestBody);
					RUMLog.debug("SERVLET", " RUMDataServlet :: service() ::DATAMETRICS :: " + requestBody);
					synchronized (RUMDataServlet.class) {
						if (dataMetrics.has(rumKey)) {
							dataMetrics.getAsJsonArray(rumKey).add(requestBody);
						} else {
							JsonArray dataArray = new JsonArray();
							dataArray.add(requestBody);
							dataMetrics.add(rumKey, dataArray);
						}
					}
				}
				if (knownKey && "rum/trace".equalsIgnoreCase(request.getRequestURL())) {
					RUMLog.debug("SERVLET", " RUMDataServlet :: service() ::TRACE METRICS :: " + requestBody);
					synchronized (RUMDataServlet.class) {
						if (traceMetrics.has(rumKey)) {
							traceMetrics.getAsJsonArray(rumKey).add(requestBody);
						} else {
							JsonArray traceArray = new JsonArray();
							traceArray.add(requestBody);
							traceMetrics.add(rumKey, traceArray);
						}
					}
				}
			}
		} catch (Exception e) {
			RUMLog.log("SERVLET", " RUMDataServlet :: service() :: Failed to process data metrics request :: Message :: " + e.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}

		// Outside the try, so every request, failed or not, gets the CORS header and is closed
		// with no body written.
		response.addHeader("Access-Control-Allow-Origin", "*");
		response.close();
	}

	private void getClientGeoLocationDetails(HttpRequest request, JsonObject json) {

		String countryCode = "";
		String countryName = "";
		String ispName = "";

		String ipAddress = request.getHeader("X-FORWARDED-FOR");
		if (ipAddress == null || "".equals(ipAddress)) {
			ipAddress = request.getRemoteAddr();
		} else {
			ipAddress = ipAddress.split(",")[0];
		}

		if (ipAddress != null && !"".equals(ipAddress)) {
			try {
				// API TYPE 0 IS FOR IP RANGE
				if (Constants.geo_api_type == 0) {
					long ipLongValue = convertIpToLong(ipAddress);
					// Linear scan over inclusive ranges: the first matching bean wins, and an
					// address in no range leaves all three values empty.
					for (int i = 0; i < Constants.IP_BEAN_LIST.size(); i++) {
						IPBean bean = Constants.IP_BEAN_LIST.get(i);
						if (ipLongValue >= bean.getStartRange() && ipLongValue <= bean.getEndRange()) {
							countryCode = bean.getCountryCode();
							countryName = Constants.COUNTRY_NAME_MAP.get(countryCode);
							// A country code absent from COUNTRY_NAME_MAP is reported as Others.
							if (countryName == null) {
								countryName = "Others";
							}
							break;
						}
					}
				} else {
					StringBuffer api_url = new StringBuffer();
					api_url.append(Constants.geo_api_url);
					// The IP parameter is joined with & if the configured URL already has a query
					// string, otherwise with ?.
					if (Constants.geo_api_url.contains("?")) {
						api_url.append("&");
					} else {
						api_url.append("?");
					}
					api_url.append(Constants.geo_api_ipKey).append("=").append(ipAddress);

					HttpGet get = new HttpGet(api_url.toString());
					try (CloseableHttpClient httpclient = HttpClients.createDefault()) {

						HttpHost target;
						String scheme = "http";

						if (Constants.geo_api_url.startsWith("https")) {
							scheme = "https";
						}
						URL apiurl = new URL(Constants.geo_api_url);

						target = new HttpHost(scheme, apiurl.getHost(), apiurl.getPort());
						CloseableHttpResponse response = httpclient.execute(target, get);

						HttpEntity entity = response.getEntity();
						String apiResponse = EntityUtils.toString(entity);
						JsonObject geoData = gson.fromJson(apiResponse, JsonObject.class);

						// Field names come from configuration. A missing field throws, which keeps
						// the values already set and leaves the rest empty.
						countryCode = geoData.get(Constants.geo_api_countryCodeKey).getAsString();
						countryName = geoData.get(Constants.geo_api_countryKey).getAsString();
						ispName = geoData.get(Constants.geo_api_ispKey).getAsString();
					}
				}
			} catch (Exception ex) {
				RUMLog.log("SERVLET", " RUMDataServlet :: getClientGeoLocationDetails() :: Exception in getting location data :: Message :: " + ex.getMessage());
				RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
			}
		}
		JsonObject sessionData = json.getAsJsonObject("sessionInfo");

		sessionData.addProperty("country", countryName);
		sessionData.addProperty("countryCode", countryCode);
		sessionData.addProperty("isp", ispName);

	}

	private long convertIpToLong(String ipAddress) {
		long ipLongValue = 0;
		try {
			String[] tokens = ipAddress.split("\\.");
			for (int i = 0; i < tokens.length; i++) {
				ipLongValue += Integer.parseInt(tokens[i]) * Math.pow(256, 3 - i);
			}
		} catch (Exception ex) {
			ipLongValue = 0;
		}
		return ipLongValue;
	}
}
