/*
 * Holds the RUM agent's process-wide settings as static fields and fills them from files under the
 * directory named by the server.home system property. init reads AppServer.properties and sets the
 * agent, APM server, proxy and geolocation fields. It moves plain-text secrets into encrypted
 * properties through readEncryptedKey and builds defaultURI and monitoConfigURL, so it has to run
 * before the URL and geolocation methods. updateGeoLocationAPIInCache relies on the geo_api_type
 * that init sets. getPushRUMDataUrl reads the rum_stop_datacollection and errorMessage state that
 * isValidAPMResponse writes. Encryption keys come from a serialized instance file that is created
 * on first use.
 */
package com.calvodex.appmanager.rum.server.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Constants {
	public static boolean demo_setup = false;
	public static int pollInterval = 1;
	
	//paths	
	public static final String AGENT_HOME = System.getProperty("server.home");
	/**
	 * These paths are built once, at class load, from AGENT_HOME; if server.home is unset, the
	 * concatenation starts with the text "null".
	 */
	public static final String METRICS_FOLDER = AGENT_HOME + File.separator + "Metrics";
	public static final String DATA_FILE = METRICS_FOLDER + File.separator + "DataMetrics.txt";
	public static final String TRACE_FILE = METRICS_FOLDER + File.separator + "TraceMetrics.txt";
	
	//Properties
	public static final String APPSERVER_CONF_FILE = AGENT_HOME + File.separator + "conf" + File.separator + "AppServer.properties";
	
	private static final String KEYSTORE_PROPERTIES_FILE = AGENT_HOME + File.separator + "conf" + File.separator + "sslcerts" + File.separator + "rumagent.properties";
	private static final String RUM_INSTANCE_FILE = AGENT_HOME + File.separator + "conf" + File.separator + "ruminstance.ser";	
	
	//rum agent
	public static String rum_agent_protocol = "http";
	/**
	 * Also the fallback init uses when apm.rum.version cannot be parsed.
	 */
	public static int rum_version = 2;
	private static String rum_agent_hostname = "localhost";
	private static String rum_agent_ip = "localhost";
	public static String rum_agent_port = "";
	public static String rum_agent_id = "";
		
	//APM server details
	public static String apm_host;
	/**
	 * Set only by init, which falls back to 8443 when the property is missing or not a number.
	 */
	public static int apm_https_port;
	public static final String APM_PROTOCOL = "https";
	public static boolean rumDebug = false;
	public static String apm_apikey;
	public static String apm_url;
	
	//Proxy details
	public static String proxy_host;
	public static int proxy_port;
	public static String proxy_scheme;
	public static String proxy_authscheme;
	public static String proxy_username;
	public static String proxy_password;
	
	//geolocation API resource
	public static int geo_api_type = 0;
	public static String geo_api_url;
	public static String geo_api_response_type;
	public static String geo_api_countryKey;
	public static String geo_api_countryCodeKey;
	public static String geo_api_ispKey;
	public static String geo_api_ipKey;
	
	/**
	 * Filled only on the static geolocation path (geo_api_type 0); nothing here clears either
	 * collection, so entries accumulate across calls.
	 */
	public static final Map<String, String> COUNTRY_NAME_MAP = new HashMap<String, String>();
	public static final List<IPBean> IP_BEAN_LIST = new ArrayList<IPBean>();
	
	public static String rum_script="";
	/**
	 * Reads the file line by line and appends "\n" to each line, so the cached script always ends
	 * with a newline even if the file does not.
	 */
	public static void updateRUMScriptInCache()
	{
		//The name of the file to open.
        String fileName = AGENT_HOME+File.separator+"webengine"+File.separator+"default"+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"RUMScript.js";
        BufferedReader br=null;
        try 
        {
            // FileReader reads text files in the default encoding.
            FileReader fileReader =new FileReader(fileName);

            // Always wrap FileReader in BufferedReader.
            br = new BufferedReader(fileReader);
            String line = null;
            StringBuffer rum_script_buffer=new StringBuffer();
    
            while((line = br.readLine()) != null) 
            {
            	rum_script_buffer.append(line+"\n");
            }  
            // Assigned only after the whole file is read, so a failure part-way leaves the
            // previously cached script in place.
            rum_script=rum_script_buffer.toString();
        }
        catch(Exception ex) 
        {
        	RUMLog.log("AGENTLOG"," Constants :: updateRUMScriptInCache() :: "
        			+ "Exception while reading and storing RUMScript.js :: Message :: "+ex.getMessage());
        	RUMLog.log("AGENTLOG"," Constants :: updateRUMScriptInCache() :: "+ "Kindly restart RUM Agent!");
        	RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
        }
        finally
        {
        	if(br!=null)
        	{
        		try
        		{
        			br.close();
        		}
        		catch(Exception e)
        		{
        			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
        		}
        	}
        }
	}
	
	/**
	 * Type 0 means the static country mapping, a positive type means an entry in
	 * GeolocationAPIResources.xml, and a negative type loads neither.
	 */
	public static void updateGeoLocationAPIInCache() {
		RUMLog.log("CONFIG", " RUM Agent GEO API type = " + geo_api_type);

		if (geo_api_type > 0) {
			getUserGeoAPIResourceDetails();
		}
		
		// A separate if rather than else: getUserGeoAPIResourceDetails resets geo_api_type to 0
		// when it finds no usable entry, and this check then loads the static mapping as the
		// fallback.
		if(geo_api_type == 0)
		{
			getStaticIPLocationMappingDetails();
		}
	}
	
	/**
	 * Copies the attributes of the first GEO-API-DETAILS element whose resource attribute equals
	 * geo_api_type; an attribute that is absent comes back from DOM as an empty string.
	 */
	private static void getUserGeoAPIResourceDetails() {
		boolean geoAPIDetailsUpdated = false;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Turns off external entity resolution, so entity references in the config XML cannot
			// pull in outside files or URLs.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			File geoAPIResourceFile = new File(AGENT_HOME + File.separator + "conf" + File.separator + "GeolocationAPIResources.xml");
			Document doc = db.parse(geoAPIResourceFile);
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("GEO-API-DETAILS");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element node = (Element) nodeList.item(i);
				// A non-numeric resource attribute throws here, which ends the loop and leads to
				// the static fallback in finally.
				int resource = Integer.parseInt(node.getAttribute("resource"));
				if (geo_api_type == resource) {
					RUMLog.log("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Resource present!");
					geo_api_url = node.getAttribute("url");
					geo_api_response_type = node.getAttribute("responseType");
					geo_api_countryKey = node.getAttribute("countryKey");
					geo_api_countryCodeKey = node.getAttribute("countryCodeKey");
					geo_api_ispKey = node.getAttribute("ispKey");
					geo_api_ipKey = node.getAttribute("ipKey");
					geoAPIDetailsUpdated = true;
					break;
				}
			}
			
			RUMLog.debug("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Gelocation API URL :: "+geo_api_url);
			RUMLog.debug("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Gelocation API Response type :: "+geo_api_response_type);
			RUMLog.debug("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Gelocation API Country key :: "+geo_api_countryKey+" :: Country code key :: "+geo_api_countryCodeKey);
			RUMLog.debug("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Gelocation API ISP Key :: "+geo_api_ispKey);
			RUMLog.debug("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Gelocation API IP Key :: "+geo_api_ipKey);
		} catch (Exception e) {
			RUMLog.log("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Exception in reading Geo location API resources :: Message :: "+e.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		} finally {
			// Runs on no match as well as on an exception; for example, geo.api.type=3 with only
			// resources 1 and 2 in the file sets the type back to 0.
			if (!geoAPIDetailsUpdated) {
				geo_api_type = 0;
				RUMLog.log("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Geo location API resources :: "
						+ "Invalid format :: Going to use static GEO API Resource "
						+ ":: Type :: "+geo_api_type);
			}
		}
	}
	
	/**
	 * Two independent stages: the country-name XML, then the IP-range CSV; a failure in the first
	 * still lets the second run.
	 */
	private static void getStaticIPLocationMappingDetails() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			File geolocationFile = new File(AGENT_HOME + File.separator + "conf" + File.separator + "GeoLocations.xml");
			Document doc = db.parse(geolocationFile);
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("GeoLocation");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element node = (Element) nodeList.item(i);
				// A repeated country_code overwrites the name stored by an earlier element.
				COUNTRY_NAME_MAP.put(node.getAttribute("country_code"), node.getAttribute("country_name")); 
			}
			
		} catch (Exception e) {
			RUMLog.log("AGENTLOG", " Constants :: getStaticIPLocationMappingDetails() :: Exception in reading Geo location XML file");
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
		
		BufferedReader br=null;
    	try 
    	{
    		File countrycode_csv_file = new File(AGENT_HOME + File.separator + "conf" + File.separator + "CountryCode.csv");
    		br = new BufferedReader(new FileReader(countrycode_csv_file));
    		String line=null;
    		while((line=br.readLine())!=null)
    		{
    			// Each line gives start range, end range and country code, for example "a,b,c";
    			// extra tokens are ignored, and a line with fewer than three throws, which stops
    			// reading but keeps the rows already added.
    			String tokens[] = line.split(",");
    			IPBean bean = new IPBean();
    			bean.setStartRange(tokens[0]);
    			bean.setEndRange(tokens[1]);
    			bean.setCountryCode(tokens[2]);
    			IP_BEAN_LIST.add(bean);
    		}
		} catch (Exception e) {
			RUMLog.log("AGENTLOG", " Constants :: getStaticIPLocationMappingDetails() :: Exception in reading Country code.csv");
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
    	finally
    	{
    		if(br!=null)
    		{
    			try
    			{
    				br.close();
    			}
    			catch(Exception ex)
    			{
    				RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
    			}
    		}
    	}
	}
	
	/**
	 * Returns null on success, or the stack trace of the exception that stopped reading the conf
	 * file; the URLs in finally are still built from whatever fields were set by then, nulls
	 * included.
	 */
	public static String init() {
		String initTrace=null;
		Properties apmPortsProps;
		boolean rewriteProps =false;
		// returns the keys in sorted order
		apmPortsProps = new Properties() {
			@Override
			public synchronized Enumeration<Object> keys() {
				return Collections.enumeration(new TreeSet<Object>(super
						.keySet()));
			}
		};
		// A missing conf file throws into the outer catch before any setting is read, leaving
		// rewriteProps false so nothing is written back.
		try (FileInputStream confStream = new FileInputStream(new File(APPSERVER_CONF_FILE))) {
			apmPortsProps.load(confStream);
			//Informtion about demoenvironment
			try {
				// Both values share one try, so an unparsable poll interval leaves demo_setup
				// already updated and pollInterval at its previous value.
				demo_setup = Boolean.parseBoolean(apmPortsProps.getProperty("apm.rum.demo", "false"));
				pollInterval = Integer.parseInt(apmPortsProps.getProperty("apm.rum.poll.interval", "1"));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			//rum version
			try
			{
				// The default is the current rum_version, so a missing key keeps it and an
				// unparsable one resets it to 2.
				rum_version = Integer.valueOf(apmPortsProps.getProperty("apm.rum.version", rum_version+""));
			}
			catch(Exception e)
			{
				rum_version = 2;
			}
			
			try {
				// An empty or absent apm.rum.agentname falls back to the machine's host name, and
				// to "localhost" if that lookup fails.
				rum_agent_hostname = apmPortsProps.getProperty("apm.rum.agentname", "");
				if("".equals(rum_agent_hostname))
				{
					rum_agent_hostname = InetAddress.getLocalHost().getHostName();
				}
			} catch (Exception e) {
				rum_agent_hostname = "localhost";
			}
			try{
				// The agent IP always comes from the local host; no property overrides it.
				rum_agent_ip = InetAddress.getLocalHost().getHostAddress(); 
			}catch(Exception e){
				rum_agent_ip = "localhost";
			}
			try{
				// Only switches the protocol to https; a false value leaves the field as it
				// already is.
				boolean isHttps = Boolean.parseBoolean(apmPortsProps.getProperty("apm.rum.isHttps","false"));
				if(isHttps)
					rum_agent_protocol = "https";
			} catch (Exception e) {
				rum_agent_protocol = "http";
			}
			
			try{
				rumDebug = Boolean.parseBoolean(apmPortsProps.getProperty("apm.rum.debug","false"));
			} catch (Exception e) {
				rumDebug = false;
			}
			
			
			//APM details
			apm_host = apmPortsProps.getProperty("apm.host", "localhost").replace("\"", "");
			try {
				apm_https_port = Integer.valueOf(apmPortsProps.getProperty("apm.https.port", "8443").replace("\"", ""));
			} catch (Exception e) {
				apm_https_port = 8443;
			}
			// rewrite is true when the plain API key was just encrypted into apmPortsProps, which
			// tells finally to save the file.
			Properties keyprops = readEncryptedKey(apmPortsProps, "apm.apikey", "apm.apikey.encrypted");
			apm_apikey = keyprops.getProperty("value");
			rewriteProps = Boolean.parseBoolean(keyprops.getProperty("rewrite"));
			apm_url = APM_PROTOCOL + "://" + apm_host + ":" + apm_https_port;
			
			//Proxy details
			boolean proxyRequired = Boolean.parseBoolean(apmPortsProps.getProperty("proxy.required", "false"));
			// Proxy fields are set only when proxy.required is true; otherwise they keep their
			// earlier values, null or 0 on first run.
			if(proxyRequired)
			{
				proxy_host = apmPortsProps.getProperty("proxy.host", "");
				try{
					// A missing or non-numeric port leaves proxy_port unchanged.
					proxy_port = Integer.parseInt(apmPortsProps.getProperty("proxy.port"));
				}catch(Exception ex){
					
				}
				try {
					proxy_scheme = Boolean.valueOf(apmPortsProps.getProperty("proxy.ishttps", "false")) ? "https" : "http";
				} catch(Exception ex) {
					proxy_scheme = "http";
				}
				proxy_authscheme = apmPortsProps.getProperty("proxy.authscheme", "");
				proxy_username = apmPortsProps.getProperty("proxy.username", "");
				
				keyprops = readEncryptedKey(apmPortsProps, "proxy.password", "proxy.password.encrypted");
				proxy_password = keyprops.getProperty("value");
				// Keeps a true result from the API key step, so a proxy password that needed no
				// encryption cannot cancel saving the newly encrypted API key.
				if(rewriteProps == false)
				{
					rewriteProps = Boolean.parseBoolean(keyprops.getProperty("rewrite"));
				}
			}
			
			//GeoLocation API Details
			try {
				geo_api_type = Integer.valueOf(apmPortsProps.getProperty("geo.api.type", "0"));
			} catch (Exception e) {
				geo_api_type = 0;
			}
			
		} 
		catch (Exception e) 
		{
			initTrace = LogConstants.getStackTrace(e);
		}
		finally
		{
			//store the modified properties
			if(rewriteProps)
			{
				try {
					apmPortsProps.store(new FileOutputStream(APPSERVER_CONF_FILE), null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			// For example, apikey k1, version 2 and agent host1 give
			// "apikey=k1&version=2&agentName=host1".
			defaultURI = "apikey="+apm_apikey+"&version="+rum_version+"&agentName="+rum_agent_hostname;
			monitoConfigURL = apm_url+"/rum/getmonitorconfig?method=getmonitorconfig&"+defaultURI+"&agentIP="+rum_agent_ip;
		}
		return initTrace;
	}
	
	public static final String ACCEPT_HEADER_NAME = "Accept";
	public static final String ACCEPT_HEADER_VALUE = "*/*";
	public static final String CONTENT_TYPE_HEADER_VALUE = "*/*";
	public static final String DATA_METRICS_URL = "rum/data";
	public static final String TRACE_METRICS_URL = "rum/trace";
	public static final String DATA_METRICS = "DataMetrics";
	public static final String TRACE_METRICS = "TraceMetrics";
	
	/**
	 * Empty until init runs; getPushRUMDataUrl appends it to every push URL.
	 */
	private static String defaultURI = "";
	public static String monitoConfigURL="";
	
	public static String errorMessage = "";
	/**
	 * Set to true by isValidAPMResponse on a refused response; nothing here sets it back to false.
	 */
	public static boolean rum_stop_datacollection = false;
	public static final String KEY_NOT_FOUND="KEY NOT FOUND";
	public static final String UNMANAGED_MONITOR="MONITOR IS EITHER UNMANAGED OR UNDER MAINTENANCE IN APPMANAGER";
	public static final String APPMANGER_NOT_REACHABLE="APPMANAGER NOT REACHABLE";
	
	/**
	 * Valid only when RESULT is "SUCCESSFUL". Otherwise a non-empty MESSAGE stops data collection
	 * and is kept in errorMessage. Unparsable JSON, or a missing RESULT or MESSAGE key, throws and
	 * stores "INVALID RESPONSE" without touching the stop flag.
	 */
	public static boolean isValidAPMResponse(String responseFromAPM) {
		boolean isValid = false;
		
		try {
			JSONObject response = new JSONObject(responseFromAPM);
			if ("SUCCESSFUL".equals(response.getString("RESULT"))) {
				isValid = true;
			} else {
				String message = response.getString("MESSAGE");
				if (!"".equals(message) && message != null) {
					rum_stop_datacollection = true;
					errorMessage = message;
				}
			}
		} catch (Exception ex) {
			errorMessage = "INVALID RESPONSE";
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		}
		
		return isValid;
	}
	
	public static String getPushRUMDataUrl() {
		boolean fetchAllMonitorDetails = false;
		// Example tail: "&agentId=7&agentPort=9090&fetchall=false".
		if(rum_stop_datacollection && APPMANGER_NOT_REACHABLE.equals(errorMessage)){
			fetchAllMonitorDetails = true;
		}
		
				
		return apm_url+"/rum/pushrumdata?method=pushrumdata&"+defaultURI+"&agentId="+rum_agent_id+
				"&agentPort="+rum_agent_port+
				"&fetchall="+fetchAllMonitorDetails;
	}
	
	//***************************************************************************SSL Communication**************************************************************//
	
	public static Properties getKeyStoreDetails()
	{
		Properties keystoreDetails = new Properties();
		
		String keypass="";
		try
		{
			// Its return value is discarded: the call ensures the instance file exists, and
			// readEncryptedKey fetches the key again itself.
			getEncryptionKey();
			Properties sslCertProps = new Properties();
			sslCertProps.load(new FileInputStream(new File(KEYSTORE_PROPERTIES_FILE)));
			// If the file lacks a keystore entry, setProperty with a null value throws, and the
			// method returns with keypass empty.
			keystoreDetails.setProperty("keystore", sslCertProps.getProperty("keystore"));
			
			Properties keyprops = readEncryptedKey(sslCertProps, "keypass", "encryptedkeypass");
			keypass = keyprops.getProperty("value");
			// Saves the file only when a plain keypass was just replaced by encryptedkeypass.
			if(Boolean.parseBoolean(keyprops.getProperty("rewrite")))
			{
				sslCertProps.store(new FileOutputStream(KEYSTORE_PROPERTIES_FILE), null);
			}
		} catch(Exception ex){
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		}
		
		// Always set, as an empty string after any failure above.
		keystoreDetails.setProperty("keypass", keypass);
		
		return keystoreDetails;
	}
	
	/**
	 * Loads the serialized instance if the file exists, otherwise creates one and saves it so
	 * later calls and restarts use the same key; any failure, including a failed save, returns
	 * null.
	 */
	public static String getEncryptionKey(){
		RUMInstance rumInstance = null;
		String key = null;
		try{
			if(new File(RUM_INSTANCE_FILE).exists()){
				rumInstance = RUMInstance.read(RUM_INSTANCE_FILE);
			} else{
				rumInstance = RUMInstance.getNewInstance();
				//create a new file
				RUMInstance.write(RUM_INSTANCE_FILE, rumInstance);
			} 
			key = rumInstance.getEncryptionKey();
		} catch (Exception ex){
			ex.printStackTrace();
		}
		
		return key;
	}
	
	public static boolean isEmpty(String value) {
		// The literal text "null" also counts as empty, as when a property was stored as key=null.
		return value == null || "".equals(value) || "null".equals(value);
	}
	
	//***************************Private methods*****************************//
	private static Properties readEncryptedKey(Properties props, String keyname, String encryptedKeyName) {
		Properties toReturn = new Properties();
		
		String keyvalue = "";
		boolean rewrite = false;
		
		String encryptionKey = getEncryptionKey();
		String value = props.getProperty(encryptedKeyName);
		
		if(isEmpty(value)) {
			value = props.getProperty(keyname);
			if(isEmpty(value)) {
				RUMLog.log("STDOUT"," Constants :: readEncryptedKey() :: "+keyname+" is Empty!");
			} else {
				if("apm.apikey".equals(keyname)) {
					value = value.replace("\"", "");
				}
				
				String encryptedKey = AES256Util.encrypt(value, encryptionKey);
				if(!isEmpty(encryptedKey)) {
					props.setProperty(encryptedKeyName, encryptedKey);
					props.remove(keyname);
					rewrite = true;
					keyvalue = value;
				}
			}
		}else {
			keyvalue = AES256Util.decrypt(value, encryptionKey);
		}
		
		toReturn.setProperty("value", keyvalue);
		toReturn.setProperty("rewrite", ""+rewrite);
	
		return toReturn;
	}
	
}
