/*
 * Loads account and property data from AccountsWSDAO and turns each property into per-website
 * lookup maps: owning account, special parameters, flags, regex paths, and collection and
 * processing limits. One of the update methods must run before the lookups, since the account
 * lists stay null until then. processWebsites fills temporary maps, which then replace the shared
 * ones. buildPageViewLimitMaps seeds page view counters from the database, and addPageview then
 * raises them for each view. When a limit is reached, addPageview calls a remote RPC to mark the
 * website or account out of credit and drops it from the credited maps. validateDomain matches a
 * domain, including wildcard and www variants, against the domains of an account's properties.
 */
package com.dorvatix.services.accounts;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.base.BeanWithAutowire;
import com.dorvatix.base.WebserviceClient;
import com.dorvatix.base.WebsiteFlags;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.beans.PropertyInfo;
import com.dorvatix.dao.accounts.AccountsWSDAO;
import com.dorvatix.dao.accounts.License;
import com.dorvatix.dao.accounts.ModelWebsiteDAO;
import com.dorvatix.dao.accounts.entities.RetentionEntity;
import com.dorvatix.dao.filtering.AccountPageViewsDAO;
import com.dorvatix.dao.filtering.RegexPathDAO;
import com.dorvatix.db.ConnectionPool;
import com.dorvatix.db.DBFactory;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.logging.DILogger;
import com.dorvatix.utils.Settings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * All account and limit data is held in static maps, so every instance reads and updates the same
 * state, and the methods that lock while reading or changing it lock the class, not the instance.
 * The refresh methods build the website, flag, parameter and regex maps into new maps and then
 * replace the references whole.
 */
public class AccountService extends BeanWithAutowire {
    /**
     * Maps website id to its owning credited account. A refresh replaces it, and out-of-credit
     * handling removes entries from it.
     */
    private static Map<Integer, AccountInfo> websiteMap = new HashMap<Integer, AccountInfo>();
    /**
     * Maps website id to its account across all accounts, not only credited ones. Entries are only
     * ever put, never cleared, so ids from earlier refreshes remain.
     */
    private static Map<Integer, AccountInfo> allWebsiteMap = new HashMap<Integer, AccountInfo>();
    /**
     * Maps account id to credited account. processWebsites writes it directly rather than through
     * a temporary map.
     */
    private static Map<Integer, AccountInfo> accountInfoMap = new HashMap<Integer, AccountInfo>();
    /**
     * Holds the flags for each website. hasWebsiteFlag treats a website with no entry as having
     * every flag.
     */
    private static Map<Integer, WebsiteFlags> websiteFlags = new HashMap<Integer, WebsiteFlags>();
    /**
     * Holds the comma-split special parameters for each website. There is no entry when the
     * property's value is blank.
     */
    private static Map<Integer, String[]> pageSpecialParamsMap = new HashMap<Integer, String[]>();
    
    /**
     * Every credited property gets an entry here. The list is empty when the property has no regex
     * paths or the query failed with an SQLException.
     */
    private static Map<Integer, List<String>> websiteRegexPaths = new HashMap<Integer, List<String>>();
    /**
     * Holds the page view size limit only for properties that define one. getWebsiteLimit returns
     * -1 for the others.
     */
    private static Map<Integer, Integer> websitePageViewLimit = new HashMap<Integer, Integer>();
    /**
     * Running page view total per account number. buildPageViewLimitMaps seeds it and addPageview
     * increments it.
     */
    private static Map<String, Long> accountPageViews = new HashMap<String, Long>();
    /**
     * Running page view count per website. A missing entry makes addPageview rebuild all counters
     * and skip the current view.
     */
    private static Map<Integer, Long> websitePageViews = new HashMap<Integer, Long>();
    
    /**
     * Keeps the last nonzero collected count fetched by addPageview.
     */
    private static Map<Integer, Long> websiteCollectedPageViews = new HashMap<Integer, Long>();
    /**
     * Collection allowance per website. It is Integer.MAX_VALUE when the property allowance is
     * zero or less, and is capped by the license when one applies.
     */
    private static Map<Integer, Integer> websiteCollectionLimit = new HashMap<Integer, Integer>();
    /**
     * Has an entry only for properties with a positive retention allowance, so the processing
     * check in addPageview is skipped for the rest.
     */
    private static Map<Integer, Integer> websiteProcessLimit = new HashMap<Integer, Integer>();

    
    /**
     * Websites whose counts loaded and that are still in credit. addPageview checks website limits
     * only for these.
     */
    private static Set<Integer> creditedWebsites = new HashSet<Integer>();
    /**
     * Account numbers loaded by buildPageViewLimitMaps and not yet marked out of credit.
     * addPageview checks account limits only for these.
     */
    private static Set<String> creditedAccounts = new HashSet<String>();
    
    /**
     * Credited accounts from the last refresh. processWebsites, getAccount and
     * buildPageViewLimitMaps iterate it, and setAccountOutOfCredit removes entries from it.
     */
    private static List<AccountInfo> creditedAccountInfoList;
    /**
     * All accounts, credited or not, used by getAllAccountInfoList and getAccountById.
     */
    private static List<AccountInfo> allAccountInfoList;
    ModelWebsiteDAO modelWebsiteDAO;
    @Autowired
    RegexPathDAO regexPathDAO;
    
    WebserviceClient webserviceClient;
    
    @Autowired
    AccountPageViewsDAO accountPageViewsDAO; 
    
    /**
     * Key for pooled connections taken in buildFlags and released by the update methods. It stays
     * 0 with the constructor that takes the DAOs directly.
     */
    int threadId;
    AccountsWSDAO accountsWSDAO;
    /**
     * When false, no license is fetched, so property allowances apply uncapped.
     */
    boolean useLicense = true;
    
    private static final DILogger LOG = 
        new DILogger(AccountService.class.getName());
    
    /**
     * Use this constructor to instantiate this object with the annotated dependencies autowired.
     * 
     * @param threadId the thread id
     */
    public AccountService(Integer threadId) {
        // The base class receives the thread id. The DAOs that are not annotated are created here
        // instead.
        super(threadId);
        this.threadId = threadId;
        this.modelWebsiteDAO = new ModelWebsiteDAO();
        this.webserviceClient = new WebserviceClient();
        accountsWSDAO = new AccountsWSDAO();
    }
    
    /**
     * Use this constructor to instantiate this object with the annotated dependencies autowired.
     * 
     * @param threadId the thread id
     * @param useLicense whether the license limits should be applied
     */
    public AccountService(Integer threadId, boolean useLicense) {
        super(threadId);
        this.threadId = threadId;
        this.modelWebsiteDAO = new ModelWebsiteDAO();
        this.webserviceClient = new WebserviceClient();
        accountsWSDAO = new AccountsWSDAO();
        this.useLicense = useLicense;
    }
    
    
    /**
     * This constructor will bypass the dependency injection, dependencies are manually supplied.
     * @param modelWebsiteDAO the model website dao
     * @param regexPathDAO the regex path dao
     * @param webserviceClient the web service client
     * @param accountPageViewsDAO the account page views dao
     */
    public AccountService(ModelWebsiteDAO modelWebsiteDAO,
            RegexPathDAO regexPathDAO, WebserviceClient webserviceClient, 
            AccountPageViewsDAO accountPageViewsDAO) {
        // The threadId field is not assigned and keeps its default of 0.
        super(0);
        this.modelWebsiteDAO = modelWebsiteDAO;
        this.regexPathDAO = regexPathDAO;
        this.webserviceClient = webserviceClient;
        this.accountPageViewsDAO = accountPageViewsDAO;
        accountsWSDAO = new AccountsWSDAO();
    }
    
    public void updateAccounts() throws AccountException {
        // processWebsites iterates this field, so it has to be assigned before that call.
        creditedAccountInfoList = accountsWSDAO.getAccountList(true);
        
        Map<Integer, AccountInfo> tempWebsiteMap = new HashMap<Integer, AccountInfo>();
        Map<Integer, String[]> tempPageSpecialParamsMap = new HashMap<Integer, String[]>();
        Map<Integer, WebsiteFlags> tempWebsiteFlagsMap = new HashMap<Integer, WebsiteFlags>();
        Map<Integer, List<String>> tempWebsiteRegexPaths = new HashMap<Integer, List<String>>();
        
        
        try {
            processWebsites(tempWebsiteMap,
                    tempPageSpecialParamsMap, tempWebsiteFlagsMap,
                    tempWebsiteRegexPaths);
        } catch (DaoException e) {
            // The shared maps are not swapped when this throws. The maps that processWebsites
            // writes directly keep whatever entries were added before the failure.
            throw new AccountException(e);
        }
        
        setNewAccounts(tempWebsiteMap, tempWebsiteFlagsMap, 
                tempPageSpecialParamsMap, tempWebsiteRegexPaths);
        // Releases the pooled connections that buildFlags took under this thread id. This step is
        // not reached if an exception was thrown above.
        ConnectionPool.closeThreadConnections(threadId);
    }
    
    
    public void updateAccountsFromLocalCopy() throws AccountException {
        creditedAccountInfoList = accountsWSDAO.getAccountsFromLocalCopy(true);
        // If the local copy has no credited accounts, the website, flag, parameter and regex maps
        // keep their previous contents, but the credited list is now empty.
        if (!creditedAccountInfoList.isEmpty()) {
            Map<Integer, AccountInfo> tempWebsiteMap = new HashMap<Integer, AccountInfo>();
            Map<Integer, String[]> tempPageSpecialParamsMap = new HashMap<Integer, String[]>();
            Map<Integer, WebsiteFlags> tempWebsiteFlagsMap = new HashMap<Integer, WebsiteFlags>();
            Map<Integer, List<String>> tempWebsiteRegexPaths = new HashMap<Integer, List<String>>();

            try {
                processWebsites(tempWebsiteMap, 
                        tempPageSpecialParamsMap, tempWebsiteFlagsMap, 
                        tempWebsiteRegexPaths);
            } catch (DaoException e) {
                throw new AccountException(e);
            }
            websiteMap = tempWebsiteMap;
            websiteFlags = tempWebsiteFlagsMap;
            pageSpecialParamsMap = tempPageSpecialParamsMap;
            websiteRegexPaths = tempWebsiteRegexPaths;
        }
        // The full account list is reloaded even when the credited list was empty, and its
        // websites are added to allWebsiteMap.
        allAccountInfoList = accountsWSDAO.getAccountsFromLocalCopy(false);
        for (AccountInfo accountInfo : allAccountInfoList) {
            for (PropertyInfo property : accountInfo.getProperties()) {
                allWebsiteMap.put(property.getId(), accountInfo);    
            }
        }
        ConnectionPool.closeThreadConnections(threadId);
    }
    
    /**
     * Walks every property of every credited account. It fills the four temporary maps passed in
     * and writes the limit maps and accountInfoMap directly.
     */
    private void processWebsites(Map<Integer, AccountInfo> tempWebsiteMap, 
            Map<Integer, String[]> tempPageSpecialParamsMap, 
            Map<Integer, WebsiteFlags> tempWebsiteFlagsMap, 
            Map<Integer, List<String>> tempWebsiteRegexPaths) 
                throws AccountException, DaoException {
        
        // license stays null when useLicense is false, which skips the capping step below.
        License license = null;
        if (useLicense) {
            license = accountsWSDAO.getLicense(true);
        }
        
        for (AccountInfo account : creditedAccountInfoList) {
            accountInfoMap.put(account.getAccountId(), account);
            for (PropertyInfo property: account.getProperties()) {
                tempWebsiteMap.put(property.getId(), account);

                // Calls trim, so the property's special params must not be null. For example " a,b
                // " becomes ["a","b"], but "a, b" gives "a" and " b", because inner spaces are
                // kept.
                String getParamList = property.getPageSpecialParams().trim();
                if (!"".equals(getParamList)) {
                    tempPageSpecialParamsMap.put(property.getId(), getParamList.split(","));
                }
                
                // Built from the property's booleans; checkFormCollection may add the tagged-forms
                // flag before the object is stored.
                WebsiteFlags flags = new WebsiteFlags();
                flags.setFlagDataReceived(property.isFlagDataReceived());
                flags.setFlagGoalsReceived(property.isFlagGoalsReceived());
                flags.setHybridApp(property.isHybridApp());
                flags.setInteractionHeatmaps(property.isInteractionHeatmaps());
                
                buildFlags(property, account, tempWebsiteRegexPaths);
                // An allowance of 5000 is stored as 5000. An allowance of 0 becomes
                // Integer.MAX_VALUE, so the collection check never trips.
                websiteCollectionLimit.put(property.getId(), 
                        (property.getPageViewsAllowance() > 0) ? property.getPageViewsAllowance() : Integer.MAX_VALUE);
                if (property.getRetentionAllowance() > 0) {
                    websiteProcessLimit.put(property.getId(), property.getRetentionAllowance());
                }
                
                // Applies only when the license is not told to use account values. For example, a
                // property allowance of 0 (stored as Integer.MAX_VALUE) with a license allowance
                // of 10000 is stored as 10000.
                if (license != null && !license.isUseAccount()) {
                    // the license allowances cap the property limits
                    websiteCollectionLimit.put(property.getId(), Math.min(websiteCollectionLimit.get(property.getId()), 
                            license.getPageViewsAllowance()));
                    // The processing limit is capped only when an entry was stored above. Calling
                    // get for a missing entry would return null, and Math.min would then fail
                    // unboxing it.
                    if (property.getRetentionAllowance() > 0) {
                        websiteProcessLimit.put(property.getId(), Math.min(websiteProcessLimit.get(property.getId()), 
                                license.getRetentionAllowance()));
                    }
                }
                checkFormCollection(property, flags);
                
                setWebsitePageViewFlag(property);
                // Stored last, after checkFormCollection has finished setting the flags.
                tempWebsiteFlagsMap.put(property.getId(), flags);
            }
        }
        
    }
    
    /**
     * Queries the property's regex paths from the account's database only when the property is
     * flagged as having them. An SQLException is logged and leaves the empty list in place. Any
     * other exception aborts the refresh as an AccountException.
     */
    private void buildFlags(PropertyInfo property, AccountInfo account, 
            Map<Integer, List<String>> tempWebsiteRegexPaths) throws AccountException {
        
        List<String> regexPaths = new ArrayList<String>();
        if (property.isHasRegexPaths()) {
            try {
                 
                DBInfo c = account.generateDBInfo();
                // The connection comes from the pool under threadId and is released later by
                // closeThreadConnections in the update methods.
                c.setConnection(ConnectionPool.getConnection(account, threadId));
                // For split-database accounts the website id is set on the DBInfo before the
                // query; otherwise it stays unset.
                if (account.isSplitDatabase()) {
                    c.setWebsiteId(property.getId());
                }
                regexPaths = regexPathDAO.getRegexPathsList(property.getId(), c);
            } catch (SQLException ex) {
                LOG.severe("Error while building flags", ex);
            } catch (Exception ex) {
                throw new AccountException(ex);
            }
        }
        tempWebsiteRegexPaths.put(property.getId(), regexPaths);
    }
    
    private void checkFormCollection(PropertyInfo property, WebsiteFlags flags) {
        // A value of zero or less leaves the flag untouched. A value of 2 sets tagged forms to
        // true, and 1 or 3 set it to false.
        if (property.getFormCollection() > 0) {
            flags.setHasTaggedForms(property.getFormCollection() == 2);
        }
    }
    
    private void setWebsitePageViewFlag(PropertyInfo property) {
        if (property.getPageviewSizeLimit() != null) {
            websitePageViewLimit.put(property.getId(), property.getPageviewSizeLimit());
        }
    }
    
    public int getWebsiteLimit(int websiteId) {
        // Returns -1 when the website has no page view size limit.
        return websitePageViewLimit.containsKey(websiteId) ? 
                websitePageViewLimit.get(websiteId):-1;
    }
    
    private void setNewAccounts(Map<Integer, AccountInfo> tempWebsiteMap,
            Map<Integer, WebsiteFlags> tempWebsiteFlagsMap, 
            Map<Integer, String[]> tempPageSpecialParamsMap, 
            Map<Integer, List<String>> tempWebsiteRegexPaths) 
                throws AccountException {
        
        // Taking the class lock means the getters that also lock it never see a mix of old and new
        // maps.
        synchronized (AccountService.class) {
            websiteMap = tempWebsiteMap;
            websiteFlags = tempWebsiteFlagsMap;
            pageSpecialParamsMap = tempPageSpecialParamsMap;
            websiteRegexPaths = tempWebsiteRegexPaths;
        
            // The full list is fetched while the lock is held, so locking readers wait for this
            // web service call. allWebsiteMap is added to but never cleared.
            allAccountInfoList = accountsWSDAO.getAccountList(false);
            for (AccountInfo accountInfo : allAccountInfoList) {
                for (PropertyInfo property : accountInfo.getProperties()) {
                    allWebsiteMap.put(property.getId(), accountInfo);    
                }
            }
        }
    }

    public Map<Integer, WebsiteFlags> getFlags() {
        // Returns the live map rather than a copy. After a refresh replaces the reference, earlier
        // callers still hold the old map.
        return websiteFlags;
        
    }
    
    public AccountInfo getAccountById(int accountId) {
        // Searches a copy of the full list, so the loop below needs an update method to have run
        // first. A null list from getAllAccountInfoList would fail in the loop.
        List<AccountInfo> accounts = getAllAccountInfoList();
        AccountInfo accountInfo = null;
        for (AccountInfo account : accounts) {
            if (account.getAccountId() == accountId) {
                accountInfo = account;
                break;
            }
        }
        return accountInfo;
    }
    
    public boolean hasWebsiteFlag(Integer websiteId, WebsiteFlags.flags what) {
        WebsiteFlags flags = websiteFlags.get(websiteId);
        if (flags == null) {
            // An unknown website counts as having every flag. For example, a website id missing
            // from the map returns true for any flag asked.
            return true;
        } else {
            return flags.get(what);
        }
    }
    
    public void setWebsiteFlag(Integer websiteId, WebsiteFlags.flags what) throws AccountException {
        WebsiteFlags flags = websiteFlags.get(websiteId);
        // An unknown website is ignored, and no DAO call is made.
        if (flags == null) {
            return;
        }
        // The in-memory flag is set before it is saved. If the DAO call fails, memory keeps the
        // flag even though saving failed.
        flags.set(what);
        try {
            modelWebsiteDAO.setWebsiteFlag(websiteId, what);
        } catch (DaoException e) {
            throw new AccountException(e);
        }
    }
    

    public AccountInfo getAccount(String account) {
        synchronized (AccountService.class) {
            // A linear search by account number over the credited list. It needs an update method
            // to have run first and returns null when no account matches.
            for (AccountInfo acc : creditedAccountInfoList) {
                if (acc.getAccountNumber().equals(account)) {
                    return acc;
                }
            }
            return null;
        }
    }

    public List<AccountInfo> getAccountList() {
        synchronized (AccountService.class) {
            // Returns the live list. setAccountOutOfCredit removes entries from this same list.
            return creditedAccountInfoList;
        }
    }
    
    public AccountInfo getAccount(Integer websiteId) {
        synchronized (AccountService.class) {
            return websiteMap.get(websiteId);
        }
    }
    
    public AccountInfo getAccountFromFullList(Integer websiteId) {
        synchronized (AccountService.class) {
            return allWebsiteMap.get(websiteId);
        }
    }
    
    public PropertyInfo getPropertyFromFullList(int websiteId) {
        synchronized (AccountService.class) {
            // Looks up the owning account first, then scans its properties for the matching id. It
            // returns null when either lookup fails.
            AccountInfo account = allWebsiteMap.get(websiteId);
            if (account != null) {
                for (PropertyInfo p : account.getProperties()) {
                    if (p.getId() == websiteId) {
                        return p;
                    }
                }
            }
            return null;
        }
    }
    
    public List<Integer> getAccountWebsites(String account) {
        synchronized (AccountService.class) {
            // The class lock is reentrant, so the nested getAccount call can take it again. An
            // unknown account yields an empty list.
            AccountInfo acc = getAccount(account);
            List<Integer> l = new ArrayList<Integer>();
            if ( acc != null ) {
                for (PropertyInfo property: acc.getProperties()) {
                    l.add(property.getId());
                }
            }
            return l;
        }
    }
    
    private Integer hasDomainInMap(Map<String, List<Integer>> domainMap, 
            String domain, int websiteId) {
        // The domain must be a key of domainMap. The method returns the first id equal to
        // websiteId, or the first id in the list when websiteId is 0, and null otherwise.
        Integer result = null;
        List<Integer> idList = domainMap.get(domain);
        for (Integer tmpId : idList) {
            if (tmpId == websiteId || websiteId == 0) {
                result = tmpId;
                break;
            }
        }
        return result;
    }

    /**
     *  Finds the website of the account that the domain belongs to.
     *  @param accountNumber the account number
     *  @param domain the domain, as sent by the user
     *  @param websiteId the expected website id, or 0 for any website
     *  @return the matching website id, or null if there is none
     */
    
    public synchronized Integer validateDomain(String accountNumber, String domain,
            int websiteId){
        // This method locks the instance, not the class. Only credited accounts are searched, and
        // an unknown account number returns null.
        AccountInfo account = getAccount(accountNumber);
        if (account == null) {
            return null;
        }

        // Builds a map from each domain to the ids of all properties that list it, so properties
        // sharing a domain collect in the same list.
        Map<String, List<Integer>> domainMap = new HashMap<String, List<Integer>>();
        for (PropertyInfo property: account.getProperties()){
            for (String d: property.getDomain()){
                List<Integer> idList = domainMap.get(d);
                if (idList == null) {
                    idList = new ArrayList<Integer>();
                }
                idList.add(property.getId());
                domainMap.put(d, idList);
            }
        }

        Integer result = null;

        String tryAnother;
        if (domain.startsWith("www.")) {
            tryAnother = domain.substring(4);
        } else {
            tryAnother = "www." + domain;
        }

        // HashMap key order is not fixed. With websiteId 0 and several matching keys, which id is
        // returned depends on that order.
        for (String d: domainMap.keySet()) {
            // Convert wildcard to regex
            // Surround in ^ & $
            // \. --> \\.
            // * --> [^\\.]+ (start-of-line wildcard shouldn't match dots)
            if (d.startsWith("*")) {
                // Only a leading asterisk is replaced. For example, "*.shop.com" becomes
                // ^[^\.]+\.shop\.com$, which matches "a.shop.com" but not "shop.com" or
                // "a.b.shop.com". The www variant is not tried in this branch.
                Pattern pattern = Pattern.compile("^" + d.toLowerCase().replaceAll("\\.", "\\\\.")
                        .replaceAll("^\\*", "[^\\\\.]+") + "$");
                Matcher matcher = pattern.matcher(domain.toLowerCase());
                if (matcher.matches()) {
                    // A match whose ids do not include websiteId leaves result null, so the loop
                    // moves on to the next key.
                    result = hasDomainInMap(domainMap, d, websiteId);
                    if (result != null) {
                        break;
                    }
                }
            } else if(d.equals(domain.toLowerCase()) || d.equals(tryAnother.toLowerCase())) {
                result = hasDomainInMap(domainMap, d, websiteId);
                if (result != null) {
                    break;
                }
            }

        }

        return result;
    }
    
    public Map<Integer, AccountInfo> getWebsites() {
        synchronized (AccountService.class) {
            // Returns the live map. Out-of-credit handling removes entries from this same map.
            return websiteMap;
        }
    }
    
    public Map<Integer, AccountInfo> getWebsitesFromFullList() {
        synchronized (AccountService.class) {
            return allWebsiteMap;
        }
    }

    /**
     * Returns a copy, so callers can iterate while a refresh replaces the list. Null until one of
     * the update methods has loaded the accounts.
     */
    public List<AccountInfo> getAllAccountInfoList() {
        if (allAccountInfoList == null) {
            return null;
        }
        List<AccountInfo> accounts = new ArrayList<AccountInfo>();
        accounts.addAll( allAccountInfoList);
        return accounts;
    }

    public List<RetentionEntity> getRetentionElements() {
        // Delegates to AccountsWSDAO; no shared state is read or changed.
        return accountsWSDAO.getRetentionValues();
    }

    public List<String> getWebsiteRegexPaths(Integer websiteId) {
        synchronized (AccountService.class) {
            return websiteRegexPaths.get(websiteId);
        }
    }
    
    public String[] getWebsiteSpecialParams(Integer websiteId) {
        synchronized (AccountService.class) {
            return pageSpecialParamsMap.get(websiteId);
        }
    }
    
    public List<String> getHostsDBs(String host) throws AccountException {
        Connection con = null;
        PreparedStatement sql = null;
        ResultSet rs = null;
        try {
            // Opens a global connection with the credentials from Settings rather than a pooled
            // account connection.
            con = DBFactory.openGlobalConnection(Settings.getDbUrl(), 
                    Settings.getDbUsername(), Settings.getDbPassword());
            // In the SQL LIKE pattern, the underscores match any single character, not only a
            // literal underscore.
            sql = con.prepareStatement("show databases like 'analytic_data_da-1%'");
            rs = sql.executeQuery();
            List<String> list = new ArrayList<String>();
            if (rs != null) {
                while (rs.next()) {
                    String db = rs.getString(1);
                    // Drops the first 14 characters, which is the length of "analytic_data_". For
                    // example, "analytic_data_da-1x" yields "da-1x".
                    String account = db.substring(14);
                    list.add(account);
                }    
            }
            return list;
        } catch (SQLException ex) {
            throw new AccountException(ex);
        } finally {
            // Runs in reverse order of opening, even when the query fails.
            DBFactory.close(rs);
            DBFactory.close(sql);
            DBFactory.close(con);
        }

    }
    
    /**
     * For each credited account, sums the page views since its start date over all its websites.
     * It stores per-website and per-account totals and marks both as credited. A website that
     * fails is logged, adds nothing to the total, and is not marked credited. It does not lock on
     * its own; addPageview calls it while holding the class lock.
     */
    public void buildPageViewLimitMaps() {

        // A start date not in this pattern throws ParseException, which the generic catch below
        // logs.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (AccountInfo account : creditedAccountInfoList) {
            long total = 0;
            for (Integer websiteId : getAccountWebsites(account.getAccountNumber())) {
                DBInfo c = account.generateDBInfo();
                try {
                    if (account.isSplitDatabase()) {
                        c.setWebsiteId(websiteId);
                    }
                    // Opens a fresh connection for each website instead of using the pool, and the
                    // finally block closes it.
                    c.setConnection(DBFactory.openConnection(c));
                    long pageviews = accountPageViewsDAO.getPageViews(sdf.parse(account.getStartDate()), 
                                websiteId, c);
                    websitePageViews.put(websiteId, pageviews);
                    creditedWebsites.add(websiteId);
                    total += pageviews;
                    
                } catch (DaoException e) {
                    LOG.severe(String.format("Error while getting pageviews for account %s: %s", 
                            account.getAccountNumber(), e.getFullMessage()));
                } catch (Exception ex) {
                    LOG.severe(ExceptionUtils.getFullStackTrace(ex));
                } finally {
                    DBFactory.close(c.getConnection());
                }
            }
            
            // Each credited account gets an entry and is marked credited even if every website
            // failed, in which case its total is 0.
            accountPageViews.put(account.getAccountNumber(), total);
            creditedAccounts.add(account.getAccountNumber());
        }
    }
    
    private void setWebsiteOutOfCredit(int websiteId, AccountInfo account) throws DaoException {
        
        String response = webserviceClient.get(Settings.getRPCUrl() 
                + "SetOutOfCreditWebsite/?id=" + websiteId);
       
        // A null response or a body containing "success: false" throws, and no map is changed.
        if (response == null || response.contains("success: false")) {
            throw new DaoException(new Exception("Error while calling "
                    + "SetOutOfCreditWebsite RPC: "+ response));
        } else {
            LOG.forceLog(String.format("Website %d from account %s has been marked as out of credit", 
                    websiteId, account.getAccountNumber()));
            // After removal, getAccount(websiteId) returns null and addPageview skips this
            // website's checks.
            websiteMap.remove(websiteId);
            creditedWebsites.remove(websiteId);
        }    
    }
    
    private void setAccountOutOfCredit(AccountInfo account) throws DaoException {
        String response = webserviceClient.get(Settings.getRPCUrl() 
                + "SetOutOfCreditAccount/?id=" 
                + account.getAccountId());
        
        // As with websites, a failed RPC throws before any state changes.
        if (response == null || response.contains("success: false")) {
            throw new DaoException(new Exception("Error while calling "
                    + "SetOutOfCreditAccount RPC: "+ response));
        } else {
            creditedAccounts.remove(account.getAccountNumber());
            LOG.forceLog(String.format("Account %s has been marked as out of credit", 
                    account.getAccountNumber()));
            // Keys are collected first and removed afterwards, because removing entries while
            // iterating the keySet would throw ConcurrentModificationException.
            List<Integer> expiredWebsites = new ArrayList<Integer>();
            for (Integer key: websiteMap.keySet()) {
                AccountInfo acc = websiteMap.get(key);
                if (acc.getAccountNumber().equals(account.getAccountNumber())) {
                    expiredWebsites.add(key);
                }
            }
            for (Integer key: expiredWebsites) {
                websiteMap.remove(key);
            }
            for (AccountInfo acc: creditedAccountInfoList) {
                if (acc.equals(account)) {
                    // The loop breaks right after remove, so the list iterator is never advanced
                    // after the change.
                    creditedAccountInfoList.remove(acc);
                    break;
                }
            }
        }
    }
    
    /**
     * Counts one view for the website and returns its new count, or returns 0 when counters are
     * not loaded. Website and account limits are checked here, and reaching one triggers the
     * out-of-credit RPC.
     */
    public long addPageview(int websiteId, DBInfo c) 
            throws DaoException {
        
        synchronized (AccountService.class) {
            AccountInfo account = getAccount(Integer.valueOf(websiteId));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // A missing counter rebuilds every counter from the database while the class lock is
            // held. The current view is then not counted.
            if (websitePageViews == null || websitePageViews.get(websiteId) == null) {
                buildPageViewLimitMaps();
                return 0;
            }
        
            // For example, a stored count of 99 becomes 100.
            long pageViewsWebsite = websitePageViews.get(websiteId);
            pageViewsWebsite++;
        
            try {
                if (account != null && creditedWebsites.contains(websiteId) ) {
                    long collected = accountPageViewsDAO.getCollectedPageViews(sdf.parse(account.getStartDate()), 
                            websiteId, c);
                
                    // With a collection limit of 1000, a count of 600 and 400 collected, 1000 <=
                    // 1000, so the website goes out of credit. A processing limit of 500 trips
                    // once the count reaches 500. processWebsites sets the collection limit for
                    // every credited property, so the get call is not null for these.
                    if (websiteCollectionLimit.get(websiteId) <= pageViewsWebsite + collected ||
                            (websiteProcessLimit.containsKey(websiteId) && 
                            websiteProcessLimit.get(websiteId) <= pageViewsWebsite)) {
                        setWebsiteOutOfCredit(websiteId, account);
                    }  
                
                    if (collected != 0) {
                        websiteCollectedPageViews.put(websiteId, collected);
                    }
                }
                // The count is stored even after the website has been marked out of credit.
                websitePageViews.put(websiteId, pageViewsWebsite);

                if (account != null ) {
                    // Every credited account needs an entry here, because unboxing a missing value
                    // throws. buildPageViewLimitMaps adds an entry for each credited account.
                    long pageViewsAccount = accountPageViews.get(account.getAccountNumber());
                    pageViewsAccount++;

                    if (creditedAccounts.contains(account.getAccountNumber())) {
                        // The account runs out of credit when a positive retention limit is
                        // reached, or when its allowance is at or below the DAO total across its
                        // websites. Because the check short-circuits, the total is queried only
                        // when the retention test fails.
                        if ( ( account.getRetentionLimit() > 0 && account.getRetentionLimit() <= pageViewsAccount ) ||
                                (account.getPageViewsAllowance() <= 
                                accountPageViewsDAO.getTotalPageViews(sdf.parse(account.getStartDate()), 
                                this.getAccountWebsites(account.getAccountNumber()), c) ) ) {

                            setAccountOutOfCredit(account);
                        }  
                    }
                    accountPageViews.put(account.getAccountNumber(), pageViewsAccount);
                }
                return pageViewsWebsite;
            } catch (ParseException ex) {
                throw new DaoException(ex);
            }     
        }
    }
   
}
