/*
 * Mutable holder for one request's data as it is processed: request line parts, parsed query and
 * POST maps, browser data, client database info, and the session and page view found for it. Plain
 * setters fill it; the browser accessors read fixed keys from paramsMap, so setParamsMap must be
 * called before any of them.
 */
package com.dorvatix.beans;

import com.dorvatix.dao.filtering.entities.PageView;
import com.dorvatix.dao.filtering.entities.Session;

import java.util.Map;

public class CommonProcessData {
	String method;
	String hostName;
	String pagePath;
	String pageQuery;
	String pagePathOnly;
	String intPageId;
	String browserViewTimestamp;
	String intSessionId;
	DBInfo client;
	Map<String,String> paramsMap;
	Map<String,String> postMap;
	BrowserData browserData;
	Session sessionData;
	PageView pageView;

	/**
	 * The string fields start empty and intSessionId starts at "0", while intPageId and every
	 * object or map field starts as null.
	 */
	public CommonProcessData() {
		method = "";
		hostName = "";
		pagePath = "";
		pageQuery = "";
		pagePathOnly = "";
		browserViewTimestamp = "";
		intSessionId = "0";
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getPagePath() {
		return pagePath;
	}

	public void setPagePath(String pagePath) {
		this.pagePath = pagePath;
	}

	public String getPageQuery() {
		return pageQuery;
	}

	public void setPageQuery(String pageQuery) {
		this.pageQuery = pageQuery;
	}

	public String getPagePathOnly() {
		return pagePathOnly;
	}

	public void setPagePathOnly(String pagePathOnly) {
		this.pagePathOnly = pagePathOnly;
	}

	public String getIntPageId() {
		return intPageId;
	}

	public void setIntPageId(String intPageId) {
		this.intPageId = intPageId;
	}

	public String getBrowserViewTimestamp() {
		return browserViewTimestamp;
	}

	public void setBrowserViewTimestamp(String browserViewTimestamp) {
		this.browserViewTimestamp = browserViewTimestamp;
	}

	public String getIntSessionId() {
		return intSessionId;
	}

	public void setIntSessionId(String intSessionId) {
		this.intSessionId = intSessionId;
	}

	public DBInfo getClient() {
		return client;
	}

	public void setClient(DBInfo client) {
		this.client = client;
	}

	public Map<String, String> getParamsMap() {
		return paramsMap;
	}

	public void setParamsMap(Map<String, String> paramsMap) {
		this.paramsMap = paramsMap;
	}

	public Map<String, String> getPostMap() {
		return postMap;
	}

	public void setPostMap(Map<String, String> postMap) {
		this.postMap = postMap;
	}

	public BrowserData getBrowserData() {
		return browserData;
	}

	public void setBrowserData(BrowserData browserData) {
		this.browserData = browserData;
	}

	/**
	 * Reads key "lid"; like the other browser accessors, it throws NullPointerException if
	 * paramsMap was never set.
	 */
	public String getBrowserLeadId() {
		return paramsMap.get("lid");
	}

	public String getBrowserSessionId() {
		return paramsMap.get("sid");
	}

	/**
	 * Any non-null value under "dnt", even "0", counts as do-not-track; only a missing key or a
	 * null value gives false.
	 */
	public boolean isDoNotTrack() {
		return paramsMap.get("dnt") != null;
	}

	public String getStringPageUrl() {
		return paramsMap.get("pu");
	}

	public Session getSessionData() {
		return sessionData;
	}

	public void setSessionData(Session sessionData) {
		this.sessionData = sessionData;
	}

	public PageView getPageView() {
		return pageView;
	}

	public void setPageView(PageView pageView) {
		this.pageView = pageView;
	}
}
