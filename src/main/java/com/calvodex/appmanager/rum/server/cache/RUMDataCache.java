/*
 * Keeps the monitor configuration, keyed by appKey, in static maps shared across threads, along
 * with the sets of keys marked unmanaged or under maintenance. populateAllMontorConfigDetails does
 * the first fetch and load. Later changes come through updateCache and removeKeyFromCache, which
 * DataProcessor calls when it handles a reply. Fetch failures show in the return value and in
 * global flags in Constants.
 */
package com.calvodex.appmanager.rum.server.cache;

import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.HTTPClient;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class RUMDataCache {

	/**
	 * getMonitorConfig returns the stored object itself, so any change a caller makes to it is
	 * seen by every later reader.
	 */
	private static ConcurrentHashMap<String, JSONObject> monitorConfig = new ConcurrentHashMap<String, JSONObject>();
	public static ConcurrentHashMap<String, String> unManagedMonitors = new ConcurrentHashMap<String, String>();
	public static ConcurrentHashMap<String, String> underMaintenanceMonitors = new ConcurrentHashMap<String, String>();

	public static void removeKeyFromCache(String appKey) {

		// ConcurrentHashMap.remove throws on a null key, hence the guard.
		if (appKey != null) {
			RUMLog.log("DATACACHE", " RUMDataCache :: removeKeyFromCache() :: Removing key from cache :: " + appKey);
			monitorConfig.remove(appKey);
		}

	}

	public static JSONObject getMonitorConfig(String appKey) {
		return monitorConfig.get(appKey);
	}

	public static boolean populateAllMontorConfigDetails() {
		return fetchMonitorConfigDetails(null);
	}

	private static boolean fetchMonitorConfigDetails(String rumKey) {

		boolean startDataCollection = true;
		int responseCode = 0;
		try {

			RUMLog.log("APMACCESSLOG", " RUMDataCache :: fetchMonitorConfigDetails() :: Going to fetch monitor config details from AppManager :: " + Constants.apm_url);
			HTTPClient client = new HTTPClient(Constants.monitoConfigURL);
			client.createClient();
			client.doGet();
			responseCode = client.getResponseCode();
			if (responseCode == 200) {
				String responseFromAPM = client.getResponse().trim();
				RUMLog.log("APMACCESSLOG", " RUMDataCache :: fetchMonitorConfigDetails() :: Response from AppManager :: " + responseFromAPM);
				// A reply that fails this check returns false but, unlike a non-200 status, leaves
				// rum_stop_datacollection unchanged.
				if (Constants.isValidAPMResponse(responseFromAPM)) {
					JSONObject response = new JSONObject(responseFromAPM);
					Constants.rum_agent_id = response.getString("AGENTID");
					JSONObject object = response.getJSONObject("DATA");
					updateCache(object);
				} else {
					RUMLog.log("AGENTLOG", " Data Collection Stopped! :: Due to :: <---------------- " + responseFromAPM + "------------------->");
					startDataCollection = false;
				}
			}
			client.close();
		}catch(Exception ex) {
			startDataCollection = false;
			RUMLog.log("APMACCESSLOG", " RUMDataCache :: fetchMonitorConfigDetails() :: Exception while getting monitor config details");
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		}
		// Also reached when an exception was thrown before a status was read, because responseCode
		// is then still 0.
		if(responseCode != 200) {
			RUMLog.log("APMACCESSLOG", " RUM Agent failed to connect to AppManager :: Kindly verify AppManager details in AppServer.properties and check if AppManager is reachable");
			Constants.errorMessage = Constants.APPMANGER_NOT_REACHABLE;
			Constants.rum_stop_datacollection = true;
			startDataCollection = false;
		}
		RUMLog.log("DATACACHE", " RUMDataCache :: fetchMonitorConfigDetails() :: Monitor config details in cache after first startup :: " + monitorConfig);
		
		return startDataCollection;
	}

	public static void updateCache(JSONObject object) {
		try {
			// Entries are added or overwritten one at a time, and cached keys not in object stay.
			// A value that is not a JSON object throws on the cast: earlier entries stay applied
			// and later ones are skipped.
			Iterator<String> keys = object.keys();
			while(keys.hasNext()) {
				String appKey = keys.next();
				JSONObject configDetails = (JSONObject) object.get(appKey);
				monitorConfig.put(appKey, configDetails);
			}
		} catch (Exception e) {
			RUMLog.log("DATACACHE", " RUMDataCache :: updateCache() :: Exception in setting monitor config data in cache :: Message :: " + e.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
		RUMLog.log("DATACACHE", " Monitor config details in cache :: " + monitorConfig);
	}

}
