/*
 * Turns one tracking request into stored records for a page view: it checks and throttles the
 * request, resolves the IP and lead, creates the session when needed and records the page view
 * with its details. applyFilter first tests the inherited request state (bot flag, browser lead
 * and session ids), then counts hits per session in a cache, then runs processData. processData
 * calls saveIP, the lead lookup, saveSession and savePageView in that order, because each step
 * fills shared fields that the next one reads. These shared fields include doNotTrack,
 * checkSessionData, intSessionId and checkPageViewData. All database work passes the inherited
 * handle c to the DAOs, and DAO errors are wrapped in FilteringException.
 */
package com.dorvatix.services.filtering;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.base.BinaryFlagsUtil;
import com.dorvatix.base.RoleUtills;
import com.dorvatix.base.WebsiteFlags;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DataFile;
import com.dorvatix.beans.ProcessorData;
import com.dorvatix.cache.CacheGroups;
import com.dorvatix.cache.DICacheManager;
import com.dorvatix.dao.filtering.BlockIPDAO;
import com.dorvatix.dao.filtering.ClassificationDAO;
import com.dorvatix.dao.filtering.CountryDAO;
import com.dorvatix.dao.filtering.IptableDAO;
import com.dorvatix.dao.filtering.LeadDAO;
import com.dorvatix.dao.filtering.PageFragmentDAO;
import com.dorvatix.dao.filtering.PageQueryDAO;
import com.dorvatix.dao.filtering.PageTaxonomyDAO;
import com.dorvatix.dao.filtering.PageTitleDAO;
import com.dorvatix.dao.filtering.PageViewDAO;
import com.dorvatix.dao.filtering.PageviewMetadataDAO;
import com.dorvatix.dao.filtering.SessionFiledataDAO;
import com.dorvatix.dao.filtering.SessionUtmLinkDAO;
import com.dorvatix.dao.filtering.TaxonomyDAO;
import com.dorvatix.dao.filtering.UtmDAO;
import com.dorvatix.dao.filtering.entities.Country;
import com.dorvatix.dao.filtering.entities.IPTable;
import com.dorvatix.dao.filtering.entities.Lead;
import com.dorvatix.dao.filtering.entities.Page;
import com.dorvatix.dao.filtering.entities.PageFragment;
import com.dorvatix.dao.filtering.entities.PageQuery;
import com.dorvatix.dao.filtering.entities.PageTaxonomy;
import com.dorvatix.dao.filtering.entities.PageTaxonomyPK;
import com.dorvatix.dao.filtering.entities.PageTitle;
import com.dorvatix.dao.filtering.entities.PageView;
import com.dorvatix.dao.filtering.entities.SessionFiledata;
import com.dorvatix.dao.filtering.entities.SessionUTMLink;
import com.dorvatix.dao.filtering.entities.SessionUTMLinkPK;
import com.dorvatix.dao.ipdata.IpData;
import com.dorvatix.dao.ipdata.IpDataProviderAccess;
import com.dorvatix.enums.JourneyFlags;
import com.dorvatix.exceptions.BaseException;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.logging.DILogger;
import com.dorvatix.utils.ProcessorUtils;
import com.dorvatix.utils.Settings;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Page filter for main script
 */
public class PageFilter extends Filter {

    @Autowired
    BlockIPDAO blockIpDAO;
    @Autowired
    IptableDAO ipTableDAO;
    @Autowired
    CountryDAO countryDAO;
    @Autowired
    TaxonomyDAO taxonomyDAO;
    @Autowired
    ClassificationDAO classificationDAO;
    @Autowired
    LeadDAO leadDAO;
    @Autowired
    PageViewDAO pageViewDAO;
    @Autowired
    PageFragmentDAO pageFragmentDAO;
    @Autowired
    PageQueryDAO pageQueryDAO;
    @Autowired
    PageTitleDAO pageTitleDAO;
    @Autowired
    PageTaxonomyDAO pageTaxonomyDAO;
    @Autowired
    UtmDAO utmdao;
    @Autowired
    SessionUtmLinkDAO sessionUTMLinkDAO;
    @Autowired
    SessionFiledataDAO sessionFileserverDAO;
    @Autowired
    PageviewMetadataDAO pageviewMetadataDAO;
    /**
     * Suffixes that saveUTM appends to "utm_" when searching the page URL, one session link per
     * matching suffix.
     */
    private static String[] utmTypes = {"campaign", "medium", "source"};

    private static final DILogger LOG = new DILogger(PageFilter.class.getName());

    public PageFilter(Integer threadId) {
        // Passes the worker thread id to Filter; the DAO fields are left for injection.
        super(threadId);
        setType("page");
    }

    /**
     * Filter Constructor with parameters
     */
    public PageFilter(BlockIPDAO blockIpDAO, IptableDAO ipTableDAO, CountryDAO countryDAO, TaxonomyDAO taxonomyDAO, ClassificationDAO classificationDAO, LeadDAO leadDAO, PageViewDAO pageViewDAO, PageTaxonomyDAO pageTaxonomyDAO, UtmDAO utmdao, SessionUtmLinkDAO sessionUTMLinkDAO, PageFragmentDAO pageFragmentDAO, PageQueryDAO pageQueryDAO, PageTitleDAO pageTitleDAO, SessionFiledataDAO sessionFileserverDAO, PageviewMetadataDAO pageviewMetadataDAO) {
        // Uses -1 as the thread id because this constructor receives its DAOs directly and is not
        // tied to a worker thread.
        super(-1);
        this.blockIpDAO = blockIpDAO;
        this.ipTableDAO = ipTableDAO;
        this.countryDAO = countryDAO;
        this.taxonomyDAO = taxonomyDAO;
        this.classificationDAO = classificationDAO;
        this.leadDAO = leadDAO;
        this.pageViewDAO = pageViewDAO;
        this.pageTaxonomyDAO = pageTaxonomyDAO;
        this.utmdao = utmdao;
        this.sessionUTMLinkDAO = sessionUTMLinkDAO;
        this.pageFragmentDAO = pageFragmentDAO;
        this.pageQueryDAO = pageQueryDAO;
        this.pageTitleDAO = pageTitleDAO;
        this.sessionFileserverDAO = sessionFileserverDAO;
        this.pageviewMetadataDAO = pageviewMetadataDAO;
        setType("page");
    }

    /**
     * Check whether incoming data are suitable for PageFilter.
     * Based on condition all data are checked and on success record created.
     *
     * @param data        request parameters
     * @param account     DI account info
     * @param websiteId   DI WebSiteId
     * @return true when the data was handled by this filter
     * @throws com.dorvatix.services.filtering.FilteringException
     */
    @Override
    public boolean applyFilter(ProcessorData data, AccountInfo account, int websiteId, DataFile dataFile) throws FilteringException {
        try {
            boolean processed = true;
            // A request that fails the check returns false, so the caller can treat it as not
            // handled.
            if (getCondition()) {
                // Runs before any database writes. When the throttle has just blocked the IP it
                // returns true, which marks the request as handled but saves no lead, session or
                // page view.
                boolean end = getPageViews(data);
                if (end) {
                    return true;
                }
                processed = processData(data, account, websiteId, processed);
            } else {
                processed = false;
            }
            return processed;
        } catch (Exception ex) {
            // Wraps every failure, including runtime exceptions, so callers see only
            // FilteringException.
            throw new FilteringException("Error on " + getType() + " filtering", ex);
        }
    }

    /**
     * Run the filter if data are valid.
     *
     * @throws BaseException
     */
    private boolean processData(ProcessorData data, AccountInfo account, int websiteId, boolean processed) throws BaseException {
        // @formatter:off
        String userId = getUserId();
        // check if IP already exists
        IPTable ipTableData = saveIP(data, websiteId, account);
        // check if Lead already exists
        // check assigned userId
        String ip = data.getIp();
        // saveIP runs first because it may turn doNotTrack on for private addresses; the session
        // then stores the placeholder address instead of the real one.
        if (doNotTrack) {
            ip = "0.0.0.0";
        } 
        // The company id and type feed the lead match only when lead info is enabled for the
        // website; otherwise 0 and "" are passed.
        Lead checkLeadData = leadDAO.getLead(websiteId, browserLeadId, userId, account.getProperty(websiteId).isLeadInfo() ? ipTableData.getCompanyId(doNotTrack) : 0, account.getProperty(websiteId).isLeadInfo() ? ipTableData.getCompanyType() : "", data.getTimestamp(), c);
        Integer intLeadId = checkLeadData.getId();
        // Number of the session about to be opened, e.g. a lead with 2 stored sessions gets visit
        // number 3. saveSession increments the stored count separately.
        int visitNumber = checkLeadData.getSessionCount() + 1;
        // A non-empty uid that differs from the stored one overwrites the lead's user id. An empty
        // uid never clears it.
        if (!"".equals(userId) && !userId.equals(checkLeadData.getUserId())) {
            checkLeadData.setUserId(userId);
            leadDAO.saveOrUpdateEntity(checkLeadData, checkLeadData.getId(), c);
        }
        // check if Session already exists
        // add starttime for timezone
        saveSession(websiteId, intLeadId, checkLeadData, data, ip, visitNumber, account, getOffsetMinutes(), ipTableData);
        // check if pageviewId exists (= identical pageviews ss. refreshs)
        savePageView(account.getAccountNumber(), intLeadId, browserLeadId, websiteId, intSessionId, intPageId, paramsMap.get("ref"), method, data.getTimestamp(), paramsMap.get("ptax"), paramsMap.get("pr"), ProcessorUtils.parseLong(browserViewTimestamp));
        // True only when saveSession found or created a session with a non-zero id.
        return checkSessionData.getId() != 0;
        // @formatter:on
    }

	/**
	 * Get userId
	 */
    private String getUserId() {
        // Missing and empty uid both give "", which processData treats as no user id.
        String userId = "";
        if (paramsMap.get("uid") != null && !"".equals(paramsMap.get("uid"))) {
            userId = paramsMap.get("uid");
        }
        return userId;
    }

	/**
	 * Checks input params.
	 */
    private boolean getCondition() {
        // All three must hold: not a bot, and non-empty browser lead and session ids. A null or
        // empty id rejects the request.
        boolean condition = !browserData.isBot();
        condition = condition && (browserLeadId != null && !"".equals(browserLeadId));
        condition = condition && (browserSessionId != null && !"".equals(browserSessionId));
        return condition;
    }

    /**
     * Get current IP (or get country if doNotTrack is true)
     *
     * @param data      incoming data
     * @throws FilteringException
     */
    private IPTable saveIP(ProcessorData data, Integer websiteId, AccountInfo account) throws FilteringException {
        // @formatter:off
        try {
            // Looks up an existing IP row for this website, address and date; when one is found
            // the provider data is used only for the country.
            IPTable ipTableData = ipTableDAO.getByIdAndDate(websiteId, data.getIp(), c);
            IpDataProviderAccess ipDataAccess = IpDataProviderAccess.load();
            IpData ipData = null;
            // Addresses starting with "192.168" skip the provider and switch doNotTrack on for the
            // rest of the request, with an empty country code.
            if (data.getIp().startsWith("192.168")) {
                doNotTrack = true;
                ipData = new IpData();
                ipData.setCountryCode("");
            } else {
                ipData = ipDataAccess.query(data.getIp());
            }
            Country country = countryDAO.getByCountryCode(ipData.getCountryCode(), c);
            // A new IP row with ISP and company classifications is written only when none exists
            // and tracking is allowed.
            if (ipTableData == null && !doNotTrack) {
                int ispId = 0;
                if (checkIsp(account, websiteId, ipData)) {
                    ispId = classificationDAO.getClassificationId(websiteId, taxonomyDAO.getByName("ISP", c), ipData.getIsp(), c);
                }
                int companyId = 0;
                if (checkAccountAndCompanyForIP(account, websiteId, ipData)) {
                    companyId = classificationDAO.getClassificationId(websiteId, taxonomyDAO.getByName("Company", c), ipData.getCompany(), c);
                }
                // ispId and companyId stay 0 when their checks fail, so the row is saved without
                // those classifications.
                ipTableData = ipTableDAO.getAndUpdate(data.getIp(), ipData, country, ispId, companyId, c);
            }
            // Under doNotTrack this discards any looked-up row and returns a country-only entry.
            ipTableData = doNoTrackCheck(ipTableData, country);
            return ipTableData;
        } catch (DaoException ex) {
            throw new FilteringException("Error while saving IP", ex);
        }
        // @formatter:on
    }

    /**
     * Check ISP
     */
    private boolean checkIsp(AccountInfo account, Integer websiteId, IpData ipData) {
        // An ISP classification is made only for websites with lead info enabled and a non-empty
        // ISP name.
        return account.getProperty(websiteId).isLeadInfo() && !"".equals(ipData.getIsp());
    }

    /**
     * Check Company for IP
     */
    private boolean checkAccountAndCompanyForIP(AccountInfo account, Integer websiteId, IpData ipData) {
        // The company is ignored when its name equals the ISP's, e.g. ISP and company both
        // reported as the same network name gives company id 0. It is also ignored when the name
        // is empty or the company flag is 0.
        return account.getProperty(websiteId).isLeadInfo() && !ipData.getCompany().equals(ipData.getIsp()) && !"".equals(ipData.getCompany()) && ipData.getCompanyFlag() != 0;
    }

    /**
     * When doNotTrack is set, replace the IP data with an entry holding only the country.
     */
    private IPTable doNoTrackCheck(IPTable table, Country country) {
        // @formatter:off
        IPTable ipTableData = table;
        if (doNotTrack) {
            // The new entry is built in memory here with only the country and a zero line speed,
            // so no IP details reach the lead or session.
            ipTableData = new IPTable();
            ipTableData.setCountry(country.getId());
            ipTableData.setLineSpeed(0);
        }
        return ipTableData;
        // @formatter:on
    }

    /**
     * Save PageView
     *
     * @param browserTime   -- page load start time
     */
    private String savePageView(String accountId, int leadId, String browserLeadId, Integer websiteId, String intSessionId, String intPageId, String referer, String method, int curTimeUnix, String pageTaxonomy, String pageRole, long browserTime) throws FilteringException {
        // @formatter:off
        try {
            String intPageViewId = "0";
            // No page view is recorded without a stored session; the method then returns "0".
            if (checkSessionData.getId() != 0L) {
                int pageRoleId = getPageRoleId(pageRole, websiteId);
                PageView pageView = savePageView(websiteId, browserTime, referer, pageRoleId, curTimeUnix, intSessionId, intPageId, method);
                // Moves the session start back to an earlier page view start. For example, a
                // session starting at 1000 and a view starting at 990 gives a session start of
                // 990. Non-positive starts are ignored.
                if (pageView.getStarttime() < checkSessionData.getStarttime() && pageView.getStarttime() > 0) {
                    checkSessionData.setStarttime(pageView.getStarttime());
                    sessionDAO.save(checkSessionData, c);
                }
                // Set before checkUnsupportedBrowser, which updates and saves this shared field.
                checkPageViewData = pageView;
                intPageViewId = "" + pageView.getId();
                processTaxonomy(pageTaxonomy, websiteId, intPageViewId);
                checkUnsupportedBrowser(pageView);
            }
            return intPageViewId;
        } catch (DaoException ex) {
            throw new FilteringException("DB error on page filter", ex);
        }
        // @formatter:on
    }

    /**
     * Add role for pageview
     *
     * @throws DaoException
     */
    private int getPageRoleId(String pageRole, int websiteId) throws DaoException {
        int pageRoleId = 0;
        if (pageRole != null && !"".equals(pageRole)) {
            // An explicit pr role name is mapped first. If none is sent or the mapping gives 0,
            // the page's default role for the current intPageId is used.
            pageRoleId = RoleUtills.getPageRoleId(pageRole);
        }
        if (pageRoleId == 0) {
            pageRoleId = pageDAO.getDefaultPageRoleId(websiteId, intPageId, c);
        }
        return pageRoleId;
    }

    /**
     * On unsupported browser, add UNSUPPORTED_BROWSER flag to session and page view, remove IS_PLAYABLE flag from session
     *
     * @throws DaoException
     */
    private void checkUnsupportedBrowser(PageView pageView) throws DaoException {
        // @formatter:off
        if (paramsMap.containsKey("ub")) {
            checkSessionData.setJourneyflags(BinaryFlagsUtil.addFlagValue(checkSessionData.getJourneyflags(), JourneyFlags.UNSUPPORTED_BROWSER.getValue()));
            checkPageViewData.setJourneyflags(BinaryFlagsUtil.addFlagValue(checkPageViewData.getJourneyflags(), JourneyFlags.UNSUPPORTED_BROWSER.getValue()));
            // The session loses IS_PLAYABLE in both the flag bits and the isPlayable column, so
            // the two stay consistent.
            checkSessionData.setJourneyflags(BinaryFlagsUtil.substractFlagValue(checkSessionData.getJourneyflags(), JourneyFlags.IS_PLAYABLE.getValue()));
            checkSessionData.setIsPlayable(0);
            sessionDAO.save(checkSessionData, c);
            pageViewDAO.saveOrUpdateEntity(checkPageViewData, pageView.getId(), c);
        }
        // @formatter:on
    }

    /**
     * Save new PageView
     */
    private PageView savePageView(int websiteId, long browserTime, String referer, int pageRoleId, int curTimeUnix, String intSessionId, String intPageId, String method) throws DaoException {// @formatter:off
        // check duplicates
        PageView pageView = pageViewDAO.getPageView(websiteId, intSessionId, browserTime, intPageId, c);

        // none duplicated
        int pc = ProcessorUtils.parseInt(paramsMap.get("pc"));
        int tc = ProcessorUtils.parseInt(paramsMap.get("tc"));
        // A new view is also skipped when the metadata DAO reports the session, tc, pc, method and
        // host as already seen. Then the looked-up view, whose id is 0, is returned.
        if (pageView.getId() == 0L && !pageviewMetadataDAO.isDuplicated(ProcessorUtils.parseLong(intSessionId), tc, pc, method, hostName, c)) {
            pageView = new PageView();
            pageView.setSessionid(ProcessorUtils.parseLong(intSessionId));
            pageView.setPageid(ProcessorUtils.parseInt(intPageId));
            pageView.setReferer(getReferer(referer));
            pageView.setMethod(method);
            pageView.setPagerole(pageRoleId);
            pageView.setBrowsertime(browserTime);
            // Start and end both begin at the request time; load timings start at 0.
            pageView.setStarttime(curTimeUnix);
            pageView.setEndtime(curTimeUnix);
            pageView.setConnTime(0);
            pageView.setDownTime(0);
            pageView.setRendTime(0);

            // set fragment
            calculateFragment(pageView);
            // set Query
            calculateQuery(pageView);
            //set Title
            calculateTitle(pageView);

            pageView = pageViewDAO.saveOrUpdateEntity(pageView, null, c);

            // Metadata, the session's page view allowance (+1) and the data counter are written
            // only when both pc and tc are positive.
            if (pc > 0 && tc > 0) {
                pageviewMetadataDAO.save(pageView.getId(), pc, tc, c);
                sessionFileserverDAO.addPageViewAllowance(ProcessorUtils.parseLong(intSessionId), 1, c);

                // save data counter
                pageviewMetadataDAO.saveDataCounter(pageView.getId(), ProcessorUtils.parseInt(paramsMap.get("dc")), paramsMap.get("retryCode"), paramsMap.containsKey("crossPage"), c);
            }

            // Counted for every newly inserted view, whether or not metadata was saved.
            accountService.addPageview(websiteId, c);
        }
        return pageView;
        // @formatter:on
    }

    /**
     * Set fragment for page view
     *
     * @throws DaoException
     */
    private void calculateFragment(PageView pageView) throws DaoException {
        // @formatter:off
        if (paramsMap.containsKey("fr") && !"".equals(paramsMap.get("fr").trim())) {
            // The trimmed fr value is resolved to an id, so equal fragments share one id. An empty
            // or blank value leaves the fragment unset.
            PageFragment fragment = pageFragmentDAO.find(paramsMap.get("fr").trim(), c);
            pageView.setFragmentId(fragment.getId());

        }
        // @formatter:on
    }

    /**
     * Set query for page view
     *
     * @throws DaoException
     */
    private void calculateQuery(PageView pageView) throws DaoException {
        // @formatter:off
        if (paramsMap.containsKey("qu") && !"".equals(paramsMap.get("qu").trim())) {
            // Same lookup as for fragments, using the trimmed qu value.
            PageQuery query = pageQueryDAO.find(paramsMap.get("qu").trim(), c);
            pageView.setQueryId(query.getId());
        }
        // @formatter:on
    }

    /**
     * Set Title for page view
     *
     * @throws DaoException
     */
    private void calculateTitle(PageView pageView) throws DaoException {
        // @formatter:off
        if (paramsMap.containsKey("pt") && !"".equals(paramsMap.get("pt").trim())) {
            // The trimmed pt value becomes the view's title id and is also written to the page
            // when it differs.
            PageTitle title = pageTitleDAO.find(paramsMap.get("pt").trim(), c);
            pageView.setTitleId(title.getId());

            // update the Page title when it differs
            Page page = pageDAO.get(pageView.getPageid(), c);
            // intValue() compares the numbers; comparing the Integer objects with != would compare
            // references.
            if (page.getTitleId().intValue() != title.getId().intValue()) {
                page.setTitleId(title.getId());
                pageDAO.saveOrUpdateEntity(page, page.getId(), c);
            }
        }
        // @formatter:on
    }

    /**
     * Parse referer address for pageView
     */
    private String getReferer(String referer) {
        // remove protocol (http|https)
        // @formatter:off
        String tempReferer = referer;
        if (tempReferer != null) {
            if (tempReferer.startsWith("https://") || tempReferer.startsWith("http://")) {
                tempReferer = tempReferer.substring(tempReferer.indexOf("://") + 3);
            }
        } else {
            tempReferer = "";
        }
        return tempReferer;
        // @formatter:on
    }

    /**
     * Set PageTaxonomy for pageview
     *
     * @throws DaoException
     */
    private void processTaxonomy(String pageTaxonomy, int websiteId, String intPageViewId) throws DaoException {
        // @formatter:off
        if (ProcessorUtils.isStringNotEmpty(pageTaxonomy)) {
            // Each comma-separated entry is either "Taxonomy>Classification" or a bare
            // classification under the taxonomy named "Taxonomy". For example, "Topic > News,
            // Sale" gives (Topic, News) and (Taxonomy, Sale).
            String[] classifications = pageTaxonomy.split(",");
            for (String classification : classifications) {
                if (!"".equals(classification.trim())) {
                    String taxonomyName = "Taxonomy";
                    String classificationName = classification.trim();
                    if (classification.contains(">")) {
                        // The limit of 2 splits only at the first ">", so "A>B>C" gives taxonomy
                        // "A" and classification "B>C".
                        taxonomyName = classification.split(">", 2)[0].trim();
                        classificationName = classification.split(">", 2)[1].trim();
                    }
                    int classificationId = classificationDAO.getClassificationId(websiteId, taxonomyDAO.getByName(taxonomyName, c), classificationName, c);
                    PageTaxonomy pageTax = new PageTaxonomy();
                    PageTaxonomyPK pk = new PageTaxonomyPK();
                    pk.setPageid(ProcessorUtils.parseInt(intPageId));
                    pk.setPageviewid(ProcessorUtils.parseInt(intPageViewId));
                    pk.setTaxonomy(classificationId);
                    // Links are keyed by page, page view and classification, so repeated entries
                    // in the list are saved once.
                    if (pageTaxonomyDAO.getById(pk, c) == null) {
                        pageTax.setDaPageTaxonomyPK(pk);
                        pageTaxonomyDAO.saveOrUpdateEntity(pageTax, null, c);
                    }
                }
            }
        }
        // @formatter:on
    }

    /**
     * get Full URL
     */
    private String getFullURL() {
        // @formatter:off
        return stringPageUrl + (stringPageUrl.contains("?") ? "" : "?") + (paramsMap.containsKey("qu") ? paramsMap.get("qu") : "");
        // @formatter:on
    }

    /**
     * Save UTM parameters
     *
     * @throws BaseException
     */
    private void saveUTM(int websiteId) throws BaseException {
        for (String type : utmTypes) {
            // Matches utm_<type>= after "?" or "&" and captures up to the next "&". For example,
            // "/p?utm_source=news%20letter&x=1" yields "news%20letter", which is decoded to "news
            // letter".
            Pattern pattern = Pattern.compile("^.*[\\?&]utm_" + type + "=([^&]+).*$");
            Matcher matcher = pattern.matcher(getFullURL());
            if (matcher.matches()) {
                try {
                    String utmValue = URLDecoder.decode(matcher.group(1), "UTF-8");
                    int utmId = utmdao.getUtmId(websiteId, type, utmValue, c);
                    // An id of 0 from the UTM DAO stores no link for that type.
                    if (utmId != 0) {
                        SessionUTMLinkPK pk = new SessionUTMLinkPK();
                        // Reads intSessionId, so saveSession must set it before calling this
                        // method.
                        pk.setId(ProcessorUtils.parseLong(intSessionId));
                        pk.setType(type);
                        SessionUTMLink sessionUTMLink = new SessionUTMLink(pk);
                        sessionUTMLink.setValue(utmId);
                        sessionUTMLinkDAO.saveOrUpdateEntity(sessionUTMLink, null, c);
                    }
                } catch (Exception e) {
                    throw new FilteringException("Error on saveUTM", e);
                }
            }
        }
    }

    /**
     * Get offset minutes
     *
     * @return time zone offset
     */
    private int getOffsetMinutes() {
        int timeoffsetMinutes = 0;
        if (paramsMap.containsKey("tz")) {
            try {
                timeoffsetMinutes = ProcessorUtils.parseInt(paramsMap.get("tz"));
                // Offsets outside -720..720 minutes (±12 hours) fall back to 0, e.g. 780 becomes
                // 0. If parsing throws, the default of 0 is kept.
                if (timeoffsetMinutes > 720 || timeoffsetMinutes < -720) {
                    timeoffsetMinutes = 0;
                }
            } catch (Exception e) {
                // do nothing
            }
        }
        return timeoffsetMinutes;
    }

    /**
     * Count pageviews per session in two-second buckets; when blocking is enabled, block the IP
     * once a bucket already holds 4 or more pageviews.
     *
     * @throws DaoException
     */
    private boolean getPageViews(ProcessorData data) throws DaoException {
        // @formatter:off
        String key = browserSessionId + "_" + data.getTimestamp() / 2;
        DICacheManager cache = DICacheManager.load();
        Integer numPageViews = (Integer) cache.get(CacheGroups.SESSION_NUMPAGES, key);
        if (numPageViews != null) {
            // Counts 1 to 4 are stored for a bucket, and the fifth request in it blocks the IP and
            // returns true without updating the counter. With blocking disabled the count just
            // keeps rising.
            if (numPageViews >= 4 && Settings.isBlockIPEnabled()) {
                blockIpDAO.blockIP(data.getIp(), c);
                data.setProcessed(true);
                return true;
            } else {
                numPageViews++;
            }
        } else {
            numPageViews = 1;
        }
        cache.set(CacheGroups.SESSION_NUMPAGES, key, numPageViews);
        return false;
        // @formatter:on
    }

    /**
     * Create a session when none exists or the current one is discarded, then store its file data,
     * UTM links and the lead's session count.
     *
     * @throws BaseException
     */
    private void saveSession(int websiteId, int intLeadId, Lead checkLeadData, ProcessorData data, String ip, int visitNumber, AccountInfo account, int timeoffsetMinutes, IPTable ipTableData) throws BaseException {
        // @formatter:off
        if (checkSessionData.getId() == 0L || checkSessionData.isDiscard()) {
            // A session is created only when none was found or the found one is discarded;
            // otherwise nothing below runs for this request.
            checkSessionData = sessionDAO.saveSession(websiteId, hostName, browserSessionId, intLeadId, checkLeadData, visitNumber, ip, data.getTimestamp(), data.getUserAgent(), browserData, paramsMap, intPageId, getFullURL(), timeoffsetMinutes, ipTableData, c);
            // The data-received flag is set the first time a session is created for the website.
            if (!accountService.hasWebsiteFlag(websiteId, WebsiteFlags.flags.FLAG_DATA_RECEIVED)) {
                accountService.setWebsiteFlag(websiteId, WebsiteFlags.flags.FLAG_DATA_RECEIVED);
            }
            SessionFiledata sessionFileserver = new SessionFiledata(checkSessionData.getId(), Settings.getFileServer());
            Calendar cal = Calendar.getInstance();
            // Creation time is the server clock in seconds, not the request timestamp.
            int time = (int) (cal.getTimeInMillis() / 1000);
            sessionFileserver.setWebsiteid(websiteId);
            sessionFileserver.setCreationtime(time);
            sessionFileserver.setDataVersion(ProcessorUtils.parseInt(paramsMap.get("dv")));
            sessionFileserver.setScriptVersion(paramsMap.get("v"));
            sessionFileserverDAO.saveOrUpdateEntity(sessionFileserver, null, c);
            // update exists variables
            intSessionId = "" + checkSessionData.getId();
            if (checkSessionData.getId() != 0L) {
                saveUTM(websiteId);
                // lead session count
                if (checkLeadData != null) {
                    // The lead's stored session count rises only for a newly created session with
                    // a non-zero id. The lead is then saved and cached under the MD5 of
                    // "<websiteId>_<browserLeadId>".
                    checkLeadData.setSessionCount(checkLeadData.getSessionCount() + 1);
                    leadDAO.saveOrUpdateEntity(checkLeadData, checkLeadData.getId(), c);
                    DICacheManager cache = DICacheManager.load();
                    String key = ProcessorUtils.getMD5("" + websiteId + "_" + browserLeadId);
                    cache.set(CacheGroups.LEAD_DATA, key, checkLeadData);
                }
            }
        }
        // @formatter:on
    }
}
