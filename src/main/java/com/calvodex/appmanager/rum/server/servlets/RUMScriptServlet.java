/*
 * Serves the browser script for an appKey: a line that assigns the cached monitor config to
 * APMRUM, with a collectorURL pointing back at this server, followed by Constants.rum_script. In
 * every other case the reply is a single JavaScript comment line saying why, such as the stored
 * error message while data collection is stopped.
 */
package com.calvodex.appmanager.rum.server.servlets;

import com.calvodex.appmanager.rum.server.cache.RUMDataCache;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.HttpServlet;

import org.json.JSONObject;

public class RUMScriptServlet extends HttpServlet {

	@Override
	public void service(HttpRequest request, HttpResponse response) throws Exception {

		try {
			String dataToSend = "//KEY NOT FOUND";
			if (Constants.rum_stop_datacollection) {
				dataToSend = "//" + Constants.errorMessage;
			} else {
				String port = request.getPort();
				// The first request's port is stored globally and is not overwritten afterwards.
				if("".equals(Constants.rum_agent_port)) {
					Constants.rum_agent_port = port;
				}
				StringBuilder collectorBuilder = new StringBuilder(Constants.rum_agent_protocol).append("://").append(request.getHost()).append(":").append(port);

				String appKey = request.getParameter("appKey");
				if(appKey != null && !"".equals(appKey)) {
		
					if(!RUMDataCache.unManagedMonitors.containsKey(appKey) && !RUMDataCache.underMaintenanceMonitors.containsKey(appKey)) {
						
						JSONObject jsonResult = RUMDataCache.getMonitorConfig(appKey);
						if (jsonResult != null) {
							// Writes into the cached config object itself, so the value stays in
							// RUMDataCache until the next update for that key.
							jsonResult.put("collectorURL", collectorBuilder.toString());
							StringBuffer dataToSendBuff = new StringBuffer();
							dataToSendBuff.append("var APMRUM = ").append(jsonResult.toString()).append(";\n");
							dataToSendBuff.append(Constants.rum_script);
							
							dataToSend = dataToSendBuff.toString();

							// Only the script reply is marked as JavaScript; comment replies keep
							// the default content type.
							response.setContentType("application/javascript");
						}
					} else {
						dataToSend = "//MONITOR IS EITHER UNMANAGED OR UNDER MAINTENANCE IN APPMANAGER";
					}
				}
			}
			response.write(dataToSend);
		} catch (Exception ex) {
			RUMLog.log("SERVLET", " RUMScriptServlet :: service() :: Exception in processing the request :: Message :: " + ex.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		}
		response.close();
	}
}
