/*
 * Runs one push cycle. It gathers buffered page and trace metrics, plus the unmanaged and
 * under-maintenance key sets, into a multipart POST to the push URL, then applies the server's
 * reply to RUMDataCache. Metrics move from the servlet's in-memory objects to files on disk before
 * upload, and a file already on disk is sent as is instead. A valid reply clears
 * Constants.rum_stop_datacollection, and any failure to get a 200 sets it, which makes
 * RUMScriptServlet stop serving the script.
 */
package com.calvodex.appmanager.rum.server.datahandler;

import com.google.gson.JsonObject;
import com.calvodex.appmanager.rum.server.cache.RUMDataCache;
import com.calvodex.appmanager.rum.server.servlets.RUMDataServlet;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.FileUtil;
import com.calvodex.appmanager.rum.server.util.HTTPClient;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;

import java.io.File;
import java.nio.file.StandardOpenOption;

import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataProcessor implements Runnable {

	@Override
	public void run() {
		int responseCode = 0;
		try {

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();

			// While a data file exists it is uploaded in place of the in-memory metrics, which
			// wait for a later cycle after the file is gone.
			if (FileUtil.doesFileExist(Constants.DATA_FILE)) {
				builder.addPart("DataMetrics", new FileBody(new File(Constants.DATA_FILE)));
			} else {
				if (RUMDataServlet.dataMetrics.size() > 0) {
					// Writing, attaching and swapping in a fresh object all hold the lock the
					// servlet takes when appending, so no record can be added between
					// serialization and the reset.
					synchronized (RUMDataServlet.class) {
						FileUtil.writeToFile(Constants.DATA_FILE, RUMDataServlet.dataMetrics.toString(), StandardOpenOption.WRITE);
						builder.addPart("DataMetrics", new FileBody(new File(Constants.DATA_FILE)));
						RUMDataServlet.dataMetrics = new JsonObject();
					}
				}
			}

			if (FileUtil.doesFileExist(Constants.TRACE_FILE)) {
				builder.addPart("TraceMetrics", new FileBody(new File(Constants.TRACE_FILE)));
			} else {
				if (RUMDataServlet.traceMetrics.size() > 0) {
					synchronized (RUMDataServlet.class) {
						FileUtil.writeToFile(Constants.TRACE_FILE, RUMDataServlet.traceMetrics.toString(), StandardOpenOption.WRITE);
						builder.addPart("TraceMetrics", new FileBody(new File(Constants.TRACE_FILE)));
						RUMDataServlet.traceMetrics = new JsonObject();
					}
				}
			}
			
			if (RUMDataCache.unManagedMonitors != null && RUMDataCache.unManagedMonitors.size() > 0) {
				RUMLog.debug("DATACACHE", " Unmanaged monitors in cache :: " + RUMDataCache.unManagedMonitors);
				// Sent as the map's toString text, such as {k1=v1, k2=v2}, not as JSON.
				builder.addTextBody("UNMANAGED_MONITORS", "" + RUMDataCache.unManagedMonitors);
			}
			if (RUMDataCache.underMaintenanceMonitors != null && RUMDataCache.underMaintenanceMonitors.size() > 0) {
				RUMLog.debug("DATACACHE", " Monitor under maintenance in cache :: " + RUMDataCache.underMaintenanceMonitors);
				builder.addTextBody("UNDER_MAINTENANCE", "" + RUMDataCache.underMaintenanceMonitors);
			}

			HTTPClient client = new HTTPClient(Constants.getPushRUMDataUrl());
			client.createClient();
			client.doPost(builder.build());
			responseCode = client.getResponseCode();
			if (responseCode == 200) {
				String responseFromAPM = client.getResponse().trim();
				if (Constants.isValidAPMResponse(responseFromAPM)) {
					Constants.rum_stop_datacollection = false;
					getResponseData(responseFromAPM);
				}
			}
			client.close();
		} catch (Exception e) {
			RUMLog.log("APMACCESSLOG", " DataProcessor :: run() :: Exception occured :: Message :: " + e.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
		// Also covers exceptions thrown before the status was read, because responseCode then
		// stays 0.
		if (responseCode != 200) {
			RUMLog.log("APMACCESSLOG", " DataProcessor :: run() :: AppManager not reachable!");
			Constants.errorMessage = Constants.APPMANGER_NOT_REACHABLE;
			Constants.rum_stop_datacollection = true;
		}

		// Files are removed after every attempt, whether it succeeded or not, unless demo_setup is
		// set; in that case they remain and are sent again on each later cycle.
		if (!Constants.demo_setup) {
			FileUtil.deleteFile(Constants.DATA_FILE);
			FileUtil.deleteFile(Constants.TRACE_FILE);
		}
	}

	private void getResponseData(String response) {

		try {
			RUMLog.debug("APMACCESSLOG", " DataProcessor :: getResponseData() ::  Response :: " + response);
			// DATA is expected to hold the arrays DELETE, UNMANAGE, MANAGE, UNDERMAINTENANCE and
			// STARTDC and the object ADDUPDATE. getJSONArray and getJSONObject throw if one is
			// missing, and the catch below then skips every later step.
			JSONObject data = new JSONObject(response).getJSONObject("DATA");

			// REMOVING KEYS FROM CACHE
			JSONArray toDelete = data.getJSONArray("DELETE");
			for (int i = 0; i < toDelete.length(); i++) {
				RUMDataCache.removeKeyFromCache(toDelete.getString(i));
			}

			JSONArray toUnmanage = data.getJSONArray("UNMANAGE");
			for (int i = 0; i < toUnmanage.length(); i++) {
				String key = toUnmanage.getString(i);
				RUMLog.log("STDOUT", " DataProcessor :: getResponseData() :: Going to unmange :: " + key);
				// substring(32) keeps the key from index 32 on, so a key shorter than 32
				// characters throws and ends processing of the reply here.
				RUMDataCache.unManagedMonitors.put(key, key.substring(32));
			}

			JSONArray manage = data.getJSONArray("MANAGE");
			for (int i = 0; i < manage.length(); i++) {
				RUMLog.log("STDOUT", " DataProcessor :: getResponseData() :: Going to manage :: " + manage.get(i));
				// The entry is passed as an Object, so it removes a mapping only if it equals a
				// stored String key.
				RUMDataCache.unManagedMonitors.remove(manage.get(i));
			}

			JSONArray underMaintenance = data.getJSONArray("UNDERMAINTENANCE");
			for (int i = 0; i < underMaintenance.length(); i++) {
				String key = underMaintenance.getString(i);
				RUMLog.log("STDOUT", " DataProcessor :: getResponseData() :: Monitor under maintenance :: Stopping DC :: " + key);
				RUMDataCache.underMaintenanceMonitors.put(key, key.substring(32));
			}

			JSONArray startDC = data.getJSONArray("STARTDC");
			for (int i = 0; i < startDC.length(); i++) {
				RUMLog.log("STDOUT", " DataProcessor :: getResponseData() :: Resume DC for :: " + startDC.get(i));
				RUMDataCache.underMaintenanceMonitors.remove(startDC.get(i));
			}

			// UPDATING MONITOR CONFIG
			JSONObject addMonitor = data.getJSONObject("ADDUPDATE");
			// Runs after the deletions, so a key listed in both DELETE and ADDUPDATE ends up
			// cached with the new config.
			if (addMonitor.length() > 0) {
				RUMLog.log("STDOUT", " DataProcessor :: getResponseData() :: ADD or UPDATE called :: " + addMonitor);
				RUMDataCache.updateCache(addMonitor);
			}

		} catch (Exception ex) {
			RUMLog.log("APMACCESSLOG", " DataProcessor :: getResponseData() :: Exception while updating monitor config details :: " + response + " :: Message :: " + ex.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		}
	}

}
