/*
 * Starts the agent process: it prepares a logs directory under server.home, creates a lock file,
 * loads configuration, starts logging and the async web server adapter, and caches the script and
 * geolocation API. With a non-empty API key it schedules log rotation every day, plus a data push
 * every pollInterval minutes when the monitor configuration enables collection. A shutdown hook
 * then removes the lock file, writes any buffered servlet metrics to disk and stops both
 * schedulers. Any exception during startup is logged, not rethrown.
 */
package com.calvodex.appmanager.rum.server.startup;

import com.calvodex.appmanager.rum.server.cache.RUMDataCache;
import com.calvodex.appmanager.rum.server.datahandler.DataProcessor;
import com.calvodex.appmanager.rum.server.servlets.RUMDataServlet;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.FileUtil;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.LogRotator;
import com.calvodex.appmanager.rum.server.util.RUMLog;
import com.zoho.wms.asyncweb.server.AsyncWebServerAdapter;

import java.io.File;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StartServer {
    
    public static void main(String[] args) {
        try {
            // If server.home is unset, string concatenation turns the null into the text "null",
            // so logs go to a relative "null" directory; logfile.dir is set before the logger is
            // initialized below.
            String logDir = System.getProperty("server.home") + File.separator + "logs";
            File logsDirectory = new File(logDir);
            logsDirectory.mkdir();
            System.setProperty("logfile.dir", logDir);
            // The lock file is relative to the working directory, and deleteOnExit is registered
            // only when this run created it; the shutdown hook deletes it in either case.
            File lckFile = new File("rum.lck");
            if(!lckFile.exists()) {
                lckFile.createNewFile();
                lckFile.deleteOnExit();
            }
            // Constants.init runs before the logger exists, so its returned trace is held and
            // written to STDERR only after initLogger, and only when it is non-null.
            String initTrace = Constants.init();
            RUMLog.initLogger();
            RUMLog.log("CONFIG", getGeneralInformation());
            if (initTrace != null) {
                RUMLog.log("STDERR", initTrace);
            }
            AsyncWebServerAdapter.initialize();
            RUMLog.log("AGENTLOG", " StartServer :: main() :: RUM Agent Started Successfully!");
            Constants.updateRUMScriptInCache();
            Constants.updateGeoLocationAPIInCache();

            RUMLog.log("CONFIG", " RUM Agent version = " + Constants.rum_version);
            RUMLog.log("CONFIG", " RUM Agent protocol = " + Constants.rum_agent_protocol);
            RUMLog.log("CONFIG", " RUM Agent debug enabled = " + Constants.rumDebug);
            RUMLog.log("CONFIG", " AppManager URL = " + Constants.apm_url);

            // Both executors are created before the key check, so the shutdown hook always has two
            // schedulers to stop, even when nothing was scheduled.
            ScheduledExecutorService pushRUMDataTask = Executors.newScheduledThreadPool(1);
            ScheduledExecutorService logrotationTask = Executors.newScheduledThreadPool(1);

            // An empty key stops collection for the process lifetime: the flag and error message
            // are set and neither task is scheduled.
            if (Constants.isEmpty(Constants.apm_apikey)) {
                Constants.rum_stop_datacollection = true;
                Constants.errorMessage = "INVALID KEY";
                RUMLog.log("AGENTLOG", " StartServer :: main() :: RUM API Key is invalid :: Please provide valid API Key in AppServer.properties. Refer KB - https://kb.example/articles/rum-agent-faq");
            } else {
                boolean startDataCollection = RUMDataCache.populateAllMontorConfigDetails();
                if (startDataCollection) {
                    RUMLog.log("AGENTLOG", " StartServer :: main() :: Starting Data processor");
                    DataProcessor pushRUMData = new DataProcessor();
                    // An initial delay of 0 runs the first push at once, then repeats every
                    // pollInterval minutes; with a pollInterval of 5, runs start at minutes 0, 5,
                    // 10 and so on.
                    pushRUMDataTask.scheduleAtFixedRate(pushRUMData, 0, Constants.pollInterval, TimeUnit.MINUTES);
                }
                LogRotator logRotator = new LogRotator();
                // 1440 minutes is 24 hours, so the first rotation happens one day after startup;
                // it is scheduled whenever a key exists, even if collection was not started.
                logrotationTask.scheduleAtFixedRate(logRotator,  1440, 1440, TimeUnit.MINUTES);
            }
            // The hook is registered only if every step above succeeded; an exception earlier
            // skips it, so the lock file is then left to deleteOnExit.
            registerForShutDown(pushRUMDataTask, logrotationTask);
        } catch (Exception e) {
            RUMLog.log("AGENTLOG", " StartServer :: main() :: Exception while starting RUM Agent :: Message :: " + e.getMessage());
            RUMLog.log("STDERR", LogConstants.getStackTrace(e));
        }
    }

    public static void registerForShutDown(ScheduledExecutorService pushRUMDataTask, ScheduledExecutorService logrotationTask) {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    File lckFile = new File("rum.lck");
                    if (lckFile.exists()) {
                        lckFile.delete();
                    }
                } catch (Exception e) {
                    RUMLog.log("STDERR", LogConstants.getStackTrace(e));
                }
                try {
                    RUMLog.log("AGENTLOG", " StartServer :: registerForShutDown() :: Shutdown Agent called!");
                    // Both buffers are read and written while holding the RUMDataServlet class
                    // monitor; the size checks skip empty buffers so no file is touched for them.
                    synchronized (RUMDataServlet.class) {
                        if (RUMDataServlet.dataMetrics.size() > 0) {
                            FileUtil.writeToFile(Constants.DATA_FILE, RUMDataServlet.dataMetrics.toString(), StandardOpenOption.WRITE);
                        }
                        if (RUMDataServlet.traceMetrics.size() > 0) {
                            FileUtil.writeToFile(Constants.TRACE_FILE, RUMDataServlet.traceMetrics.toString(), StandardOpenOption.WRITE);
                        }
                    }
                    // shutdown stops further scheduled runs but does not wait for a run already in
                    // progress to finish.
                    pushRUMDataTask.shutdown();
                    logrotationTask.shutdown();
                } catch (Exception ex) {
                    RUMLog.log("AGENTLOG", " StartServer :: registerForShutDown() :: Shutdown Failed :: Message :: " + ex.getMessage());                    
                    RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
                }
            }
        });
    }
    
    /**
     * Builds one multi-line block of operating system and JVM properties, each line tab-indented
     * and ended with the platform line separator, for the CONFIG log at startup.
     */
    private static String getGeneralInformation() {
        String lineSep = System.getProperty("line.separator");
        StringBuilder toReturn = new StringBuilder();
        toReturn.append("\t  ").append("********** General Information **********").append(lineSep);
        toReturn.append("\t  ").append("OS Name = ").append(System.getProperty("os.name")).append(lineSep);
        toReturn.append("\t  ").append("OS Version = ").append(System.getProperty("os.version")).append(lineSep);
        toReturn.append("\t  ").append("OS Architecture = ").append(System.getProperty("os.arch")).append(lineSep);
        toReturn.append("\t  ").append("Java Version = ").append(System.getProperty("java.version")).append(lineSep);
        toReturn.append("\t  ").append("Java Vendor = ").append(System.getProperty("java.vendor")).append(lineSep);
        toReturn.append("\t  ").append("Java Specification = ").append(System.getProperty("java.specification.name")).append(lineSep);
        toReturn.append("\t  ").append("Java Specification Version = ").append(System.getProperty("java.specification.version")).append(lineSep);
        toReturn.append("\t  ").append("Java VM Name = ").append(System.getProperty("java.vm.name")).append(lineSep);
        toReturn.append("\t  ").append("Java VM Information = ").append(System.getProperty("java.vm.info")).append(lineSep);
        return toReturn.toString();
    }
}
