/*
 * Hands integration payloads to IntegrationService for the current session and page view.
 * applyFilter reports the record handled whenever the session id is not "0". That holds even with
 * no "int" parameter or a null or zero page view id, in which case nothing is passed on.
 */
package com.dorvatix.services.filtering;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DataFile;
import com.dorvatix.beans.ProcessorData;
import com.dorvatix.dao.filtering.PageViewDAO;
import com.dorvatix.enums.AutowiredType;
import com.dorvatix.enums.ProcessorErrors;
import com.dorvatix.logging.DILogger;
import com.dorvatix.services.integrations.IntegrationService;

public class IntegrationFilter extends Filter {
	@Autowired
	PageViewDAO pageViewDAO;
	@Autowired(type=AutowiredType.SERVICE)
	IntegrationService integrationService;
	private static final DILogger LOG = new DILogger(IntegrationFilter.class.getName());

	public IntegrationFilter(Integer threadId) {
		super(threadId);
		this.setType("int");
	}

	public IntegrationFilter(PageViewDAO pageViewDAO, IntegrationService integrationService) {
		super(0);
		this.pageViewDAO = pageViewDAO;
		this.integrationService = integrationService;
		this.setType("int");
	}

	@Override
	public boolean applyFilter(ProcessorData data, AccountInfo account, int websiteId, DataFile dataFile) throws FilteringException {
		boolean processed = !"0".equals(checkSessionData.getSessionid());
		if (processed) {
			String intType = paramsMap.get("int");
			if (intType != null) {
				Long sessionId = checkSessionData.getId();
				Long intPageViewId = checkPageViewData.getId();
				// Empty or whitespace-only post data sets EMPTY_POST_DATA and clears the processed
				// flag, while the method still returns true.
				if(intPageViewId!=null&&!intPageViewId.equals(0L)){
					if (data.getPostData() != null && !"".equals(data.getPostData().trim())) {
						try {
							integrationService.process(intType, sessionId, intPageViewId, data.getPostData(),c);
						} catch (Exception e) {
							// The raw payload is logged before the failure is wrapped.
							LOG.severe(String.format("Error with integration data %s", data.getPostData()));
							throw new FilteringException("Error on " + this.getType() + " filtering", e);
						}
					}
					else{
						data.setError(ProcessorErrors.EMPTY_POST_DATA);
						data.setProcessed(false);
					}
				}
			}
		}
		return processed;
	}

}
