/*
 * Writes parsed tracking payloads for one page view into the database. Each public method handles
 * one kind of item: clicks, custom dimensions, errors, forms, goals, timings, scroll and hover,
 * lead data, API calls, assets and retries. It checks or clamps the incoming values, then hands
 * them to the injected DAOs; DaoException either propagates or is wrapped in FilteringException.
 * Forms go through two passes that share one hash: processFormMeta stores forms and their
 * elements, and processFormView can only accumulate view statistics for a form that an earlier
 * pass already stored. Custom dimensions are looked up by key, checked against their type,
 * normalised and routed by scope to a session, visitor or page-view link.
 */
package com.dorvatix.services.filtering;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.base.BeanWithAutowire;
import com.dorvatix.base.WebsiteFlags;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.ApiCallDAO;
import com.dorvatix.dao.filtering.ApplicationErrorDAO;
import com.dorvatix.dao.filtering.ApplicationErrorViewDAO;
import com.dorvatix.dao.filtering.AssetPendingDAO;
import com.dorvatix.dao.filtering.ClassificationDAO;
import com.dorvatix.dao.filtering.ClickinfoDAO;
import com.dorvatix.dao.filtering.CustomDimensionDAO;
import com.dorvatix.dao.filtering.ElementDAO;
import com.dorvatix.dao.filtering.ErrorDAO;
import com.dorvatix.dao.filtering.ErrorViewDAO;
import com.dorvatix.dao.filtering.FormDAO;
import com.dorvatix.dao.filtering.FormErrorDAO;
import com.dorvatix.dao.filtering.FormErrorViewDAO;
import com.dorvatix.dao.filtering.FormViewDAO;
import com.dorvatix.dao.filtering.FormelementDAO;
import com.dorvatix.dao.filtering.FormelementViewDAO;
import com.dorvatix.dao.filtering.HoverViewDAO;
import com.dorvatix.dao.filtering.JourneyFavoritesDAO;
import com.dorvatix.dao.filtering.LeadDAO;
import com.dorvatix.dao.filtering.LeadDimensionLinkDAO;
import com.dorvatix.dao.filtering.PageDAO;
import com.dorvatix.dao.filtering.PageViewDAO;
import com.dorvatix.dao.filtering.PageViewDimensionLinkDAO;
import com.dorvatix.dao.filtering.PageViewRetryDAO;
import com.dorvatix.dao.filtering.PageviewMetadataDAO;
import com.dorvatix.dao.filtering.ResourceDAO;
import com.dorvatix.dao.filtering.ResourceViewDAO;
import com.dorvatix.dao.filtering.ScrollViewDAO;
import com.dorvatix.dao.filtering.SessionDAO;
import com.dorvatix.dao.filtering.SessionDimensionLinkDAO;
import com.dorvatix.dao.filtering.TaxonomyDAO;
import com.dorvatix.dao.filtering.entities.ApiCall;
import com.dorvatix.dao.filtering.entities.ApplicationError;
import com.dorvatix.dao.filtering.entities.CustomDimension;
import com.dorvatix.dao.filtering.entities.DaError;
import com.dorvatix.dao.filtering.entities.DaErrorView;
import com.dorvatix.dao.filtering.entities.Form;
import com.dorvatix.dao.filtering.entities.FormElementView;
import com.dorvatix.dao.filtering.entities.FormError;
import com.dorvatix.dao.filtering.entities.FormErrorView;
import com.dorvatix.dao.filtering.entities.FormView;
import com.dorvatix.dao.filtering.entities.Lead;
import com.dorvatix.dao.filtering.entities.Page;
import com.dorvatix.dao.filtering.entities.PageView;
import com.dorvatix.dao.filtering.entities.Session;
import com.dorvatix.dao.rules.GoalDAO;
import com.dorvatix.dao.rules.GoalTypeDAO;
import com.dorvatix.dao.rules.entities.GoalType;
import com.dorvatix.enums.AutowiredType;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.logging.DILogger;
import com.dorvatix.services.accounts.AccountException;
import com.dorvatix.services.accounts.AccountService;
import com.dorvatix.services.files.FileHandler;
import com.dorvatix.services.filtering.beans.ClickBean;
import com.dorvatix.services.filtering.beans.ErrorBean;
import com.dorvatix.services.filtering.beans.GoalBean;
import com.dorvatix.services.filtering.beans.PerfBean;
import com.dorvatix.services.scoring.ScoringException;
import com.dorvatix.utils.ProcessorUtils;
import com.dorvatix.utils.Settings;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultifilterService extends BeanWithAutowire {

	@Autowired
	ApplicationErrorDAO applicationErrorDAO;
	
	@Autowired
	ApplicationErrorViewDAO applicationErrorViewDAO;
	
	@Autowired
	SessionDAO sessionDAO;
	
	@Autowired(type=AutowiredType.SERVICE)
	AccountService accountService;
	
	@Autowired
	PageDAO pageDAO;
	
	@Autowired
	ElementDAO elementDAO;
	
	@Autowired
	PageViewDAO pageViewDAO;
	
	@Autowired
	ClickinfoDAO clickInfoDAO;
	
	@Autowired
	CustomDimensionDAO customDimensionDAO;
	
	@Autowired
	SessionDimensionLinkDAO sessionDimensionLinkDAO;
	
	@Autowired
	LeadDimensionLinkDAO leadDimensionLinkDAO;
	
	@Autowired
	PageViewDimensionLinkDAO pageViewDimensionLinkDAO;
	
	@Autowired
	ErrorDAO errorDAO;
	
	@Autowired
	ErrorViewDAO errorViewDAO;
	
	@Autowired
	FormDAO formDAO;
	
	@Autowired
	FormViewDAO formViewDAO;
	
	@Autowired
	FormelementDAO formElementDAO;

	@Autowired
	FormelementViewDAO formElementViewDAO;	
	
	@Autowired
	FormErrorDAO formErrorDAO;
	
	@Autowired
	FormErrorViewDAO formErrorViewDAO;
	
	@Autowired(type=AutowiredType.RULES)
	GoalTypeDAO goalTypeDAO;
	
	@Autowired(type=AutowiredType.RULES)
	GoalDAO goalDAO;
	
	@Autowired
	LeadDAO leadDAO;
	
	@Autowired
	ResourceDAO resourceDAO;
	
	@Autowired
	ResourceViewDAO resourceViewDAO;
	
	@Autowired
	ScrollViewDAO scrollViewDAO;
	
	@Autowired
	HoverViewDAO hoverViewDAO;
	
	@Autowired
	ClassificationDAO classificationDAO;
	
	@Autowired
	TaxonomyDAO taxonomyDAO;
	
	@Autowired
	ApiCallDAO apiCallDAO;
	
	@Autowired
	JourneyFavoritesDAO journeyFavoritesDAO;
	
	@Autowired
	PageviewMetadataDAO pageviewMetadataDAO;
	
	@Autowired
	AssetPendingDAO assetDAO;
	
	@Autowired
	PageViewRetryDAO pageViewRetryDAO;
	
	@Autowired(type=AutowiredType.SERVICE)
	FileHandler fileHandler;
	
	/**
	 * Upper bound for each of the four timings in savePageViewTime; values outside
	 * 0..MAX_PAGE_LOAD inclusive become 0.
	 */
	private static final int MAX_PAGE_LOAD = 600000;
	/**
	 * getScrollTime keeps only values strictly below this bound.
	 */
	private static final int MAX_SCROLL = 600000;
	/**
	 * getHoverTime keeps only values strictly below this bound.
	 */
	private static final int MAX_HOVER = 86400000;
	/**
	 * getFocustime keeps values up to and including this bound.
	 */
	private static final int MAX_FOCUS_TIME = 86400000;

	private static final DILogger LOG = new DILogger(MultifilterService.class.getName());

	/**
	 * The thread id is passed unchanged to BeanWithAutowire.
	 */
	public MultifilterService(Integer threadId) {
		super(threadId);
	}
	
	/**
	 * Sets each DAO and service it takes directly. journeyFavoritesDAO, pageViewRetryDAO and
	 * fileHandler are not parameters, so they keep whatever the base constructor leaves in them.
	 */
	public MultifilterService(ApplicationErrorDAO applicationErrorDAO, ApplicationErrorViewDAO applicationErrorViewDAO,
			SessionDAO sessionDAO, AccountService accountService, PageDAO pageDAO, ElementDAO elementDAO, PageViewDAO pageViewDAO,
			ClickinfoDAO clickInfoDAO, CustomDimensionDAO customDimensionDAO, SessionDimensionLinkDAO sessionDimensionLinkDAO,
			LeadDimensionLinkDAO leadDimensionLinkDAO, PageViewDimensionLinkDAO pageViewDimensionLinkDAO, ErrorDAO errorDAO,
			ErrorViewDAO errorViewDAO, FormDAO formDAO, FormViewDAO formViewDAO, FormelementDAO formElementDAO, FormelementViewDAO formElementViewDAO,
			FormErrorDAO formErrorDAO, FormErrorViewDAO formErrorViewDAO, GoalTypeDAO goalTypeDAO, GoalDAO goalDAO, LeadDAO leadDAO,
			ResourceDAO resourceDAO, ResourceViewDAO resourceViewDAO, ScrollViewDAO scrollViewDAO, HoverViewDAO hoverViewDAO,
			ClassificationDAO classificationDAO, TaxonomyDAO taxonomyDAO, ApiCallDAO apiCallDAO,
			PageviewMetadataDAO pageviewMetadataDAO, AssetPendingDAO assetPendingDAO) {
		// The base class receives -1 as its thread id for this constructor.
		super(-1);
		this.applicationErrorDAO = applicationErrorDAO;
		this.applicationErrorViewDAO = applicationErrorViewDAO;
		this.sessionDAO = sessionDAO;
		this.accountService = accountService;
		this.pageDAO = pageDAO;
		this.elementDAO = elementDAO;
		this.pageViewDAO = pageViewDAO;
		this.clickInfoDAO = clickInfoDAO;
		this.customDimensionDAO = customDimensionDAO;
		this.sessionDimensionLinkDAO = sessionDimensionLinkDAO;
		this.leadDimensionLinkDAO = leadDimensionLinkDAO;
		this.pageViewDimensionLinkDAO = pageViewDimensionLinkDAO;
		this.errorDAO = errorDAO;
		this.errorViewDAO = errorViewDAO;
		this.formDAO = formDAO;
		this.formViewDAO = formViewDAO;
		this.formElementDAO = formElementDAO;
		this.formElementViewDAO = formElementViewDAO;
		this.formErrorDAO = formErrorDAO;
		this.formErrorViewDAO = formErrorViewDAO;
		this.goalTypeDAO = goalTypeDAO;
		this.goalDAO = goalDAO;
		this.leadDAO = leadDAO;
		this.resourceDAO = resourceDAO;
		this.resourceViewDAO = resourceViewDAO;
		this.scrollViewDAO = scrollViewDAO;
		this.hoverViewDAO = hoverViewDAO;
		this.classificationDAO = classificationDAO;
		this.taxonomyDAO = taxonomyDAO;
		this.apiCallDAO = apiCallDAO;
		this.pageviewMetadataDAO = pageviewMetadataDAO;
		this.assetDAO = assetPendingDAO;
	}
	
	/**
	 * Delegates to pageviewMetadataDAO and wraps any DaoException in a FilteringException.
	 */
	public void saveExitCall(long pageViewId, DBInfo c) throws FilteringException {
		try {
			pageviewMetadataDAO.exitValueReceived(pageViewId, c);
		} catch (DaoException e) {
			throw new FilteringException("Error while saving exit value", e);
		}
		
	}
	
	/**
	 * Returns whatever saveDataCounter reports for this page view, counter, retry marker and
	 * cross-page flag; only DaoException is wrapped.
	 */
	public boolean hasDataCounter(long pageViewId, int dataCounter, String retry, boolean crossPage, DBInfo c) throws FilteringException {
		try {
			return pageviewMetadataDAO.saveDataCounter(pageViewId, dataCounter, retry, crossPage, c);
		} catch (DaoException e) {
			throw new FilteringException("Error while saving data counter", e);
		}
	}
	
	/**
	 * getString throws JSONException when "error" is absent, and that happens before any database
	 * call. The error row is fetched by its text, and a view row linking its id to the page view
	 * and session follows.
	 */
	public void saveApplicationError(JSONObject jsonData, long pageViewId, long sessionId, int timestamp, DBInfo c) throws FilteringException {
		String error = jsonData.getString("error");
		
		try {
			ApplicationError appError = applicationErrorDAO.getApplicationError(error, c);
			applicationErrorViewDAO.saveApplicationErrorView(appError.getId(), pageViewId, sessionId, timestamp, c);
		} catch (DaoException e) {
			throw new FilteringException("Error while saving application error", e);
		}		
	}
	
	/**
	 * Saves the details of a click in the database.
	 * @param websiteId
	 * @param pageId: The id of the page.
	 * @param pageViewId: The id of the page-view during which the click was performed.
	 * @param clickBean: The click data (element id and coordinates).
	 * @param timestamp: The time at which the click occurred.
	 * @return false if there is no page-view to save the click for.
	 * @throws DaoException 
	 */
	public boolean saveClick(int websiteId, int pageId, long pageViewId, ClickBean clickBean, int timestamp, DBInfo c) 
			throws DaoException, AccountException, ScoringException {
		// The result is false only when pageViewId is 0; element lookup failures surface as
		// exceptions instead.
		boolean processed = true;
		long elementId = 0;
		// The element is resolved only when the click carries a ceid and the website has the
		// INTERACTION_HEATMAPS flag; otherwise the click is stored with elementId 0.
		if(clickBean.getCeid() != null && accountService.hasWebsiteFlag(websiteId, WebsiteFlags.flags.INTERACTION_HEATMAPS)){
			elementId = elementDAO.getElementId(websiteId, pageId, clickBean.getCeid(), c);
		}
		// A pageViewId of 0 stores nothing, although the element lookup above may already have
		// run.
		if(pageViewId != 0) {
			saveClickInfo(pageViewId, pageId, websiteId, elementId, clickBean, timestamp, c);
		} else {
			processed = false;
		}
		return processed;
	}
	
	/**
	 * Saves the custom dimension params provided as key value pairs.
	 * Only keys starting with "c_" are used, with the prefix removed.
	 * @param websiteId
	 * @param leadId
	 * @param sessionId
	 * @param intPageViewId
	 * @param paramsMap
	 * @throws DaoException 
	 */
	public void saveCustomDimensionNoPost(int websiteId, int leadId, long sessionId, long intPageViewId, Map<String, String> paramsMap, DBInfo c) throws DaoException {
		// For example, "c_plan"="gold" is saved under dimension key "plan", and "utm_source" is
		// ignored.
		for(String key: paramsMap.keySet()) {
			if(key.startsWith("c_")){
				saveCustomDimension(key.substring(2), paramsMap.get(key), websiteId, sessionId, leadId, intPageViewId, c);
			}
		}
	}
	
	/**
	 * Every key in the object is treated as a dimension key. Non-string values go through
	 * toString, so 5 becomes "5", and both key and value are trimmed before the lookup.
	 */
	public void saveCustomDimension(JSONObject jsonData, int websiteId, int leadId, long sessionId, long intPageViewId, DBInfo c) throws DaoException {
		Iterator iterator = jsonData.keySet().iterator();
		
        while (iterator.hasNext()) {
			String key = (String) iterator.next();
			Object value = jsonData.get(key);
			// Trimming happens after the value was read with the untrimmed key, so keys with
			// surrounding spaces still find their value.
			key = key.trim();
			
			saveCustomDimension(key, value.toString().trim(), websiteId, sessionId, leadId, intPageViewId, c);
		}
	}
	
	/**
	 * Nothing is written when there is no page view or the error string is null or empty.
	 * Otherwise the error is fetched by text, URL, line and column, a view row records it with the
	 * timestamp, and the session is marked with hasError 1 and saved.
	 */
	public void saveError(long pageViewId, ErrorBean bean, Session session, int timestamp, DBInfo c) throws DaoException {
		if (pageViewId != 0 && bean.getErrorString() != null && !"".equals(bean.getErrorString())) {
			DaError error = errorDAO.getError(bean.getErrorString(), bean.getErrorUrl(), bean.getLine(), bean.getColumn(), c);

			DaErrorView errorView = new DaErrorView();
			errorView.setErrorid(error.getId());
			errorView.setPageviewid(pageViewId);
			errorView.setErrortime(timestamp);

			errorViewDAO.saveOrUpdateEntity(errorView, null, c);
			session.setHasError(1);
			sessionDAO.save(session, c);
		}
	}
	
	/**
	 * Each form first passes the tagged-forms check, and skipped forms do not affect the result.
	 * The first form that fails stops the loop and returns false, but forms handled before it stay
	 * written. An empty array, or one whose forms are all skipped, returns true.
	 */
	public boolean processFormMeta(JSONArray metaForms, boolean pageIgnored, int websiteId,
			long intPageViewId, long pageId, long sessionId, DBInfo c) throws DaoException {
		boolean isOK = true;
		for (int i = 0; i < metaForms.length(); ++i) {
			JSONObject form = metaForms.getJSONObject(i);
			
			if(!checkTaggedFormsFlag(websiteId, form)){
				continue;
			}
			
			JSONArray elems = form.getJSONArray("e");
			Form formInfo = getForm(form, elems, pageIgnored, websiteId, c);
			
			// isOK turns false when the page is ignored, when getForm returned null (selector over
			// 128 characters, or an unknown form on an ignored page), or when the stored form has
			// ignored set to 1.
			isOK = !pageIgnored && (form != null) && (formInfo != null) && (formInfo.getIgnored() != 1);
			if(!isOK) {
				break;
			}
			
			// The form view is updated before the elements are registered; both use the id of the
			// form resolved above.
			updateFormView(form, websiteId, intPageViewId, pageId, sessionId, formInfo, c);
			
			processElements(elems, formInfo, websiteId, c);
		}
		
		return isOK;
	}
	
	/**
	 * Forms are found by the same hash that processFormMeta computes, so a form must already be
	 * stored. The first unknown hash stops the loop with false, and earlier forms in the array
	 * keep their saved view data.
	 */
	public boolean processFormView(JSONArray formsData, int websiteId, long sessionId,
			long pageId, long pageViewId, int currTimeUnix, DBInfo c) throws DaoException {
		boolean isOK = true;
		for (int i = 0; i < formsData.length(); ++i) {
			JSONObject form = formsData.getJSONObject(i);
			
			JSONArray elems = form.getJSONArray("e");
			// getFormHash also rewrites "s" inside this JSON object to its cleaned selector.
			String hash = getFormHash(form, elems, c);
			Form formInfo = formDAO.getByWebsiteAndHash(websiteId, hash, c);
			
			isOK = formInfo != null;
			if(!isOK) {
				break;
			}
			
			saveFormViewAndElementData(form, elems, formInfo, websiteId, pageId, pageViewId, sessionId, currTimeUnix, c);
		}
		
		return isOK;
	}
	
	/**
	 * Returns true without writing when conid is null. It also returns true when the goal is
	 * written, or when a matching page view exists but the goal type is unknown. It returns false
	 * when the goal page's domain fails validation or the session has no page view on the matching
	 * pages.
	 */
	public boolean processGoal(GoalBean bean, AccountInfo account, int websiteId, long sessionId, int timestamp, int leadid, String browserLead, DBInfo c) throws DaoException, ScoringException {
		
		boolean processed = true;
		
		// The id is trimmed, so a conid of "  " becomes "" and is still processed.
		String goalIdorName = bean.getConid() != null ? bean.getConid().trim() : null;
		
		try {
			if(goalIdorName != null) {
				// A malformed conp URL throws MalformedURLException, which the catch below
				// rethrows as DaoException.
				URL goalPageURL = new URL(bean.getConp());
				
				String goalPagePath = goalPageURL.getPath();
				// For example, "/shop/cart" becomes "shop/cart", the form that
				// getPagePathFromParams receives here.
				if(goalPagePath.startsWith("/")) {
					goalPagePath = goalPagePath.substring(1);
				}
				
				goalPagePath = FilterService.getPagePathFromParams(websiteId, goalPageURL.getQuery(), goalPagePath, accountService.getWebsiteSpecialParams(websiteId));
				boolean refererPageFound = false;
				
				// The host may belong to another website of the account. goalWebsiteId is used
				// only to find the pages, while the goal itself is saved under the original
				// websiteId.
				Integer goalWebsiteId = accountService.validateDomain(account.getAccountNumber(), goalPageURL.getHost(), websiteId);
				PageView goalPageViewData = null;
				if(goalWebsiteId != null) {
					List<Page> pages = pageDAO.getPagesByWebsiteAndPath(goalWebsiteId, goalPagePath, c);
					goalPageViewData = pageViewDAO.getGoalPageView(sessionId, pages, c);
					refererPageFound = (goalPageViewData != null);
				}
				
				if(refererPageFound) {
					saveGoal(goalPageViewData, websiteId, sessionId, browserLead, leadid, goalIdorName, bean, timestamp, c);
				} else{
					processed = false;
				}
			}
			return processed;
		} catch (MalformedURLException | UnsupportedEncodingException ex) {
			throw new DaoException(ex);
		}
	}
	
	/**
	 * Updates the page-view with the HTTP error code.
	 * @param errorCode
	 * @param pageView
	 * @throws DaoException 
	 */
	public void saveHttpError(String errorCode, PageView pageView, DBInfo c) throws DaoException {
		
		// Nothing happens for a null page view or a null or empty code.
		if (pageView != null && errorCode != null && !"".equals(errorCode)) {
			pageView.setHttpError(ProcessorUtils.parseInt(errorCode));
			// Only the code is written: the page view passed in predates the timings, end and
			// focus times that earlier items of the same batch stored.
			pageViewDAO.updateHttpError(pageView.getId(), pageView.getHttpError(), c);
		}
	}
	/**
	 * Each timing is clamped on its own; for example, conn -5 and down 600001 both become 0, while
	 * rend 600000 is kept. The update also writes the timestamp.
	 */
	public void savePageViewTime(long intPageViewId, PerfBean bean, int timestamp, DBInfo c) throws DaoException {
		
		int connTime = bean.getConn();
		
		if(connTime < 0 || connTime > MAX_PAGE_LOAD) {
			connTime = 0;
		}
		
		int downTime = bean.getDown();
		
		if(downTime < 0 || downTime > MAX_PAGE_LOAD) {
			downTime = 0;
		}
		
		int rendTime = bean.getRend();
		
		if(rendTime < 0 || rendTime > MAX_PAGE_LOAD) {
			rendTime = 0;
		}
		
		int fireTime = bean.getFire();
		
		if(fireTime < 0 || fireTime > MAX_PAGE_LOAD) {
			fireTime = 0;
		}
	
		pageViewDAO.updatePageView(intPageViewId, timestamp, connTime, downTime, rendTime, fireTime, c);
	}
	
	/**
	 * Each entry needs "name" and "type", or getString throws. A resource id of 0 skips the entry,
	 * and otherwise the whole JSON object goes to saveResourceView.
	 */
	public void saveResourcePerformance(JSONArray perfArray, int websiteId, long pageViewId, int timestamp, DBInfo c) throws DaoException {
		for (int i = 0; i < perfArray.length(); ++i) {
			JSONObject resource = perfArray.getJSONObject(i);
			
			String url = resource.getString("name");
			String type = resource.getString("type");
			
			Long intResourceId = resourceDAO.getResourceId(websiteId, url, type, c);
			
			if (intResourceId != 0) {
				resourceViewDAO.saveResourceView(intResourceId, pageViewId, timestamp, resource, c);
			}
		}
	}
	/**
	 * Keys must contain at least one comma, since keyPart[0] and keyPart[1] are always read; for
	 * example, "120,40" splits into "120" and "40".
	 */
	public void proccessScroll(JSONObject jsonData, int websiteId, long pageViewId, long pageId, int startTime, DBInfo c) throws DaoException {
		
		JSONObject scrollData = jsonData.getJSONObject("scroll");
		Iterator iterator = scrollData.keySet().iterator();
		
        while (iterator.hasNext()) {
			
			String key = (String) iterator.next();
			String[] keyPart = key.split("[,]");
			String val = scrollData.get(key).toString();
			
			// Only times from 1 up to MAX_SCROLL minus one are saved; non-integers, zero,
			// negatives and larger values fall away here or in the check below.
			int scrollTime = getScrollTime(val);
			
			if(scrollTime > 0) {
				
				scrollViewDAO.saveScrollView(websiteId, pageViewId, pageId, keyPart[0], keyPart[1], scrollTime, startTime, c);
			}
		}
	}
	
	/**
	 * Keys have two or three comma-separated parts, and the third part, when present, is the
	 * element key used for the element lookup.
	 */
	public void processHover(JSONObject jsonData, int websiteId, long pageViewId, int pageId, int startTime, DBInfo c) throws DaoException {
		
		JSONObject hoverData = jsonData.getJSONObject("hover");
		Iterator iterator = hoverData.keySet().iterator();
		
        while (iterator.hasNext()) {
			
			String key = (String) iterator.next();
			String[] keyPart = key.split("[,]");
			String val = hoverData.get(key).toString();
			
			int hoverTime = getHoverTime(val);
			
			// Two-part keys need at least 500, three-part keys any positive time; for example,
			// "10,20"=300 is dropped, while "10,20,btn"=300 is saved.
			if(hoverTime >= 500 || (hoverTime > 0 && keyPart.length == 3)) {
				
				Long elementId = 0L;
				if(accountService.hasWebsiteFlag(websiteId, WebsiteFlags.flags.INTERACTION_HEATMAPS)){
					// Without a third key part, "" is passed as the element key; without the
					// heatmap flag, elementId stays 0.
					elementId = elementDAO.getElementId(websiteId, pageId, keyPart.length == 3?keyPart[2]:"", c);
				}
				hoverViewDAO.saveHoverView(pageViewId, pageId, keyPart[0], keyPart[1], hoverTime, startTime, elementId, c);
			}
		}
	}
	
	/**
	 * Focus is clamped first, then added to the session's running focus time. The session end time
	 * only moves forward, so an older timestamp leaves it alone. The session is saved before the
	 * page view gets the same focus time and timestamp.
	 */
	public void postProcessScroll(int focus, Session session, int timestamp, int websiteId, Long intPageViewId, DBInfo c) throws ScoringException, DaoException {
		int focusTime = getFocustime(focus);
		
		if(session.getEndtime() < timestamp) {
			session.setEndtime(timestamp);
		}
		session.setFocusTime(focusTime + session.getFocusTime());
		session = sessionDAO.save(session, c);
		
		pageViewDAO.updatePageView(intPageViewId, timestamp, focusTime, c);
	}
	
	/**
	 * Nothing is written when either the company name or the user id contains special characters
	 * as judged by ProcessorUtils.
	 */
	public void processLeadInfo(int websiteId, int leadId, String browserLead, String companyName, String userId, DBInfo c) throws DaoException {
		if(!ProcessorUtils.hasSpecialChars(companyName) && !ProcessorUtils.hasSpecialChars(userId)) {
			int companyId = 0;
			// companyId stays 0 for a null or empty name; otherwise the name is classified under
			// the taxonomy named "Company".
			if (companyName != null && !"".equals(companyName)) {
				companyId = classificationDAO.getClassificationId(websiteId, taxonomyDAO.getByName("Company", c), companyName, c);
			}

			leadDAO.updateLeadContact(websiteId, leadId, browserLead, companyId, userId, c);
		}
	}
	
	/**
	 * The score is added to the stored one, so a stored 10 and a score of 5 give 15, and a
	 * negative score lowers it.
	 */
	public void processLeadScore(int leadId, int score, DBInfo c) throws DaoException {
		Lead lead = leadDAO.getById(leadId, c);
		
		lead.setScore(score + lead.getScore());
		leadDAO.saveOrUpdateEntity(lead, leadId, c);
	}
	
	/**
	 * Each call builds a fresh ApiCall row for the session, page view and time.
	 */
	public void processApiCall(String api,  long sessionId, long pageViewID, int timestamp, DBInfo c) throws DaoException {
		ApiCall apiCall = new ApiCall();
		
		apiCall.setApi(api);
		apiCall.setSessionid(sessionId);
		apiCall.setPageviewid(pageViewID);
		apiCall.setTime(timestamp);
		
		apiCallDAO.saveOrUpdateEntity(apiCall, null, c);
	}
	
	/**
	 * Only the presence of "favourite" matters; its value is never read.
	 */
	public void processExtra(long sessionId, int websiteId, JSONObject data, AccountInfo account, DBInfo c) throws DaoException {
		if(data.has("favourite")) {
			fileHandler.moveFileToFavourite(websiteId, sessionId, account, c);
		}
	}
	
	public void addFailedRequestInformation(JSONObject data, long pageViewId, int dataCounter, DBInfo c) throws DaoException {
		// "reason" and "type" are required. size is concatenated to a string before parsing, so
		// 1024 and "1024" give the same value, and crossPage and storFailed default to false when
		// absent.
		pageViewRetryDAO.save(pageViewId, dataCounter, data.getString("reason"), data.getString("type"), ProcessorUtils.parseInt(""+data.get("size")),
				data.has("crossPage")?data.getBoolean("crossPage"):false, 
				data.has("storFailed")?data.getBoolean("storFailed"):false, 
				c);
	}
	
	/**
	 * Without the HAS_TAGGED_FORMS flag every form passes. With it, a form passes when "ht" is
	 * absent or greater than 0, so "ht"=0 is skipped.
	 */
	private boolean checkTaggedFormsFlag(int websiteId, JSONObject form) {
		boolean canProcess = true;
		if(accountService.hasWebsiteFlag(websiteId, WebsiteFlags.flags.HAS_TAGGED_FORMS)) {
			canProcess = form.has("ht")?(form.getInt("ht")>0):true;
		}
		return canProcess;
	}
	
	/**
	 * The hash is computed first, and that rewrites "s", so the 128-character limit applies to the
	 * cleaned selector. An unknown form is stored unless the page is ignored, which returns null.
	 * A known form gets its title replaced when the incoming title is non-empty and different.
	 */
	private Form getForm(JSONObject form, JSONArray elems, boolean pageIgnored, int websiteId, DBInfo c) throws DaoException {
		String hash = getFormHash(form, elems, c);
		
		if (form.getString("s").length() <= 128) {
			Form formInfo = formDAO.getByWebsiteAndHash(websiteId, hash, c);
			String title = form.getString("n");
			
			if (formInfo == null) {
				if (!pageIgnored) {
					formInfo = formDAO.saveFormData(websiteId, hash, form.getString("s"), title, c);
				}
			} else if (!"".equals(title) && !title.equals(formInfo.getTitle())) {
				formInfo.setTitle(title);
				formDAO.saveOrUpdateEntity(formInfo, formInfo.getId(), c);
			}
			return formInfo;
		}
		return null;
	}
	
	/**
	 * Any selector containing ":eq" is dropped entirely, leaving the hash to rest on the elements.
	 * A leading "form" is removed, then a leading "data-di-form-track", then
	 * "[data-di-form-track]". For example, "form[data-di-form-track]" becomes
	 * "[data-di-form-track]" and then "". The cleaned selector is written back into the form
	 * object.
	 */
	private String getFormHash(JSONObject form, JSONArray elems, DBInfo c) throws DaoException {
		String selector = form.getString("s");
		
		if (selector.contains(":eq")) {
			selector = "";
		}
		
		if(selector.startsWith("form[")){
			selector = selector.substring(4);
		}
		if(selector.startsWith("data-di-form-track")){
			selector = selector.substring("data-di-form-track".length());
		}
		
		if(selector.startsWith("[data-di-form-track]")){
			selector = selector.substring("[data-di-form-track]".length());
		}
		
		form.put("s", selector);
		return getElementsHash(elems, form.getString("s"), c);
	}

	/**
	 * A selector containing "data-di-form-id" is hashed on its own. Otherwise non-hidden elements
	 * that have "s" become "selector-type" strings, sorted case-insensitively and joined with a
	 * trailing "|". For example, #b/text and #A/email give "#A-email|#b-text|" in either payload
	 * order. Any other selector never enters the hash.
	 */
	private String getElementsHash(JSONArray elems, String selector, DBInfo c) throws DaoException {
		String tempString = "";
		if(selector.contains("data-di-form-id")){
			tempString =  selector;
		} else {
			List<String> elements = new ArrayList<String>();

			for (int i = 0; i < elems.length(); ++i) {
				JSONObject el = elems.getJSONObject(i);
				if(el.has("s")){
					// An element that has "s" must also have "t", or getString throws.
					if(!"hidden".equalsIgnoreCase(el.getString("t"))){
						elements.add(el.getString("s") + "-" +el.getString("t"));
					}
				}
			}

			Collections.sort(elements, new Comparator<String>(){
				public int compare(String o1, String o2) {
					String o1Lowercase = o1.toLowerCase();
					String o2Lowercase = o2.toLowerCase();
					return o1Lowercase.compareTo(o2Lowercase);
				}
			});

			for (String e : elements) {   
				tempString += e + "|";
			}
		}
		return formDAO.getMd5(tempString, c);
	}
	
	/**
	 * Only an existing view, looked up with the trailing true flag, is updated; when none is found
	 * nothing is written and 0 is returned. er and cs are reduced to 0 or 1 before the DAO call.
	 */
	private Long updateFormView(JSONObject form, int websiteId, long pageViewId,
			long pageId, long sessionId, Form formInfo, DBInfo c) throws DaoException {
		int er = 0;
		int cs = 0;
		FormView fv = formViewDAO.getFormViewData(websiteId,
				sessionId, pageId, formInfo.getId(), c, true);
		if(fv != null) {
			try {
				// A missing "er" counts as 0; a missing "cs" keeps cs at 0.
				er = form.optInt("er") > 0 ? 1 : 0;
				cs = form.getInt("cs") > 0 ? 1 : 0;
			} catch (JSONException e){
				// missing values keep their defaults
			}
			
			formViewDAO.updateFormView(fv, er, cs, websiteId, pageViewId, pageId, sessionId, formInfo.getId(), 1, c);
			return fv.getId();
		}
		return 0L;
	}
	
	/**
	 * Skips everything when elems is null or the form id is 0. Each element must carry "s", "ti",
	 * "na", "di" and "t", or getString throws partway through the array.
	 */
	private void processElements(JSONArray elems, Form formInfo, int websiteId,
			DBInfo c) throws DaoException {
		if (elems != null) {
			if (formInfo.getId() != 0) {
				for (int j = 0; j < elems.length(); ++j) {
					JSONObject elem = elems.getJSONObject(j);
					String selector = elem.getString("s");
					String elemTitle = elem.getString("ti");
					String name = elem.getString("na");
					String diid = elem.getString("di");
					String type = elem.getString("t");

					formElementDAO.saveFormElement(websiteId, formInfo.getId(), selector, elemTitle, name, diid, type, c);
				}
			}
		}
	}
	
	private void saveFormViewAndElementData(JSONObject form, JSONArray elems, Form formInfo,
			int websiteId, long pageId, long pageViewId, long sessionId, int currTimeUnix, DBInfo c) throws DaoException {
		
		// Forms marked ignored get no view row.
		if (form != null && formInfo.getIgnored() != 1) {
			FormView formView = formViewDAO.saveFormView(websiteId, pageViewId, pageId, sessionId, formInfo.getId(), 1, currTimeUnix, c);
			handleFormViewAndElement(formView, form, elems, formInfo, websiteId, currTimeUnix, c);
		}
	}
	
	/**
	 * The form's "ti" is added to the time spent, and "su" is OR'ed into completed, so once 1 it
	 * stays 1. Errors grow by at most 1 per call; for example, stored 2 with "er"=3 becomes 3. The
	 * view is saved before its elements are processed.
	 */
	private void handleFormViewAndElement(FormView formView, JSONObject form, 
			JSONArray elems, Form formInfo, int websiteId, 
			int currTimeUnix, DBInfo c) throws DaoException {
		
		if (formView != null && formView.getId() > 0) {
			formView.setTimeSpent(formView.getTimeSpent() + form.getInt("ti"));
			formView.setCompleted(formView.getCompleted() | ((form.getInt("su") > 0) ? 1 : 0));
			int error = form.getInt("er") > 0 ? 1 : 0;
			formView.setErrors(formView.getErrors() + error);
			formViewDAO.saveOrUpdateEntity(formView, formView.getId(), c);

			for (int j = 0; j < elems.length(); ++j) {
				saveViewElementData(elems, j, websiteId, formInfo, formView, currTimeUnix, c);
			}
		}
	}
	
	/**
	 * Only non-hidden elements with "s" are counted, and they are found by selector alone with
	 * empty title and name. An id of 0 or less skips the element. Time, errors, delay and
	 * interactions are summed, while changed and completed are OR'ed, so 1|0 stays 1.
	 */
	private void saveViewElementData(JSONArray elems, int j, int websiteId,
			Form form, FormView formView, int currTimeUnix, DBInfo c) throws DaoException {
		JSONObject elemViewData = elems.getJSONObject(j);
		
		if(elemViewData.has("s")){
			if(!"hidden".equalsIgnoreCase(elemViewData.getString("t"))){
				long elemId = formElementDAO.getFormElementId(websiteId, form.getId(), elemViewData.getString("s"),
						"", "", c, true);
				if (elemId > 0) {
					FormElementView elemView = formElementViewDAO.getFormElementViewId(websiteId, 
							formView.getId(), elemId, currTimeUnix, c);
					
					elemView.setTimeSpent(elemView.getTimeSpent() +
							elemViewData.getInt("ti"));
					elemView.setErrors(elemView.getErrors()+
							elemViewData.getInt("er"));
					elemView.setDelay(elemView.getDelay()+
							elemViewData.getInt("de"));
					elemView.setInteractions(elemView.getInteractions()+
							elemViewData.getInt("in"));
					elemView.setChanged(elemView.getChanged()|elemViewData.getInt("ch"));
					elemView.setCompleted(elemView.getCompleted()|elemViewData.getInt("co"));
					formElementViewDAO.saveOrUpdateEntity(elemView, elemView.getId(), c);
					
					// A non-empty "erStr" adds a form error view linking the element view, error,
					// form, form view and the form view's session.
					if(elemViewData.has("erStr") && !"".equals(elemViewData.getString("erStr"))){
						FormError formError = formErrorDAO.getError(elemViewData.getString("erStr"), c);
						FormErrorView errorView = new FormErrorView();
						errorView.setFormelementviewid(elemView.getId());
						errorView.setFormerrorid(formError.getId());
						errorView.setFormid(form.getId());
						errorView.setFormviewid(formView.getId());
						errorView.setSessionid(formView.getSessionid());
						formErrorViewDAO.save(errorView, c);
					}
				}
			}
		}
	}
	
	public void saveAssets(JSONArray elems, int websiteId, String accountName, DBInfo c) throws DaoException {
		// The prefix combines the configured proxy host, account name and website id, each
		// followed by "/".
		String proxyString = Settings.getProxyHost() + "/" + accountName + "/" + websiteId + "/";
		
		for(int i =0; i< elems.length(); i++) {
			String link = elems.getString(i);
			
			int position = link.indexOf(proxyString);
			
			// Each link must contain proxyString followed by at least ten characters; those ten
			// characters are stored as the date. For example, with proxyString "h/acc/5/", the
			// link "h/acc/5/" + "abcdefghij/x.css" gives "abcdefghij". Other links are skipped.
			if (position == -1 || link.length() < position + proxyString.length() + 10) {
				continue;
			}
			// For example, with proxyString "h/acc/5/" and link "h/acc/5/abcdefghij/x.css", this
			// substring yields "abcdefghij".
			String date = link.substring(position + proxyString.length(), position + proxyString.length() + 10);
			
			saveUrl(link, websiteId, date, c);
		}
	}
	
	/**
	 * Returns true in every case. Before saving, single quotes are removed everywhere and
	 * everything from the first "#" is cut. For example, "a'b.css?x#top" is stored as "ab.css?x".
	 */
	private boolean saveUrl(String url, int websiteId, String date, DBInfo c) throws DaoException {
		boolean process = true;
		
		if (process) {
			String newUrl = url.replaceAll("'", "");
			
			int hashSymbol = newUrl.indexOf("#");
			
			if(hashSymbol != -1) {
				newUrl = newUrl.substring(0, hashSymbol);
			}
			
			assetDAO.save(date, newUrl, c);
		}
		return process;
	}
	/**
	 * When no goal type matches the id or name for the website, nothing is saved and no error is
	 * raised. Otherwise the page view id is passed as a string, together with the bean's value and
	 * currency.
	 */
	private void saveGoal(PageView goalPageViewData, int websiteId, long sessionId, String browserLead,
			int leadid, String goalIdorName, GoalBean bean, int timestamp, DBInfo c) throws DaoException, ScoringException {
		
		Long goalPageViewId = goalPageViewData.getId();

		GoalType goalTypeData = goalTypeDAO.checkGoalType(websiteId, goalIdorName, c);
		
		if(goalTypeData != null) {
			int goalId = goalTypeData.getId();
			goalDAO.saveGoal(sessionId, browserLead, leadid, goalPageViewId+"", goalId, bean.getConValue(), bean.getConCurrency(), timestamp, c);
		}
		
	}
	/**
	 * Non-integer strings and values of MAX_SCROLL or more give 0; for example, "1200" gives 1200
	 * and "600000" gives 0. Negative integers are returned as they are, and the caller drops them.
	 */
	private int getScrollTime(String val) {
		
		int scrollTime = 0;
		
		if(ProcessorUtils.isInteger(val) && ProcessorUtils.parseInt(val) < MAX_SCROLL) {
			
			scrollTime = ProcessorUtils.parseInt(val);
		}
		return scrollTime;
	}
	
	/**
	 * Non-integer strings and values of MAX_HOVER or more give 0. Negatives come back unchanged
	 * and fail the caller's positive checks.
	 */
	private int getHoverTime(String val) {
		
		int hoverTime = 0;
		
		if(ProcessorUtils.isInteger(val) && ProcessorUtils.parseInt(val) < MAX_HOVER) {
			
			hoverTime = ProcessorUtils.parseInt(val);
		}
		return hoverTime;
	}
	
	/**
	 * Unlike the scroll and hover limits, this bound is inclusive: 86400000 is kept, while
	 * 86400001 and -1 both become 0.
	 */
	private int getFocustime(int focusTime) {
		
		if(focusTime < 0 || focusTime > MAX_FOCUS_TIME) {
			
			focusTime = 0;
		}
		
		return focusTime;
	}
	
	/**
	 * Saves information regarding a click in the database and updates the page-view.
	 *
	 * @param pageViewId: The id of the page-view during which the click was performed.
	 * @param pageId: The id of the page.
	 * @param elementId: The id of the element which was clicked.
	 * @param clickBean: The click coordinates and time since page-load.
	 * @param timeStamp: The time-stamp at which the click occurred.
	 * @throws DaoException 
	 */
	private void saveClickInfo(long pageViewId, int pageId, int websiteId, long elementId, ClickBean clickBean, int timeStamp, DBInfo c)
			throws DaoException, AccountException, ScoringException {
		clickInfoDAO.saveClickInfo(pageViewId, pageId, clickBean.getClx(), clickBean.getCly(), clickBean.getClt(), elementId, timeStamp, c);
		// Unlike savePageViewTime, which never passes a negative timing, this call passes -1 for
		// all four.
		pageViewDAO.updatePageView(pageViewId, timeStamp, -1, -1, -1, -1, c);
	}
	
	/**
	 * A null value is always invalid. "string" needs a non-empty value, and "number" and "boolean"
	 * defer to ProcessorUtils. "choice" needs an exact, case-sensitive match with a list entry,
	 * and entries keep their spaces, so "a, b" yields "a" and " b". Any other type is invalid.
	 */
	private boolean isDataValid(String type, String dimensionValue, String[] choiceList) {
		boolean result = false;
		
		if (dimensionValue == null) {
			result = false;
		} else if ("string".equals(type) && ! "".equals(dimensionValue)) {
			result = true;
		} else if ("number".equals(type) && ProcessorUtils.isNumeric(dimensionValue)) {
			result = true;
		} else if ("choice".equals(type) && Arrays.asList(choiceList).contains(dimensionValue)) {
			result = true;
		} else if ("boolean".equals(type) && ProcessorUtils.isBooleanString(dimensionValue)) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * The slot of the dimension chooses the column within the link chosen by scope; a scope other
	 * than session, visitor or pageview writes nothing.
	 */
	private void save(CustomDimension dimension, long sessionId, int websiteId, String val, int leadId, long intPageViewId, DBInfo c) throws DaoException {
		
		switch (dimension.getScope()) {
		case "session":
			sessionDimensionLinkDAO.save(sessionId, dimension.getSlot(), websiteId, val, c);
			break;
		case "visitor":
			leadDimensionLinkDAO.save(leadId, dimension.getSlot(), websiteId, val, c);
			break;
		case "pageview":
			pageViewDimensionLinkDAO.save(intPageViewId, dimension.getSlot(), websiteId, val, c);
			break;
		default:
			break;
		}
	}
	
	/**
	 * For boolean dimensions, "true", "yes" and "1" in any letter case become "1", and every other
	 * value, such as "no" or "false", becomes "0". Other types pass through unchanged.
	 */
	private String fixBooleanValue(String type, String dimensionValue) {
		
		if ("boolean".equals(type)) {
			if (dimensionValue.matches("^(?i)(true|yes|1)$")) {
				return "1";
			} else {
				return "0";
			}
		}
		
		return dimensionValue;
	}
	
	/**
	 * The dimension is found by website and key. A missing dimension, an id of 0 or less, or an
	 * invalid value writes nothing. For example, a choice dimension listing "gold,silver" accepts
	 * "gold" and stores it unchanged.
	 */
	private void saveCustomDimension(String key, String val, int websiteId, long sessionId,
			int leadId, long intPageViewId, DBInfo c) throws DaoException{	
		CustomDimension dimension = customDimensionDAO.getCustomDimension(websiteId, key, c);

		if (dimension!= null && dimension.getId() > 0 && isDataValid(dimension.getType(), val, dimension.getChoiceList().split(","))) {
			String value = fixBooleanValue(dimension.getType(), val);
			
			save(dimension, sessionId, websiteId, value, leadId, intPageViewId, c);
		}
	}
}
