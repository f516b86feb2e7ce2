/*
 * Routes each tracking record through an ordered list of filters. The thread constructor reads
 * filter.properties, builds one filter per "order.<name>" key through ReflectionService with that
 * key's value as its priority, then sorts the list. For each record, createCommonData parses the
 * query string into the commonData field and fills in URL parts, page path, session, page id and
 * page view. It returns null when the domain check or a lookup fails; otherwise filters get the
 * record until one reports it handled. commonData is rewritten on every record, and checkURL,
 * checkDomain, getCommonDataFromServices and getRefererWebsiteId all read it, so they only work
 * after createCommonData has assigned it.
 */
package com.dorvatix.services.filtering;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.base.BeanWithAutowire;
import com.dorvatix.base.ReflectionService;
import com.dorvatix.base.WebsiteFlags;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.CommonProcessData;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.beans.DataFile;
import com.dorvatix.beans.ProcessorData;
import com.dorvatix.dao.filtering.BlockIPDAO;
import com.dorvatix.dao.filtering.PageDAO;
import com.dorvatix.dao.filtering.PageViewDAO;
import com.dorvatix.dao.filtering.SessionDAO;
import com.dorvatix.enums.AutowiredType;
import com.dorvatix.enums.ProcessorErrors;
import com.dorvatix.exceptions.BaseException;
import com.dorvatix.logging.DILogger;
import com.dorvatix.services.accounts.AccountService;
import com.dorvatix.services.uas.UasParserService;
import com.dorvatix.utils.ProcessorUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class FilterService extends BeanWithAutowire {
	private static final DILogger LOG = new DILogger(FilterService.class.getName());
	@Autowired(type=AutowiredType.SERVICE)
	AccountService accountService;
	@Autowired
	SessionDAO sessionDAO;
	@Autowired
	PageDAO pageDAO;
	@Autowired
	PageViewDAO pageViewDAO;
	@Autowired
	BlockIPDAO blockIPDAO;
	/**
	 * Filters in the order they are tried. The thread constructor sorts them by BaseFilter's
	 * natural ordering; the other constructor and setFilterList keep the order they are given.
	 */
	private List<BaseFilter> filterList;
	ReflectionService reflectionService;
	UasParserService uasParserService;
	CommonProcessData commonData;
	public static final int DATA_VERSION = 1;

	public FilterService(Integer threadId) {
		super(0);
		reflectionService = new ReflectionService();
		uasParserService = new UasParserService();
		this.filterList = new ArrayList<BaseFilter>();
		buildFilterList(threadId);
		// Sorting is needed because Properties gives its keys in no defined order.
		Collections.sort(this.filterList);
		this.accountService = new AccountService(threadId);
	}


	public FilterService(AccountService accountService, SessionDAO sessionDAO, PageDAO pageDAO, PageViewDAO pageViewDAO, BlockIPDAO blockIPDAO, List<BaseFilter> filterList, ReflectionService reflectionService, UasParserService uasParserService) {
		super(-1);
		this.accountService = accountService;
		this.sessionDAO = sessionDAO;
		this.pageDAO = pageDAO;
		this.pageViewDAO = pageViewDAO;
		this.blockIPDAO = blockIPDAO;
		this.filterList = filterList;
		this.reflectionService = reflectionService;
		this.uasParserService = uasParserService;
	}

	/**
	 * Handles one record and stores the outcome on it. A blocked IP or a missing query string sets
	 * an error, and a null commonData marks the record processed without running any filter. A
	 * rejected data version sets WRONG_DATA_VERSION; otherwise the first filter returning true
	 * marks it processed. Failures never propagate: a BaseException supplies its own reason, and
	 * anything else becomes PROCESSOR_ERROR.
	 */
	public void processData(ProcessorData fileContent, AccountInfo account, int websiteId, DataFile dataFile, DBInfo c) {
		try {
			if (!blockIPDAO.isIPBlocked(fileContent.getIp(),c)) {
				if (fileContent.getQueryString() != null) {
					commonData = createCommonData(fileContent, account, websiteId, c);
					if (commonData != null) {
						String dv = commonData.getParamsMap().get("dv");
						// A missing dv passes; otherwise the record passes when DATA_VERSION minus
						// dv is below 2. With DATA_VERSION 1, a dv of 0, 1 or higher passes (1 - 5
						// = -4), while -1 gives 2 and is rejected, as is a non-integer dv.
						if (dv == null || (ProcessorUtils.isInteger(dv) && DATA_VERSION - ProcessorUtils.parseInt(dv) < 2)) {
							fileContent.setRequestType(commonData.getParamsMap().get("type"));
							// The first filter that reports success ends the loop, so later
							// filters never see that record.
							for (BaseFilter filter : filterList) {
								if (filter.process(fileContent, account, websiteId, dataFile, commonData)) {
									fileContent.setProcessed(true);
									break;
								}
							}
						} else {
							LOG.info("Wrong data version!!");
							fileContent.setError(ProcessorErrors.WRONG_DATA_VERSION);
						}
					} else {
						// A null commonData means the domain did not validate or a service lookup
						// failed; the record is marked processed with no error set.
						fileContent.setProcessed(true);
					}
				} else {
					fileContent.setError(ProcessorErrors.WRONG_QUERY_FORMAT);
				}
			} else {
				fileContent.setError(ProcessorErrors.BLOCKED_IP);
			}
		} catch (BaseException e) {
			LOG.severe(e.getFullMessage());
			fileContent.setError(e.getReason());
		} catch (Exception e) {
			LOG.severe("Unexpected error in processing", e);
			fileContent.setError(ProcessorErrors.PROCESSOR_ERROR);
		}
	}

	/**
	 * Batch variant that runs filter by filter rather than record by record. Each filter sees
	 * every record not yet handled, and handled records drop out of later passes. It skips the
	 * query-string and data-version checks of the single-record method. Blocked-IP records stay in
	 * the unhandled list with no error, so they are rechecked on every pass and never marked
	 * processed.
	 */
	public void processData(List<ProcessorData> fileContent, AccountInfo account, int websiteId, DataFile dataFile, DBInfo c) throws FilteringException {
        try {
            List<ProcessorData> tempData = new ArrayList<ProcessorData>();
            tempData.addAll(fileContent);
            for (BaseFilter filter : filterList) {
                List<ProcessorData> unprocessed = new ArrayList<ProcessorData>();
                for (ProcessorData data : tempData) {
                    if (!blockIPDAO.isIPBlocked(data.getIp(),c)) {
	                    // commonData is rebuilt for every record on every pass, so the lookups
	                    // repeat for each filter. It may be null here and is passed to the filter
	                    // as is.
	                    commonData = createCommonData(data, account, websiteId, c);
	                    if (!filter.process(data, account, websiteId, dataFile, commonData)) {
	                        unprocessed.add(data);
	                    } else {
	                        data.setProcessed(true);
	                    }
                    } else {
                    	unprocessed.add(data);
                    }
                }
                tempData = unprocessed;
            }
        } catch(BaseException e) {
            // A BaseException ends all remaining passes and is only logged; no record gets an
            // error. Other exceptions propagate to the caller.
            LOG.severe(e.getFullMessage());
        }
    }

    /**
     * Order matters: parameters first, then checkURL, which sets the host name, then the domain
     * check that reads it. For "page" requests the post data is parsed and merged over the query
     * parameters, so a post value replaces a query value with the same key. A hybrid-app website
     * skips checkDomain through short-circuit evaluation.
     */
    private CommonProcessData createCommonData(ProcessorData data, AccountInfo account, int websiteId, DBInfo c) {
        final Map<String, String> query = ProcessorUtils.initMap(data.getQueryString());
        commonData = new CommonProcessData();
        commonData.setParamsMap(query);
        if ("page".equals(commonData.getParamsMap().get("type"))) {
            commonData.setPostMap(ProcessorUtils.initMap(data.getPostData()));
            commonData.getParamsMap().putAll(commonData.getPostMap());
        }
        commonData.setClient(c);
        checkURL(websiteId);
        if (accountService.hasWebsiteFlag(websiteId, WebsiteFlags.flags.HYBRID_APP) || checkDomain(account, websiteId)) {
            getCommonDataFromServices(data, account, websiteId, c);
        } else {
            commonData = null;
        }

        return commonData;
    }

    /**
     * True only when validateDomain maps the host name set by checkURL to this same website id. A
     * null result, or a different id such as 7 for website 5, returns false.
     */
    public boolean checkDomain(AccountInfo account, int websiteId) {
        final Integer dataWebsiteId = accountService.validateDomain(account.getAccountNumber(), commonData.getHostName(), websiteId);
        if (dataWebsiteId != null && dataWebsiteId == websiteId) {
        	return true;
        }
        return false;
    }

    private void checkURL(int websiteId) {
        try {
            final URL pageURL = new URL(commonData.getStringPageUrl());
            commonData.setMethod(pageURL.getProtocol().toLowerCase());
            commonData.setHostName(pageURL.getHost().toLowerCase());
            commonData.setPagePathOnly(pageURL.getPath().startsWith("/") ? pageURL.getPath().substring(1) : pageURL.getPath());
            if (commonData.getParamsMap().containsKey("qu")) {
                commonData.setPageQuery(commonData.getParamsMap().get("qu"));
            } else {
                commonData.setPageQuery(pageURL.getQuery());
            }
            commonData.setPagePath(getPagePath(websiteId, commonData.getPagePathOnly(), commonData.getPageQuery()));
        } catch (MalformedURLException e) {
        }
    }

    /**
     * Each step feeds the next. The session lookup needs the browser session id and the referer
     * website. The page view lookup needs the session id, the page id and the timestamp taken from
     * "pvid". Any exception, including a malformed referer URL, is logged and sets commonData to
     * null.
     */
    private void getCommonDataFromServices(ProcessorData data, AccountInfo account, int websiteId, DBInfo c) {
        try {
            commonData.setBrowserData(uasParserService.getBrowserData(data.getUserAgent()));
            commonData.setSessionData(sessionDAO.getSession(websiteId, commonData.getBrowserSessionId(), data.getTimestamp(), getRefererWebsiteId(account),c));
            commonData.setIntSessionId("" + commonData.getSessionData().getId());
            commonData.setIntPageId(pageDAO.getPageId(websiteId, commonData.getHostName(), commonData.getPagePath(),c));
            commonData.setBrowserViewTimestamp(ProcessorUtils.getBrowserTimestamp(commonData.getParamsMap().get("pvid")));
            commonData.setPageView(pageViewDAO.getPageView(websiteId, "" + commonData.getSessionData().getId(), ProcessorUtils.parseLong(commonData.getBrowserViewTimestamp()), commonData.getIntPageId(),c));
        } catch (Exception e) {
        	LOG.severe("Error while creating common data", e);
            commonData = null;
        }
    }

    private Integer getRefererWebsiteId(AccountInfo account) throws MalformedURLException {
        Integer refererWebsiteId = -1;
        String referer = commonData.getParamsMap().get("ref");
        String stWebsiteId = commonData.getParamsMap().get("wid");
        int websiteId = 0;
        if (stWebsiteId != null) {
	        try	{
	        	websiteId = Integer.parseInt(stWebsiteId);
	        } catch (NumberFormatException e) {
	        	websiteId = 0;
	        }
        }
        if (ProcessorUtils.isStringNotEmpty(referer)) {
        	String refererHost = referer;
            if (!referer.startsWith("http://") && !referer.startsWith("https://")) {
            	refererHost = "http://" + referer;
            }
            URL refererURL = new URL(refererHost);
            refererHost = refererURL.getHost();
            refererWebsiteId = accountService.validateDomain(account.getAccountNumber(), refererHost, websiteId);
            if (refererWebsiteId == null) {
                refererWebsiteId = -1;
            }
        }
        return refererWebsiteId;
    }

    /**
     * Builds the stored page path: the path without a leading slash, rewritten by the first regex
     * entry whose pattern is found in pagePathOnly. For example, entry "^item/[0-9]+\nitem" turns
     * "item/42" into "item". When no entry matches, the website's special query parameters are
     * appended instead. An entry that matches but lacks a replacement part resets the path to the
     * unstripped pagePathOnly and falls through to the parameters.
     */
    public String getPagePath(Integer websiteId, String pagePathOnly, String pageQuery) {
    	String pagePath = pagePathOnly.startsWith("/") ? pagePathOnly.substring(1) : pagePathOnly;
    	
    	boolean regexPathFound =false;
    	// Try to find path using Regular Expression; each entry is "pattern\nreplacement"
    	try {
    		List<String> regexCombinations = accountService.getWebsiteRegexPaths(websiteId);
    		if (regexCombinations != null) {
	    		for(String regexCombination : regexCombinations){
	    			String[] combi = regexCombination.split("\n");
	    			Pattern pattern = Pattern.compile(combi[0]);
	    			Matcher matcher = pattern.matcher(pagePathOnly);
	    			if(matcher.find()){
	    				pagePath =  pagePath.replaceFirst(combi[0], combi[1]);
	    				regexPathFound=true;
	    				break;
	    			}
	    		}
    		}
    	}
    	catch(IndexOutOfBoundsException e){
    		//Entry without a replacement part
    		pagePath=pagePathOnly;
    		regexPathFound=false;
    	}
    	// Get the Pagepath using special parameter values
    	try {
    		if (!regexPathFound) {
		    	String[] pageSpecialParams = accountService.getWebsiteSpecialParams(websiteId);
		    	pagePath = getPagePathFromParams(websiteId, pageQuery, pagePath, pageSpecialParams);
    		}
	    }
	    catch (UnsupportedEncodingException e)	{
	    	// An encoding failure falls back to the raw pagePathOnly, leading slash included.
	    	pagePath=pagePathOnly;
	    }
    	return pagePath;
    }
    
    /**
     * Appends only the listed special parameters found in the query, in the order of
     * pageSpecialParams and URL-encoded as UTF-8. With params {"id","cat"} and query
     * "cat=shoes&id=7&x=1", the path "p" becomes "p?id=7&cat=shoes". With no list, an empty query,
     * or none of the parameters present, the path is returned unchanged.
     */
    public static String getPagePathFromParams(int websiteId, String pageQuery, String pagePath, String[] pageSpecialParams) throws UnsupportedEncodingException {
        String tempPath = pagePath;

        if (pageSpecialParams != null && pageQuery != null && !"".equals(pageQuery)) {
            final List<String> vars = new ArrayList<String>();
            Map<String, String> pageParamsMap = ProcessorUtils.initMap(pageQuery);
            for (String param : pageSpecialParams) {
                String paramValue = pageParamsMap.get(param);
                if (paramValue != null) {
                    vars.add(param + "=" + URLEncoder.encode(paramValue, "UTF-8"));
                }
            }
            if (!vars.isEmpty()) {
                tempPath = tempPath + "?" + StringUtils.join(vars, "&");
            }
        }
        return tempPath;
    }

    /**
     * A missing or unreadable filter.properties is ignored and leaves the list empty. Each
     * "order.<name>" key yields a filter named by the text after the six-character prefix, with
     * the key's value as its priority. A filter that fails to build is skipped silently.
     */
    private void buildFilterList(int threadId) {
        final Properties prop = new Properties();
		InputStream in = FilterService.class.getClassLoader().getResourceAsStream("filter.properties");
		try {
			prop.load(in);
		} catch (Exception e1) {
		} finally {
			IOUtils.closeQuietly(in);
		}
		
		for(Object obj : prop.keySet()){
			String key = (String)obj;
			if(key.startsWith("order.")){
				String filterName = key.substring(6);
				try{
					BaseFilter filter = reflectionService.getFilter(filterName, threadId);
					filter.setPriority(ProcessorUtils.parseInt(prop.getProperty(key)));
					filterList.add(filter);
				} catch (Exception  e) {
				}
			}
		}
	}

	public List<BaseFilter> getFilterList() {
		return filterList;
	}

	/**
	 * Replaces the list as given, without sorting.
	 */
	public void setFilterList(List<BaseFilter> filterList) {
		this.filterList = filterList;
	}

}
