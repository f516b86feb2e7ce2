package com.dorvatix.services.processor;

import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.db.ConnectionPool;
import com.dorvatix.db.DBFactory;
import com.dorvatix.logging.DILogger;
import com.dorvatix.schemamigration.UpdaterService;
import com.dorvatix.utils.Settings;
import com.mysql.jdbc.exceptions.jdbc4.CommunicationsException;

import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Thread ids are offsets from NUM_THREADS: accounts +1, MaxMind +2, controller +3, updater +4. The
 * processor thread uses 1.
 */
public class MainProcessor {
    
	private static Map<Integer, Thread> childThreads = new HashMap<Integer, Thread>();  
	private static final int NUM_THREADS = Settings.getNumThreads();
	private static final DILogger LOG = new DILogger(MainProcessor.class.getName());
	
	private MainProcessor() {
	}
	
    /**
     * Main method.  
     * 1st: Check MySQL connectivity and wait if it's not available
     * 2nd: Start the account thread. This thread is in charge of keeping the account and PageViewLimit information up to date
     * 3rd: Performs an SQL update if necessary
     * 4th: Starts MaxMind update and DynamicProcessorThread
     * 5th: Start the Processor Controller Thread, that will keep track of the files being received
     */
    public static void main(String[] args) {

    	// Prints the manifest Build-Number without touching the database. Run with java -jar, the
    	// first manifest the class loader finds is the jar's own.
    	if (args.length > 0 && args[0].equals("--version")) {
    		Class clazz = MainProcessor.class;
    		ClassLoader cl = clazz.getClassLoader();
    		try {
    			URL url = cl.getResource("META-INF/MANIFEST.MF");
    			Manifest manifest = new Manifest(url.openStream());
    			Attributes attr = manifest.getMainAttributes();
    			String value = attr.getValue("Build-Number");
    			System.out.println(value);
    		} catch (IOException ex) {
    			LOG.severe("Exception while reading the build number", ex);
    		}
    	} else {
    		boolean result = false;
    		try {
    			//1st: Check MySQL connectivity and wait if it's not available
    			MainProcessor.checkConnection();
    			
    			//2nd: Start the account thread
    			AccountThread acc = new AccountThread(NUM_THREADS + 1);
    			Thread accountThread = new Thread(acc);
    			accountThread.start();
    			childThreads.put(NUM_THREADS + 1, accountThread);
	
    			//3rd: Perform an SQL update if necessary
    			UpdaterService updater = new UpdaterService(NUM_THREADS + 4);
    			
    			// only main processing server will update db
    			if (Settings.getMainProcessingServer().equals(ConnectionPool.getHostname())) {
    				List<AccountInfo> accounts = acc.getAccountService().getAllAccountInfoList();
    				// A null list means the account thread has not loaded accounts yet; it is
    				// polled every minute.
    				while (accounts == null) {
    					LOG.forceLog("Accounts is not ready, wait 1 minute");
    					Thread.sleep(60000);
    					accounts = acc.getAccountService().getAllAccountInfoList();
    				}
    				result = updater.performUpdate(accounts);
    			} else {
    				// Other servers wait 5 s, then poll every 2 s until the main server finishes
    				// the update. result is then always true.
    				Thread.sleep(5000);
    				while (!updater.isUpdateFinished()) {    					
    					LOG.forceLog("Waiting for SQL update to be finished on main processor...");
    					Thread.sleep(2000);	                			
    				}
    				result = true;
    			}	    	            		
    			
    			//4th: Start MaxMind update and the DynamicProcessorThread
	        	if (result) {
	        		LOG.forceLog("SQL update is finished without errors"); 
	        		
		        	MaxMindUpdate mxUpdater = new MaxMindUpdate(NUM_THREADS + 2);	        
	            	mxUpdater.start();
	            	childThreads.put(NUM_THREADS + 2, mxUpdater);
	            	
	            	DynamicProcessorThread t = new DynamicProcessorThread(1);
	            	t.start();
	            	childThreads.put(1, t);
	            	
	            	// 5th: Start the Processor Controller Thread, that will keep track of the files being received
	            	ProcessorControllerThread controller = new ProcessorControllerThread(NUM_THREADS + 3, t);
	            	controller.start();
	            	childThreads.put(NUM_THREADS + 3, controller);
	            	
	            } else {
	            	LOG.severe("An error has happened on SQL update, please review log");
	            }
        
	        	// The hook is registered even when the update failed and no processing thread
	        	// started.
	        	Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownThread(childThreads)));
    		} catch (Exception e) {
    			LOG.severe("Exception on main processor", e);
    		}
    	}
    	
    }
    
    /**
     * Check if it's possible to get a connection from MySQL
     */
    public static void checkConnection() throws SQLException, InterruptedException {
    	DBInfo c = new DBInfo();
    	c.setHost(Settings.getDbUrl());
    	c.setDaAccount("da-xxxxx");
    	c.setUsername(Settings.getDbUsername());
    	c.setPassword(Settings.getDbPassword());
    	Connection conn = null;
    	int retry = 1;
    	// Only CommunicationsException is retried, every 2 s with no limit. Any other SQLException
    	// propagates and aborts startup in main.
    	while (conn == null) {
    		try { 
    			conn = DBFactory.openConnection(c);
    		}
    		catch (CommunicationsException e) {
    			LOG.info(String.format("Cannot get MySQL connection on %d attempt, will retry in 2 sec", retry));
    			retry++;
    			Thread.sleep(2000);
    			
    		}
    	}
    	c.setConnection(conn);
    	DBFactory.close(conn);
    }

}
