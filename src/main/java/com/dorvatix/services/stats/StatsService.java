/*
 * Service layer over the statistics, metrics and package-control DAOs: most methods forward their
 * arguments to one DAO call and rewrap DaoException as StatsException, so callers handle a single
 * exception type. Request and retry counters arrive as in-memory maps that are drained to the
 * database and reset to zero. Metric statistics are computed per metric type and device, and
 * device 3 results are saved as latest rows and serialized to a per-website JSON file. Callers
 * supply the DBInfo handles; only the pending-count method opens and closes its own connection.
 */
package com.dorvatix.services.stats;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.base.BeanWithAutowire;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.beans.DecibelDateFormatter;
import com.dorvatix.dao.files.PackageCreationControlDAO;
import com.dorvatix.dao.filtering.MetricsPageviewDAO;
import com.dorvatix.dao.filtering.MetricsStatsDAO;
import com.dorvatix.dao.filtering.MetricsStatsLatestDAO;
import com.dorvatix.dao.filtering.entities.MetricsStats;
import com.dorvatix.dao.filtering.entities.MetricsStatsLatest;
import com.dorvatix.dao.stats.AccountSizesDAO;
import com.dorvatix.dao.stats.BrowserStatsDAO;
import com.dorvatix.dao.stats.DiscardedReasonsDAO;
import com.dorvatix.dao.stats.PageStatsDAO;
import com.dorvatix.dao.stats.RequestStatsDAO;
import com.dorvatix.dao.stats.RetryStatsDAO;
import com.dorvatix.dao.stats.WebsiteStatsDAO;
import com.dorvatix.dao.stats.entities.AccountSizes;
import com.dorvatix.dao.stats.entities.BrowserStats;
import com.dorvatix.dao.stats.entities.PageStats;
import com.dorvatix.dao.stats.entities.RetryStats;
import com.dorvatix.dao.stats.entities.WebsiteStatistics;
import com.dorvatix.db.DBFactory;
import com.dorvatix.enums.AutowiredType;
import com.dorvatix.enums.FileStatus;
import com.dorvatix.enums.MetricsTypes;
import com.dorvatix.enums.ProcessorErrors;
import com.dorvatix.exceptions.BaseException;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.logging.DILogger;
import com.dorvatix.services.accounts.AccountException;
import com.dorvatix.services.accounts.AccountService;
import com.dorvatix.utils.ProcessorUtils;
import com.dorvatix.utils.Settings;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsService extends BeanWithAutowire {

	/**
	 * The fixed set of request types saveRequestStats walks; counters stored under any other key
	 * in its maps are neither saved nor reset.
	 */
	public static final String[] REQUEST_TYPES = { "page", "perf", "click",
		"scrollinfo", "resperf", "goal", "leadinfo", "leadscore", "int",
		"error", "httperror", "html", "patch", "form", "customdimension",
		"multi" };
	@Autowired(type = AutowiredType.SERVICE)
	AccountService accountService;
	@Autowired(type = AutowiredType.STATS)
	RequestStatsDAO requestStatsDAO;
	@Autowired
	MetricsPageviewDAO metricsPageviewDAO;
	@Autowired
	MetricsStatsDAO metricsStatsDAO;
	@Autowired
	MetricsStatsLatestDAO metricsStatsLatestDAO;
	@Autowired(type = AutowiredType.STATS)
	WebsiteStatsDAO websiteStatisticsDAO;
	@Autowired(type = AutowiredType.STATS)
	DiscardedReasonsDAO discardedReasonsDAO;
	@Autowired(type = AutowiredType.STATS)
	BrowserStatsDAO browserStatsDAO;
	@Autowired(type = AutowiredType.STATS)
	PageStatsDAO pageStatsDAO;
	@Autowired(type= AutowiredType.STATS)
	AccountSizesDAO accountSizesDAO;
	@Autowired(type=AutowiredType.STATS)
	RetryStatsDAO retryStatsDAO;
	@Autowired(type=AutowiredType.FILES)
	PackageCreationControlDAO packageCreationControlDAO;
	
	Map<String, DBInfo> clientPool = new HashMap<String, DBInfo>();
	private static final DILogger LOG = new DILogger(StatsService.class.getName());

	/**
	 * Passes the thread id to BeanWithAutowire; no dependency is assigned here.
	 */
	public StatsService(Integer threadId) {
		super(threadId);
	}

	public StatsService(AccountService accountService,
			RequestStatsDAO requestStatsDAO,
			DiscardedReasonsDAO discardedReasonsDAO,
			WebsiteStatsDAO websiteStatisticsDAO,
			MetricsPageviewDAO metricsPageviewDAO,
			MetricsStatsDAO metricsStatsDAO,
			MetricsStatsLatestDAO metricsStatsLatestDAO,
			PackageCreationControlDAO packageCreationControlDAO) {
		// Uses thread id 0 and assigns eight dependencies directly; browserStatsDAO, pageStatsDAO,
		// accountSizesDAO and retryStatsDAO are not assigned by this constructor.
		super(0);
		this.accountService = accountService;
		this.requestStatsDAO = requestStatsDAO;
		this.discardedReasonsDAO = discardedReasonsDAO;
		this.websiteStatisticsDAO = websiteStatisticsDAO;
		this.metricsPageviewDAO = metricsPageviewDAO;
		this.metricsStatsDAO = metricsStatsDAO;
		this.metricsStatsLatestDAO = metricsStatsLatestDAO;
		this.packageCreationControlDAO = packageCreationControlDAO;
	}

	// requests to db
	public void saveRequestStats(Integer websiteId,
			Map<String, Integer> processed, Map<String, Integer> discarded,
			DBInfo c) throws StatsException {
		// Every key in REQUEST_TYPES must be present in both maps, because the values are unboxed
		// to int. A type with both counts zero is skipped without a DAO call. Otherwise, with page
		// at 5 processed and 2 discarded, both counters become 0 and one save for page with 5 and
		// 2 is issued.
		try {
			for (String k : REQUEST_TYPES) {
				int numProcessed = processed.get(k);
				int numDiscarded = discarded.get(k);
				if (!(numProcessed == 0 && numDiscarded == 0)) {
					// The counters are zeroed before the save, so if that save throws, this type's
					// counts are already cleared while later types keep theirs.
					processed.put(k, 0);
					discarded.put(k, 0);
					requestStatsDAO.saveRequestStats(websiteId, k, numProcessed,
							numDiscarded, c);
				}
			}

		} catch (DaoException e) {
			throw new StatsException(e);
		}
	}
	
	public void saveRetryStats(String collectionServer, Map<String, Integer> values, DBInfo c) throws StatsException {
		// Only codes with a positive count are written, and each is reset to 0 right after its own
		// save. If a save throws, codes already saved stay at zero and the rest keep their counts.
		// Replacing the value of an existing key does not disturb the keySet iteration.
		for (String retryCode : values.keySet()) {
			if (values.get(retryCode) > 0) {
				try {
					retryStatsDAO.saveRetryStats(collectionServer, retryCode, values.get(retryCode), c);
					values.put(retryCode, 0);
				} catch(DaoException e) {
					throw new StatsException(e);
				}
			}
		}
	}
	
	public List<RetryStats> getRetryStats(DBInfo c) throws StatsException {
		try {
			// The current time is the reference date for the query.
			return retryStatsDAO.getStats(new Date(), c);
		} catch(DaoException e) {
			throw new StatsException(e);
		}
	}

	public int getTotalRequestNumber(DBInfo c) throws StatsException {
		try {
			// Moves one hour back and passes both that instant and its hour of day, so a call at
			// 00:15 asks for hour 23 of the previous day.
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.add(Calendar.HOUR, -1);
			return requestStatsDAO.getTotalRequests(
					calendar.getTime(), calendar.get(Calendar.HOUR_OF_DAY), c);
		} catch (DaoException e) {
			throw new StatsException(e);
		}
	}

	public void saveDiscardedReason(Integer websiteId, ProcessorErrors error,
			String type, DBInfo c) throws StatsException {
		try {
			discardedReasonsDAO.saveDiscardedReason(websiteId, error, type, c);
		} catch (DaoException e) {
			throw new StatsException(e);
		}
	}

	public void saveStats(String account, int websiteId, boolean logStats,
			DBInfo accountClient, DBInfo statsClient) throws StatsException {
		try {
			websiteStatisticsDAO.getWebsiteSessionStats(account, websiteId,
					logStats, accountClient, statsClient);
		} catch (DaoException e) {
			throw new StatsException(e);
		}
	}
	
	public void recalculateForDevices(int websiteId, DBInfo dbInfo) throws BaseException {
		// Walks 31 days back from now, i running from 0 to 30. For each day it calls calculate for
		// device values 0 to 3 and every metric type, passing 7+i and i; the third day back, for
		// example, gets 9 and 2.
		Calendar c = Calendar.getInstance();
		
		for (int i=0; i<=30; i++) {
			for (int device=0; device<=3; device++) {
				for (MetricsTypes types : MetricsTypes.values()) {
					metricsStatsDAO.calculate(c.getTime(), 7+i, i, types, websiteId, device, dbInfo);
				}
			}
			
			// Stepping the calendar after each day's calls makes the date on iteration i fall i
			// days before now.
			c.add(Calendar.DATE, -1);
		}
	}
	
	public void recalculateForDevices(int websiteId, String limit, int days, DBInfo dbInfo) throws BaseException {
		// Same walk as the other overload, but it starts at the date parsed from limit and covers
		// days+1 days; a negative days value runs nothing. A limit the formatter cannot parse
		// becomes a BaseException before any calculation.
		Calendar c = Calendar.getInstance();
		DecibelDateFormatter formatter = new DecibelDateFormatter();
		
		try {
			c.setTime(formatter.parse(limit));
			for (int i=0; i<=days; i++) {
				for (int device=0; device<=3; device++) {
					for (MetricsTypes types : MetricsTypes.values()) {
						metricsStatsDAO.calculate(c.getTime(), 7+i, i, types, websiteId, device, dbInfo);
					}
				}
				
				c.add(Calendar.DATE, -1);
			}
		} catch (ParseException e) {
			throw new BaseException(e);
		}
	}
	
	public void recalculateMedian(int websiteId, DBInfo dbInfo) throws BaseException {
		// Recomputes medians for the last 31 days, for every metric type but only device 3, with
		// the same 7+i and i arguments as recalculateForDevices.
		Calendar c = Calendar.getInstance();
		
		for (int i=0; i<=30; i++) {
			for (MetricsTypes types : MetricsTypes.values()) {
				metricsStatsDAO.recalculateMedian(c.getTime(), 7+i, i, types, websiteId, 3, dbInfo);
			}
			c.add(Calendar.DATE, -1);
		}
	}

	public void generateMetricStats(int websiteId, DBInfo dbInfo) throws StatsException {
		// Computes today's statistics with arguments 7 and 0 for every metric type and device
		// values 0 to 3. Only a non-null device 3 result is kept: it is stored as a
		// MetricsStatsLatest row and collected for the JSON file, which is written once after all
		// types are done. A BaseException thrown midway is rewrapped, and then no file is written.
		try {
			List<MetricsStats> stats = new ArrayList<MetricsStats>();
			for (MetricsTypes types : MetricsTypes.values()) {
				for (int device=0; device<=3; device++) {
					MetricsStats stat = metricsStatsDAO.calculate(new Date(), 7, 0, types, websiteId, device, dbInfo);
					if (device == 3 && stat != null) {
						stats.add(stat);
						
						@SuppressWarnings("resource")
						MetricsStatsLatest msl = new MetricsStatsLatest(stat);
						metricsStatsLatestDAO.save(msl, dbInfo);
					}
				}
			}
			
			MetricStatsOutput output = new MetricStatsOutput(stats);
			writeStatsFiles(output, websiteId);
		} catch (BaseException e) {
			throw new StatsException(e);
		}
	} 
	
	public void generateStatsFiles(int websiteId, DBInfo dbInfo) throws StatsException {
		// Rebuilds the JSON file from the stored latest rows without recalculating them; the
		// file's date is the current time, or null when no rows exist.
		try {
			List<MetricsStatsLatest> stats = metricsStatsLatestDAO.getByWebsiteId(websiteId, dbInfo);
			// websiteId only fills the unused int that selects the MetricStatsOutput constructor for
			// MetricsStatsLatest rows.
			writeStatsFiles(new MetricStatsOutput(stats, websiteId), websiteId);
		} catch (BaseException e) {
			throw new StatsException(e);
		}
	}
	
	private void writeStatsFiles(MetricStatsOutput output, int websiteId) throws StatsException {
		// Serializes the output through its getters into a date plus a stats array. It writes the
		// result to the statsFiles directory under the Python path, creating that directory if it
		// is missing. The file name is the website id directly followed by stats.json, so website
		// 42 gets 42stats.json.
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS, true);
			String json = mapper.writeValueAsString(output);
			
			File dir = new File(Settings.getPythonPath() + File.separator + "statsFiles");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(Settings.getPythonPath() + File.separator + "statsFiles" + File.separator + websiteId + "stats.json");
			ProcessorUtils.write(file, json);
		} catch (IOException e) {
			throw new StatsException(e);
		}
	}
	
	// stats
	
	public List<WebsiteStatistics> getStats(DBInfo statsClient) throws StatsException {
		try {
			// Returns whatever the DAO selects as the last three days of website statistics.
			return websiteStatisticsDAO.getLastThreeDaysStats(statsClient);
		} catch (DaoException e) {
			throw new StatsException(e);
		}
	}
	
	public List<WebsiteStatistics> getStats(int timestamp, DBInfo statsClient) throws StatsException {
		try {
			return websiteStatisticsDAO.getStatsFrom(timestamp, statsClient);
		} catch (DaoException e) {
			throw new StatsException(e);
		}
	}
	
	public List<WebsiteStatistics> getStats(int timestamp, int accountId, DBInfo statsClient) throws StatsException {
		// If refreshing the accounts from the local copy throws AccountException, the exception is
		// dropped and the lookup below uses the account data already held.
		try { 
			accountService.updateAccountsFromLocalCopy();
		} catch (AccountException e) {
		
		}
		try {
			// The account's properties are passed to the DAO along with the timestamp.
			return websiteStatisticsDAO.getStatsFrom(timestamp, accountService.getAccountById(accountId).getProperties(), statsClient);
		} catch (DaoException e) {
			throw new StatsException(e);
		}
	}
	
	public List<BrowserStats> getBrowserStats(DBInfo statsClient) throws StatsException {
		try {
			// Reads the latest stored rows; generateBrowserStats is what produces them.
			return browserStatsDAO.getLatest(statsClient);
		} catch (DaoException e) {
			throw new StatsException(e);
		}
	}
	
	public void generateBrowserStats(DBInfo statsClient, DBInfo accountClient) throws StatsException {
		try {
			// Browser stats read from the account handle and write to the stats handle, in the
			// DAO's own argument order.
			browserStatsDAO.generateStats(statsClient, accountClient);
		} catch(DaoException e) {
			throw new StatsException(e);
		}
	}
	
	public void generateAccountSizeStats(AccountInfo account, DBInfo statsClient, DBInfo accountClient) throws StatsException {
		try {
			// The DAO takes the account handle before the stats handle, the reverse of this
			// method's parameter order.
			accountSizesDAO.generateStats(account, accountClient, statsClient);
		} catch(DaoException e) {
			throw new StatsException(e);
		}
	}
	
	public List<PageStats> getPageStats(DBInfo statsClient) throws StatsException {
		try {
			return pageStatsDAO.getLatest(statsClient);
		} catch (DaoException e) {
			throw new StatsException(e);
		}
	}
	
	public List<AccountSizes> getAccountSizeStats(DBInfo statsClient) throws StatsException {
		try {
			// Like getRetryStats, this uses the current date as the reference.
			return accountSizesDAO.getStats(new Date(), statsClient);
		} catch (DaoException e) {
			throw new StatsException(e);
		}
	}
	
	public void generatePageStats(DBInfo statsClient, DBInfo accountClient) throws StatsException {
		try {
			pageStatsDAO.generateStats(statsClient, accountClient);
		} catch(DaoException e) {
			throw new StatsException(e);
		}
	}
	
	public HTMLPendingNumbers getPendingHTMLNumbers() throws StatsException {
		// Sums the package-control items in WAITING and IN_PROGRESS across all accounts; with no
		// accounts the result is 0 and 0.
		HTMLPendingNumbers pendingNumbers = new HTMLPendingNumbers();
		List<AccountInfo> accounts = accountService.getAllAccountInfoList();
		Connection conn = null;
		try {
			// One global connection is attached to every account's DBInfo, so all queries share
			// it.
			conn = DBFactory.openGlobalConnection();
			
			for (AccountInfo account : accounts) {
				DBInfo c = account.generateDBInfo();
				c.setConnection(conn);
				
				 pendingNumbers.addWaiting(packageCreationControlDAO.getNumberOfItemsWithState(FileStatus.WAITING, c));
				 pendingNumbers.addInProgress(packageCreationControlDAO.getNumberOfItemsWithState(FileStatus.IN_PROGRESS, c));
			}
			
			// The connection is closed on success here and on any exception in the catch block,
			// where the error is rewrapped as StatsException.
			DBFactory.close(conn);
			
			return pendingNumbers;
		} catch(Exception e) {
			DBFactory.close(conn);
			throw new StatsException(e);
		}
	}
}
