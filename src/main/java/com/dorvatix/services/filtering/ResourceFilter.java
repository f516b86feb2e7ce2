/*
 * Filter step that forwards a request's non-blank post data to the account's file server and then
 * records credits and an asset row for the current page view. It relies on state inherited from
 * Filter: the page-view and session records, the request parameter map, the connection c and the
 * multifilter and credits services. All of these must be populated before applyFilter runs. Every
 * path that completes returns true, and failures while crediting or saving the asset are rethrown
 * as FilteringException.
 */
package com.dorvatix.services.filtering;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DataFile;
import com.dorvatix.beans.ProcessorData;
import com.dorvatix.dao.filtering.PageviewAssetDAO;
import com.dorvatix.dao.filtering.entities.PageViewAsset;
import com.dorvatix.enums.AutowiredType;
import com.dorvatix.services.files.FileTransferService;
import com.dorvatix.utils.ProcessorUtils;

import java.text.SimpleDateFormat;

public class ResourceFilter extends Filter {

    @Autowired(type= AutowiredType.SERVICE)
	FileTransferService fileTransferService;

    @Autowired
    PageviewAssetDAO pageviewAssetDAO;

    public ResourceFilter(Integer threadId) {
        super(threadId);
        setType("resource");
    }

    @Override
    public boolean applyFilter(ProcessorData data, AccountInfo account, int websiteId, DataFile dataFile) throws FilteringException {

        // Null or whitespace-only post data has nothing to forward, so the filter passes without
        // calling any service.
        if(data.getPostData() == null || "".equals(data.getPostData().trim()))
        	return true;

        String postData = data.getPostData();

	    // An id of zero or below means no page view is on record, and then nothing is sent or
	    // saved.
	    if(checkPageViewData.getId()>0) {			

            boolean counter = multifilterService.hasDataCounter(checkPageViewData.getId(), ProcessorUtils.parseInt(paramsMap.get("dc")), paramsMap.get("retryCode"), paramsMap.containsKey("crossPage"), c);

		    // The resource is sent only when the data counter check returns false and the account
		    // has resource proxying on.
		    if (!counter && account.isResourceProxy()) {		    	

		    	fileTransferService.sendResource(account.getFileServer(), paramsMap.get("date"), postData, paramsMap.get("file"), websiteId, c);
		    	// The "date" parameter must be in year-month-day form with dashes; any other form
		    	// makes parse throw inside the try, which surfaces as FilteringException.
		    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		    	try {			    	
                    // Credits are computed from the decoded post data size, not the raw string
                    // length, against the website's page-view size limit.
                    creditsService.addCreditsToPageView(checkSessionData.getId(), checkPageViewData.getId(), account.getProperty(websiteId).getPageviewSizeLimit(), data.getDecodedPostDataSize(), false, c);			    	    
                    PageViewAsset asset = new PageViewAsset(checkPageViewData.getId(), sdf.parse(paramsMap.get("date")), paramsMap.get("file"));
                    pageviewAssetDAO.save (asset, c);
				} catch(Exception ex) {
		    		throw new FilteringException("Error on resource filter", ex);
				}
			}
		}

		return true;
	}
}
