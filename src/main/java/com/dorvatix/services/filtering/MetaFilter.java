/*
 * Records a failed request sent in the post data as the JSON object under "failedReq". It is
 * stored against the current page view and the "dc" data counter, and the record is always
 * reported handled.
 */
package com.dorvatix.services.filtering;

import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DataFile;
import com.dorvatix.beans.ProcessorData;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;

import org.json.JSONObject;

public class MetaFilter extends Filter{
  public MetaFilter(Integer threadId){
    super(threadId);
    this.setType("meta");
  }
  
  @Override
  public boolean applyFilter(ProcessorData data, AccountInfo account, int websiteId, DataFile dataFile) throws FilteringException{
    String postData = data.getPostData();
    // JSON parsing errors are unchecked and not caught here; only DaoException is wrapped.
    JSONObject json = new JSONObject(postData);
    JSONObject failedRequest = json.getJSONObject("failedReq");
	try{
		multifilterService.addFailedRequestInformation(failedRequest, this.checkPageViewData.getId(), ProcessorUtils.parseInt(this.paramsMap.get("dc")),c);
	}
	catch(DaoException e){
	    throw new FilteringException("Error on on meta filter", e);
	}
    return true;
  }
  
}
