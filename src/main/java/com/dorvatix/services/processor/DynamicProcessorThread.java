package com.dorvatix.services.processor;

import com.dorvatix.base.ControlledThread;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.beans.DataFile;
import com.dorvatix.beans.ProcessorData;
import com.dorvatix.db.ConnectionPool;
import com.dorvatix.db.DBFactory;
import com.dorvatix.enums.ProcessorErrors;
import com.dorvatix.exceptions.BaseException;
import com.dorvatix.logging.DILogger;
import com.dorvatix.services.accounts.AccountException;
import com.dorvatix.services.accounts.AccountService;
import com.dorvatix.services.config.ConfigService;
import com.dorvatix.services.files.FileTransferService;
import com.dorvatix.services.filtering.FilterService;
import com.dorvatix.services.filtering.FilteringException;
import com.dorvatix.services.filtering.beans.ProcessorResults;
import com.dorvatix.services.stats.StatsException;
import com.dorvatix.services.stats.StatsService;
import com.dorvatix.utils.ProcessorUtils;
import com.dorvatix.utils.Settings;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processes queued DataFiles one at a time on a single global connection. Each line goes to a
 * done, retry or error file. Per-type request counters are saved to stats at most once a minute.
 */
public class DynamicProcessorThread extends ControlledThread<DataFile> {
	private static final DILogger LOG = new DILogger(DynamicProcessorThread.class.getName());
	int threadId;
	private long startTime;
	private long timeLastLogged = 0;
	List<Long> processTimes = new ArrayList<Long>();
	AccountService accountService;
	FilterService filterService;
	StatsService statsService;
	FileTransferService fileTransferService;
	ConfigService configService;
	
	Map<String, Integer> processedRequests;
	Map<String, Integer> discardedRequests;
	Map<String, Map<String, Integer>> retriesRequests;

	private static final int LOG_STATS_GAP_SECONDS = 60;
	private static final String BASE_64_IDENTIFIER = "DIB64;";

	private DBInfo statsClient = new DBInfo();
	
	Connection conn;
	
	/**
	 * All stats writes from this thread go through this one DBInfo, tagged with the thread id and
	 * the server_stats account.
	 */
	public DynamicProcessorThread(int threadId) {
		super(threadId);
		this.statsClient.setThreadId(threadId);
		this.statsClient.setDaAccount("server_stats");
		configService=new ConfigService();
	}
	
	public int getThreadId() {
		return threadId;
	}
	
	public int getSleepingTime() {
		return 3000;
	}
	
	/**
	 * Initializing all components
	 */
	@Override
	public void init(int threadId) {
		// Every known request type starts at zero because logRequest only increments keys already
		// present, so types outside REQUEST_TYPES are never counted.
		this.threadId = threadId;
		processedRequests = new HashMap<String, Integer>();
		discardedRequests = new HashMap<String, Integer>();
		for (String k: StatsService.REQUEST_TYPES) {
			processedRequests.put(k, 0);
			discardedRequests.put(k, 0);
		} 
		retriesRequests = new HashMap<String, Map<String, Integer>>();
		accountService = new AccountService(threadId);
		filterService = new FilterService(threadId);
		statsService = new StatsService(threadId);
		fileTransferService = new FileTransferService(threadId, false);
	}

	/**
	 * Runs the processor for every file in "toProcess" directory 
	 */
	@SuppressWarnings("deprecation")
	public void executeThread() {
		boolean retry = true;
		
		try {
			// Retries once a second until a connection opens. Only an interrupt ends the loop
			// early, and then retry stays true and no file is processed.
			while (retry) {
				try {
					conn = DBFactory.openGlobalConnection();
					retry = false;
				} catch (SQLException e) {
					LOG.forceLog("Error while getting connection, retrying in 1 sec");
					sleep(1000);
				}
			}
		}
		catch (InterruptedException e) {}
					
		if (!retry) {
			DataFile sourceFile = getFile();
			while (sourceFile != null) {
				LOG.info(String.format("Thread %d starting with file %s", threadId, sourceFile.getFilePointer().getName()));
				lastExecution = Calendar.getInstance().getTime();
				// startTime is zero before the first file and after performanceStats. From then
				// on, each entry is the gap between consecutive file starts, so it includes
				// cleanup time.
				if (startTime != 0) {
					processTimes.add(Calendar.getInstance().getTimeInMillis() - startTime);
				}
				try {
					startTime = Calendar.getInstance().getTimeInMillis();
					int websiteId = sourceFile.getWebsiteId();
					// Names carry a D, R or E tag plus the thread id. Done files go to the done
					// directory, while retry and error files are written back into the to-process
					// directory.
					String doneFileName = DataFile.getNewFileName(sourceFile.getFilePointer(), "D", threadId);
					String retryFileName = DataFile.getNewFileName(sourceFile.getFilePointer(), "R", threadId);
					String errorFileName = DataFile.getNewFileName(sourceFile.getFilePointer(), "E", threadId);
					DataFile doneFile = new DataFile(new File(Settings.getDirDone(), doneFileName), threadId, true, sourceFile.getFilePointer().getName());
					DataFile retryFile = new DataFile(new File(Settings.getDirToProcess(), retryFileName), threadId, true, sourceFile.getFilePointer().getName());
					DataFile errorFile = new DataFile(new File(Settings.getDirToProcess(), errorFileName), threadId, true, sourceFile.getFilePointer().getName());
					AccountInfo account = accountService.getAccount(websiteId);
										
					ProcessorResults result = processFile(sourceFile, doneFile, retryFile, errorFile);
					cleanUp(sourceFile, doneFile, retryFile, errorFile, account, result);				
					
					LOG.info(String.format("Thread %d finished with file %s", threadId, sourceFile.getFilePointer().getName()));
					
				} catch (BaseException e) {
					LOG.severe("Error while running processor thread");
					LOG.severe(e.getFullMessage());
				}
				catch (Exception e) {
					LOG.severe("error while running processor thread", e);				
				}				
				// A file that failed before cleanUp placed it is requeued as a retry file is, so it
				// is not deleted with this thread's temp files. The next file is taken either way.
				if (sourceFile.getFilePointer().exists()) {
					sourceFile.close();
					sourceFile.setNumRetries(sourceFile.getNumRetries() + 1);
					sourceFile.moveTo(Settings.getDirToProcess(), "W");
				}
				sourceFile = getFile();
			}
			DBFactory.close(conn);
		}
	}
	
	/**
	 * Records the last file's time before performanceStats resets the counters. It then removes
	 * this thread's temp and retry files and closes its pooled connections.
	 */
	public void cleanUp() {
		if (this.startTime != 0) {
			processTimes.add(Calendar.getInstance().getTimeInMillis() - this.startTime);
		}
		File dirToProcess = new File(Settings.getDirToProcess());
		File[] arrayOfFiles = dirToProcess.listFiles(new TempFileFilter(threadId));
		for (int i = 0; i < arrayOfFiles.length; i++) {
			arrayOfFiles[i].delete();
		}
		fileTransferService.removeRetryFiles(threadId);
		performanceStats();
		
		ConnectionPool.closeProcessorThreadConnections(threadId);
	}
	
	/**
	 * Takes a file from "inProgress" queue
	 *  
	 * @return the DataFile to process, or null if the queue is empty
	 */
	private DataFile getFile() {
		// Files are taken in queue order; null on an empty queue ends the processing loop.
		if (!inProgress.isEmpty()) {
			return inProgress.remove(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Cleans up all the files necessary at the end of the process 
	 *  
	 * @param sourceFile the source file
	 * @param doneFile the done file
	 * @param retryFile the retry file
	 * @throws AccountException
	 */
	private void cleanUp(DataFile sourceFile, DataFile doneFile, DataFile retryFile, DataFile errorFile, AccountInfo account, ProcessorResults result) throws AccountException {
		// All four files are closed first so the emptiness checks, moves and deletes act on
		// finished files.
		sourceFile.close();
		retryFile.close();
		doneFile.close();
		errorFile.close();
		if (retryFile.isEmpty()) {
			retryFile.delete();
		} else {
			// The retry file carries one more retry than its source. With a limit of 4, a source
			// at 2 retries gives 3 < 4 and is requeued with tag W; at 3 retries, 4 < 4 fails and
			// it goes to retry-timeout.
			retryFile.setNumRetries(sourceFile.getNumRetries() + 1);
			// Blocked IP outranks both the wrong-data-version check and the retry count.
			if (result.isFromBlockedIp()) {
				String folder = Settings.getDirCannotProcess() + File.separator + sourceFile.getWebsiteId() + File.separator + "blocked-ip";
				moveToUnprocess(folder, retryFile);
			} else if (!result.isHasWrongDataVersion() && sourceFile.getNumRetries() + 1 < configService.getCurrentRetryNumber())  {
				retryFile.moveTo(Settings.getDirToProcess(), "W");
			} else {
				String folder = Settings.getDirCannotProcess() + File.separator + sourceFile.getWebsiteId() + File.separator + (result.isHasWrongDataVersion() ? "wrong-data-version" : "retry-timeout");
				moveToUnprocess(folder, retryFile);
			}
		}
		// A non-empty done file stays where it was created in the done directory.
		if (doneFile.isEmpty()) {
			doneFile.delete();
		} 
		
		if (errorFile.isEmpty()) {
			errorFile.delete();
		} else {
			String folder = Settings.getDirCannotProcess() + File.separator + sourceFile.getWebsiteId() + File.separator +  "json-format";
			// Error lines from old files are filed under wrong-dates instead of json-format.
			if (sourceFile.isOldFile()) {
				folder = Settings.getDirCannotProcess() + File.separator + sourceFile.getWebsiteId() + File.separator +  "wrong-dates";
			}
			moveToUnprocess(folder, errorFile);
		}
		// The source is deleted only after every output has been closed and placed.
		sourceFile.delete();
	}

	/**
	 * Moves the cannot process file to the folder specified
	 *  
	 * @param folder folder
	 * @param file the file
	 */
	private void moveToUnprocess(String folder, DataFile file) {
		File unprocessed = new File(folder);
		if (!unprocessed.exists()) {
			// Creates the website id and reason subfolders on first use.
			unprocessed.mkdirs();
		}
		file.moveTo(folder, "C");
	}

	/**
	 * Log the request type 
	 * 
	 * @param websiteId the website id
	 * @param requestType the request type
	 * @param processed boolean indicating whether the request was processed or not
	 */
	private synchronized void logRequest(Integer websiteId, String requestType, boolean processed) {
		logRequest( websiteId,  requestType,  processed, null);
	}
	
	/**
	 * Log the request type and the source file passed 
	 * 
	 * @param websiteId the website id
	 * @param requestType the request type
	 * @param processed boolean indicating whether the request was processed or not
	 * @param sourceFile the source file
	 */
	private synchronized void logRequest(Integer websiteId, String requestType, boolean processed, DataFile sourceFile) {
		try {
			Map<String, Integer> m;
			if (processed) {
				m = processedRequests;
			} else {
				m = discardedRequests;
			}
			
			// Retry counts from the source file are summed per collection server id and retry
			// code. The file's counts are taken once: they are cleared after the merge, so the
			// next line of the same file adds only the retries registered since.
			if (sourceFile != null) {
				Map<String, Integer> map = new HashMap<String, Integer>();
				if (retriesRequests.containsKey(sourceFile.getCollectionServerId())) {
					map = retriesRequests.get(sourceFile.getCollectionServerId());
				}

				for (String retryCode : sourceFile.getRetries().keySet()) {
					int value = 0;
					if (map.containsKey(retryCode)) {
						value = map.get(retryCode);
					}
					value += sourceFile.getRetries().get(retryCode);
					map.put(retryCode, value);
				}
				sourceFile.getRetries().clear();
				retriesRequests.put(sourceFile.getCollectionServerId(), map);
			}
			
			// Request types without a preset counter are ignored.
			if (m.containsKey(requestType)) {
				m.put(requestType, m.get(requestType) + 1);
			}
			
			// Times are in seconds and timeLastLogged starts at 0, so the first call always saves.
			// Example: after a save at 1000 s, the next save happens at 1061 s or later.
			// saveRequestStats zeroes the counters it saves, so each save sends what changed.
			if ((new java.util.Date().getTime() / 1000 - timeLastLogged) > LOG_STATS_GAP_SECONDS) {
				statsService.saveRequestStats(websiteId, processedRequests, discardedRequests, statsClient);
				for(String collectionServer : this.retriesRequests.keySet()) {
					// Servers whose id starts with "TID" are accumulated but never saved.
					if (! collectionServer.startsWith("TID")) {
						statsService.saveRetryStats(collectionServer, retriesRequests.get(collectionServer), statsClient);
					}
				}
				timeLastLogged = (new java.util.Date().getTime()/1000);
			}			
		} catch (StatsException e) {
			LOG.severe(String.format("Error while saving stats: %s", e.getFullMessage()));
		}
	}
	
	/**
	 * From the sourceFile retrieve lines, process them and sort them into the done, retry and error files
	 * 
	 * @param sourceFile the source file
	 * @param doneFile the done file
	 * @param retryFile the retry file
	 * @return the results of processing the file
	 * @throws FilteringException
	 */
	private synchronized ProcessorResults processFile(DataFile sourceFile, DataFile doneFile, DataFile retryFile, DataFile errorFile) throws FilteringException {		
		int websiteId = sourceFile.getWebsiteId();
		AccountInfo account = accountService.getAccount(websiteId);
		ProcessorResults result = new ProcessorResults();
		String line;
		// With no account, no line is read and an empty result is returned.
		if (account != null) {		
			try {				
				while ((line = sourceFile.getLine()) != null) {
					ProcessorData data = new ProcessorData(line);
					data.setThreadId(threadId);
					// Lines with a zero timestamp produce no output in any file.
					if (data.getTimestamp() != 0) {
						// The post payload follows its header line and is read by its declared
						// size. The line ending after it is then consumed separately.
						if (data.getPostSize() > 0) {
							String postData = sourceFile.getData(data.getPostSize());
							// The prefixed original is kept so malformed-JSON output can show both
							// forms.
							if (postData != null && postData.startsWith(BASE_64_IDENTIFIER)) {
								data.setOriginalPostData(postData);
								postData = ProcessorUtils.decodeBase64(postData.substring(BASE_64_IDENTIFIER.length()));
							} 
							data.setPostData(postData);
							sourceFile.getLine();//end of line					
						}
						// A fresh DBInfo per line, all sharing this thread's connection.
						DBInfo c = account.generateDBInfo();
						c.setConnection(this.conn);
						c.setWebsiteId(websiteId);
						filterService.processData(data, account, websiteId, sourceFile, c);					
						// These flags are sticky: one matching line marks the whole file and
						// decides how cleanUp routes the retry file.
						if (data.getError() != null) {
							switch(data.getError()) {
								case WRONG_DATA_VERSION:
									result.setHasWrongDataVersion(true);
									break;
								case BLOCKED_IP:
									result.setFromBlockedIp(true);
									break;
								case MALFORMED_JSON:
									result.setMalformedJson(true);
									break;
								default:
									break;
							}
						}
						checkLineAfterProcess(data, doneFile, retryFile, sourceFile, errorFile, account, websiteId);
						
					}
				}				

				// Patches are saved only after all lines have been read. Any exception here or
				// above is logged, and the partial result is still returned; the lines not yet read
				// go to the retry file as they are, so they are not deleted with the source.
				processPatches(sourceFile, account, websiteId);
			} catch (Exception e) {
				LOG.severe(String.format("Error while processing file %s", sourceFile.getFilePointer().getName()), e);
				while ((line = sourceFile.getLine()) != null) {
					retryFile.putLine(line);
				}
			}
		}
		return result;
	}

	/**
	 * Checks which bucket the line should go to after being processed
	 * 
	 * @param data the data
	 * @param doneFile the done files
	 * @param retryFile the retry file
	 * @param sourceFile the source file
	 * @param account the account
	 * @param websiteId the websiteId
	 * @throws FilteringException
	 */
	private void checkLineAfterProcess(ProcessorData data, DataFile doneFile, DataFile retryFile, DataFile sourceFile, DataFile errorFile, AccountInfo account, int websiteId) throws FilteringException {
		String postData = null;
		if (data.isProcessed()) {
			doneFile.putLine(String.format("%d|%d|%s|%s|%s", 
					data.getTimestamp(), 
					data.getPostSize(), 
					data.getIp(), 
					data.getUserAgent(), 
					data.getQueryString()));
			if (data.getPostSize() > 0) {
				doneFile.putLine(data.getPostData());
			} 
			if (data.getRequestType() != null && account.getProperty(websiteId).isLogStats()) {
				if (data.getRequestType().equals("multi")) {
					logMultiStats(data, websiteId, true);
				}
				logRequest(websiteId, data.getRequestType(), true, sourceFile);
			}
		} else {
			// Malformed lines go to the error file with both the decoded and the original post
			// data.
			if (data.getError() == ProcessorErrors.MALFORMED_JSON) {
				errorFile.putLine(String.format("%d|%d|%s|%s|%s", 
						data.getTimestamp(), 
						data.getPostSize(), 
						data.getIp(), 
						data.getUserAgent(), 
						data.getQueryString()));
				if (data.getPostSize() > 0) {
					errorFile.putLine(data.getPostData());
					errorFile.putLine("ORIGINAL: " + data.getOriginalPostData());
				} 
				
			} else {
				// Discarded lines with no post data are not written to the retry file.
				if (data.getPostSize() > 0) {
					if (data.getRetries() != null) {
						try {
							// When retries data exists, it replaces the post data. The size field
							// is therefore recomputed from the bytes of the prefixed, encoded
							// payload.
							postData = BASE_64_IDENTIFIER + ProcessorUtils.encodeBase64(data.getRetries());
						} catch (UnsupportedEncodingException e) {
							LOG.error("Error while Base64", e);
						}
						retryFile.putLine(String.format("%d|%d|%s|%s|%s", 
								data.getTimestamp(), 
								postData.getBytes().length, 
								data.getIp(), 
								data.getUserAgent(), 
								data.getQueryString()));
						retryFile.putLine(postData);
					} else {
						try {
							postData = BASE_64_IDENTIFIER + ProcessorUtils.encodeBase64(data.getPostData());
						} catch (UnsupportedEncodingException e) {
							LOG.error("Error while Base64", e);
						}
						retryFile.putLine(String.format("%d|%d|%s|%s|%s", 
								data.getTimestamp(), 
								postData.getBytes().length, 
								data.getIp(), 
								data.getUserAgent(), 
								data.getQueryString()));
						retryFile.putLine(postData);
					}
				} 
			}
			// Reached for every unprocessed line, malformed ones included.
			saveStats(data, account, sourceFile, websiteId);
		}
	}

	/**
	 * Inserts stats into the database
	 * 
	 * @param data the data
	 * @param account the account
	 * @param sourceFile the source file
	 * @param websiteId the websiteId
	 */
	private void saveStats(ProcessorData data, AccountInfo account,
			DataFile sourceFile, int websiteId) {
		// Discards count only on the last attempt, when retries + 1 reaches the limit, so a line
		// is counted once. Example: with a limit of 3, a file at 2 retries gives 3 >= 3 and is
		// counted.
		if (data.getRequestType() != null && account.getProperty(websiteId).isLogStats() && (sourceFile.getNumRetries() + 1)>=configService.getCurrentRetryNumber()) {
			if (data.getRequestType().equals("multi")) {
				logMultiStats(data, websiteId, false);
			}
			logRequest(websiteId, data.getRequestType(), false, sourceFile);
			if (!data.isProcessed() && data.getError() != null) {
				String dv = ProcessorUtils.initMap(data.getQueryString()).get("dv");
				// DATA_VERSION - dv > 0 means dv is below DATA_VERSION (1), e.g. 0; such lines are
				// recorded as WRONG_DATA_VERSION.
				if (dv != null && !data.getError().equals(ProcessorErrors.WRONG_DATA_VERSION) && (FilterService.DATA_VERSION - ProcessorUtils.parseInt(dv)) > 0) {
					data.setError(ProcessorErrors.WRONG_DATA_VERSION);
				}
				try {
					statsService.saveDiscardedReason(websiteId, data.getError(), data.getRequestType(), statsClient);
				} catch (Exception e) {
				}
			
			}
		}		
	}

	/**
	 * 
	 * Logs multi stats into the database
	 * 
	 * @param data the data
	 * @param websiteId the websiteId
	 * @param success boolean indicating whether the requests were processed successfully
	 */
	private void logMultiStats(ProcessorData data, int websiteId, boolean success) {
		try {
			// A multi request's post data is a JSON array whose elements each carry a "type". Each
			// element is counted separately, and unparsable data is skipped silently.
			JSONArray array = new JSONArray(data.getPostData());
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				String type = json.getString("type");
				logRequest(websiteId, type, success);
			}
		} catch (JSONException e) {
		}
	}
	
	protected void performanceStats() {
		Long sum = (long) 0;
		for (Long time: processTimes) {
			sum += time;
		}
		// Average in milliseconds, total in whole seconds. Example: 1500 and 2500 ms give an
		// average of 2000 ms and a total of 4 s.
		Long avg = processTimes.isEmpty() ? 0 : sum / processTimes.size();
		Long totalTime = sum / 1000;
		if (!processTimes.isEmpty()) {
			LOG.forceLog(String.format("Thread %d finished, files processed %d, total time %d s, average time per file: %d ms", threadId, processTimes.size(), totalTime, avg));
		}
		processTimes = new ArrayList<Long>();
		startTime = 0;
	}
	
	public boolean getIdle() {
		Calendar c = Calendar.getInstance();
		// Idle only when both queues are empty and the last file started over 10 minutes ago. The
		// thread is never idle before its first file.
		c.add(Calendar.MINUTE, -10);
		if (lastExecution != null)
			return inProgress.isEmpty() && toProcess.isEmpty() && lastExecution.before(c.getTime());
		else 
			return false;
	}
	
	private void processPatches(DataFile dataFile, AccountInfo account, Integer websiteId) throws FilteringException {
		Map<String, String> patches = dataFile.getPatchData();
		Map<String, Long> sessionIds = dataFile.getSessionIds();
		try {
			DBInfo c = account.generateDBInfo();
			c.setConnection(this.conn);
			for (String pageViewId : patches.keySet()) {
				String data = patches.get(pageViewId);
				// Every patched page view needs a session id. A missing one fails the unboxing,
				// and the error surfaces as a FilteringException.
				long sessionId = sessionIds.get(pageViewId);
				fileTransferService.saveSnapshotPatch(websiteId, sessionId, ProcessorUtils.parseLong(pageViewId), data, c);
			}
		} catch (Exception e) {
			throw new FilteringException("Error on patches", e);
		}
	}
}
