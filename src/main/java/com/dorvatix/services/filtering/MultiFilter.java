/*
 * Takes one page view's batch of tracking events, posted as a JSON array, and sends each event by
 * its "type" field to a multifilter service method, the integration service or the DataFile patch
 * store. applyFilter reads inherited state (checkSessionData, checkPageViewData, paramsMap,
 * intPageId, c, multifilterService, creditsService), so that state must be filled in before the
 * call. Events whose handler returns false are gathered and stored on the ProcessorData as
 * retries. Malformed JSON marks the data unprocessed, and DAO failures are rethrown as
 * FilteringException.
 */
package com.dorvatix.services.filtering;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DataFile;
import com.dorvatix.beans.ProcessorData;
import com.dorvatix.enums.AutowiredType;
import com.dorvatix.enums.ProcessorErrors;
import com.dorvatix.exceptions.BaseException;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.logging.DILogger;
import com.dorvatix.services.filtering.beans.ClickBean;
import com.dorvatix.services.filtering.beans.ErrorBean;
import com.dorvatix.services.filtering.beans.GoalBean;
import com.dorvatix.services.filtering.beans.PerfBean;
import com.dorvatix.services.integrations.IntegrationService;
import com.dorvatix.services.postprocessing.CreditsService;
import com.dorvatix.utils.ProcessorUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiFilter extends Filter {

	/**
	 * Used only for "int" events; the second constructor sets it directly instead of relying on
	 * injection.
	 */
	@Autowired(type = AutowiredType.SERVICE)
	IntegrationService				integrationService;

	private static final DILogger	LOG	= new DILogger(MultiFilter.class.getName());

	public MultiFilter(Integer threadId) {
		super(threadId);
		setType("multi");
	}

	/**
	 * Passes -1 as the thread id and takes both services explicitly.
	 */
	public MultiFilter(IntegrationService integrationService, CreditsService creditsService) {
		super(-1);
		this.integrationService = integrationService;
		this.creditsService = creditsService;
		setType("multi");
	}

	/**
	 * applyFilter function to apply the filter to the data
	 * @param pd The ProcessorData data
	 * @param ai The Account info
	 * @param websiteId the websiteId
	 * @param df The DataFile
	 * @return true if the filter processed the data
	 */
	@Override
	public boolean applyFilter(ProcessorData pd, AccountInfo ai, int websiteId, DataFile df) throws FilteringException {

		// A session id of "0" skips all work and returns false.
		boolean processed = !"0".equals(checkSessionData.getSessionid());
		if (processed) {
			long pageViewId = checkPageViewData.getId();
			// Computed before the guard below; when true, the batch is not processed and the else
			// branch reports DUPLICATED.
			boolean counter = multifilterService.hasDataCounter(pageViewId, ProcessorUtils.parseInt(paramsMap.get("dc")), paramsMap.get("retryCode"),
					paramsMap.containsKey("crossPage"), c);
			// The batch runs only with a nonzero page view id, non-blank post data and no matching
			// data counter.
			if ((pageViewId != 0) && (pd.getPostData() != null) && !"".equals(pd.getPostData().trim()) && !counter) {
				// The "ex" parameter records an exit call before any event is handled.
				if (paramsMap.containsKey("ex")) {
					multifilterService.saveExitCall(pageViewId, c);
				}
				// Event offsets are relative to the page view start, e.g. start 1000 and offset
				// 250 give 1250.
				int pageViewTime = checkPageViewData.getStarttime();
				try {
					// Credits are added before the post data is parsed, so the call is made even
					// when parsing later fails.
					creditsService.addCreditsToPageView(checkSessionData.getId(), pageViewId, ai.getProperty(websiteId).getPageviewSizeLimit(),
							pd.getDecodedPostDataSize(), false, c);
					JSONArray array = new JSONArray(pd.getPostData());
					JSONArray retries = new JSONArray();

					for (int i = 0; i < array.length(); i++) {

						// Defaults to true; only the form, click and goal handlers can set it to
						// false and queue a retry.
						boolean sucess = true;
						JSONObject json = array.getJSONObject(i);
						int offset = pageViewTime + json.getInt("offset");
						String type = json.getString("type");
						JSONArray proxyData = null;
						JSONObject content = null;
						// "data" may be an object or an array; the array form is kept in proxyData
						// for "proxyUrlList". If it is neither, the JSONException reaches the
						// outer catch.
						try {
							content = json.getJSONObject("data");
						} catch (JSONException e) {
							proxyData = json.getJSONArray("data");
						}
						// Types not listed here match no case and are skipped with success left
						// true.
						switch (type) {
						case "perf":
							try {
								PerfBean bean = new PerfBean(content.getInt("conn"), content.getInt("down"), content.getInt("rend"), content.getInt("fire"));
								multifilterService.savePageViewTime(pageViewId, bean, offset, c);
							} catch (DaoException e) {
								throw new FilteringException("Error on multifilter with type perf", e);
							}
							break;
						case "resperf":
							try {
								JSONArray perfArray = content.getJSONArray("resources");
								multifilterService.saveResourcePerformance(perfArray, websiteId, pageViewId, offset, c);
							} catch (DaoException e) {
								throw new FilteringException("Error on multifilter with type resperf", e);
							}
							break;
						case "form":
							try {
								sucess = handleForm(pd, content, websiteId, pageViewId);
							} catch (DaoException e) {
								throw new FilteringException("Error on multifilter with type form", e);
							}
							break;
						case "click":
							try {
								ClickBean bean = new ClickBean(content.getString("ceid"), "" + content.getInt("clx"), "" + content.getInt("cly"),
										"" + content.getInt("clt"));
								sucess = multifilterService.saveClick(websiteId, ProcessorUtils.parseInt(intPageId), checkPageViewData.getId(), bean, offset, c);
							} catch (BaseException e) {
								throw new FilteringException("Error on multifilter with type click", e);
							}
							break;
						case "patch":
							// Patch content is stored on the DataFile under the page view id as a
							// string.
							df.addPatchData("" + pageViewId, checkSessionData.getId(), offset, content.getString("content"));
							break;
						case "scrollinfo":
							try {
								if (content.has("scroll")) {
									multifilterService.proccessScroll(content, websiteId, pageViewId, ProcessorUtils.parseLong(intPageId), offset, c);
								}
								if (content.has("hover")) {
									multifilterService.processHover(content, websiteId, pageViewId, ProcessorUtils.parseInt(intPageId), offset, c);
								}
								// Runs for every scrollinfo event and needs the "ft" key, even
								// when neither scroll nor hover is present.
								multifilterService.postProcessScroll(content.getInt("ft"), checkSessionData, offset, websiteId, pageViewId, c);
							} catch (BaseException e) {
								throw new FilteringException("Error on multifilter with type scroll", e);
							}
							break;
						case "applicationerror":
							multifilterService.saveApplicationError(content, pageViewId, checkSessionData.getId(), offset, c);
							break;
						case "customdimension":
							try {
								multifilterService.saveCustomDimension(content, websiteId, checkSessionData.getLeadid(), checkSessionData.getId(), pageViewId, c);
							} catch (BaseException e) {
								throw new FilteringException("Error on multifilter with type customdimension", e);
							}
							break;
						case "error":
							try {
								ErrorBean bean = new ErrorBean("" + content.get("error"), content.getString("errorUrl"), ProcessorUtils.parseInt("" + content.get("line")),
										ProcessorUtils.parseInt("" + content.get("column")));
								multifilterService.saveError(pageViewId, bean, checkSessionData, offset, c);
							} catch (BaseException e) {
								throw new FilteringException("Error on multifilter with type error", e);
							}
							break;
						case "goal":
							try {
								GoalBean bean = new GoalBean("" + content.get("conid"), content.getString("conp"));

								// The currency is set only when it is exactly three letters, e.g.
								// "EUR"; any other value leaves it unset.
								if ((content.optString("conc", null) != null) && ProcessorUtils.isPattern(content.optString("conc", null), "^[a-zA-Z]{3}$")) {
									bean.setConCurrency(content.getString("conc"));
								}
								// The value is parsed from its string form, so both numeric and
								// string "conv" values are accepted.
								bean.setConValue(ProcessorUtils.parseFloat("" + content.get("conv")));
								sucess = multifilterService.processGoal(bean, ai, websiteId, checkSessionData.getId(), offset, checkSessionData.getLeadid(),
										checkSessionData.getBrowserLead(), c);
							} catch (BaseException e) {
								throw new FilteringException("Error on multifilter with type goal", e);
							}
							break;
						case "httperror":
							try {
								String error = "";
								// The error may arrive as a string or an integer, e.g. 404 becomes
								// "404".
								if (content.get("error") instanceof String) {
									error = content.getString("error");
								} else {
									error = "" + content.getInt("error");
								}
								multifilterService.saveHttpError(error, checkPageViewData, c);
							} catch (BaseException e) {
								throw new FilteringException("Error on multifilter with type httperror", e);
							}
							break;
						case "leadinfo":
							try {
								// Missing "comn" or "uid" keys are passed on as empty strings.
								multifilterService.processLeadInfo(websiteId, checkSessionData.getLeadid(), checkSessionData.getBrowserLead(),
										content.has("comn") ? content.getString("comn") : "", content.has("uid") ? content.getString("uid") : "", c);
							} catch (BaseException e) {
								throw new FilteringException("Error on multifilter with type leadinfo", e);
							}
							break;
						case "leadscore":
							try {
								multifilterService.processLeadScore(checkSessionData.getLeadid(), content.getInt("score"), c);
							} catch (BaseException e) {
								throw new FilteringException("Error on multifilter with type leadscore", e);
							}
							break;
						case "apicall":
							try {
								multifilterService.processApiCall(content.getString("api"), checkSessionData.getId(), pageViewId, offset, c);
							} catch (DaoException e) {
								throw new FilteringException("Error on multifilter with type API call", e);
							}
							break;
						case "int":
							integrationService.process(content.getString("int"), checkSessionData.getId(), pageViewId, content.getString("content"), c);
							break;
						case "extra":
							try {
								multifilterService.processExtra(checkSessionData.getId(), websiteId, content, ai, c);
							} catch (DaoException e) {
								throw new FilteringException("Error on multifilter with type extra call", e);
							}
							break;
						case "proxyUrlList":
							try {
								// The proxy URL list is saved only when the account has asset
								// storing on; otherwise it is dropped.
								if (ai.isAssetStoring()) {
									multifilterService.saveAssets(proxyData, websiteId, ai.getAccountNumber(), c);
								}
							} catch (DaoException e) {
								throw new FilteringException("Error on multifilter with type extra call", e);
							}
							break;
						}
						// The failed event's data object is queued so the caller can resend it.
						if (!sucess) {
							retries.put(content);
						}
					}
					// Retries are stored as a JSON array string, and only when at least one event
					// failed.
					if (retries.length() > 0) {
						pd.setRetries(retries.toString());
					}

				} catch (JSONException e) {
					// Any JSON error, in parsing the array or reading a required key, stops the
					// rest of the batch and returns false.
					pd.setError(ProcessorErrors.MALFORMED_JSON);
					pd.setProcessed(false);
					processed = false;
				} catch (DaoException e) {
					// Catches DaoException not wrapped inside the loop, such as from
					// addCreditsToPageView.
					throw new FilteringException("Error on multifilter while adding credits", e);
				}
			} else {
				// Gives the reason the guard failed. For blank post data or a repeated data
				// counter, the reason goes on pd and the method still returns true.
				if ((pd.getPostData() == null) || "".equals(pd.getPostData().trim())) {
					pd.setError(ProcessorErrors.EMPTY_POST_DATA);
					pd.setProcessed(false);
				} else if (multifilterService.hasDataCounter(pageViewId, ProcessorUtils.parseInt(paramsMap.get("dc")), paramsMap.get("retryCode"),
						paramsMap.containsKey("crossPage"), c)) {
					pd.setError(ProcessorErrors.DUPLICATED);
					pd.setProcessed(false);
				} else {
					// Reached when the page view id is 0; nothing is recorded on pd.
					processed = false;
				}
			}
		}
		return processed;
	}

	/**
	 * Handles the form meta or form view data
	 * @return true if the form data was processed
	 * @throws DaoException
	 */
	private boolean handleForm(ProcessorData pd, JSONObject jsonData, int websiteId, long pageViewId) throws DaoException {
		// Stays false when the data has neither "meta" nor "view", so the event is queued as a
		// retry without an error code.
		boolean processed = false;
		// "meta" wins over "view" when both keys are present.
		if (jsonData.has("meta")) {
			JSONArray metaForms = jsonData.getJSONArray("meta");
			// The page-ignored check result goes to processFormMeta; a false result is recorded as
			// FORM_IGNORED.
			processed = multifilterService.processFormMeta(metaForms, pageDAO.checkPageIgnored(websiteId, ProcessorUtils.parseInt(intPageId), c), websiteId,
					pageViewId, ProcessorUtils.parseInt(intPageId), checkSessionData.getId(), c);
			if (!processed) {
				pd.setError(ProcessorErrors.FORM_IGNORED);
			}
		} else if (jsonData.has("view")) {
			JSONArray formsData = jsonData.getJSONArray("view");
			// Form views use the ProcessorData timestamp, not the event offset; a false result is
			// recorded as FORM_NOT_FOUND.
			processed = multifilterService.processFormView(formsData, websiteId, checkSessionData.getId(), ProcessorUtils.parseInt(intPageId), pageViewId,
					pd.getTimestamp(), c);
			if (!processed) {
				pd.setError(ProcessorErrors.FORM_NOT_FOUND);
			}
		}
		return processed;
	}

}
