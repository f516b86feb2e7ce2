/*
 * Handler for a JSON payload with a "data" array of actions and a "segments" string of
 * comma-separated names. Each action with an integer-text actionId above zero is saved as a
 * variation and linked to the page view and session. After all actions have been processed, each
 * non-empty segment is saved and linked when its id is positive. Both keys are required: if either
 * is missing, the JSON library throws an unchecked exception that is not wrapped.
 */
package com.dorvatix.services.integrations;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.integrations.MonetatePageviewDAO;
import com.dorvatix.dao.integrations.MonetateSegmentDAO;
import com.dorvatix.dao.integrations.MonetateVariationDAO;
import com.dorvatix.dao.integrations.MonetatesegmentPageviewDAO;
import com.dorvatix.enums.AutowiredType;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Monetate extends IntegrationBase {
	@Autowired(type = AutowiredType.INTEGRATION)
	MonetateVariationDAO variationDAO;
	@Autowired(type = AutowiredType.INTEGRATION)
	MonetatePageviewDAO pageViewDAO;
	@Autowired(type = AutowiredType.INTEGRATION)
	MonetateSegmentDAO segmentDAO;
	@Autowired(type = AutowiredType.INTEGRATION)
	MonetatesegmentPageviewDAO segmentPageViewDAO;

	public Monetate(Integer threadId) {
		super(threadId);
	}
	
	public Monetate(MonetateVariationDAO variationDAO,
			MonetatePageviewDAO pageViewDAO,
			MonetateSegmentDAO segmentDAO, MonetatesegmentPageviewDAO segmentPageViewDAO) {
		super(0);
		this.variationDAO = variationDAO;
		this.pageViewDAO = pageViewDAO;
		this.segmentDAO = segmentDAO;
		this.segmentPageViewDAO = segmentPageViewDAO;
	}

	
	/**Format of the data:
	 * {"segments":"sf-new-customer","data":[{"campaignId":35508,"campaignName":"Testing Campaign","actionId":108182671,"actionName":"Sample Sticky Test Action","type":"json","changeId":"3429908","changeName":"Edit Element #media-container a.dropdown-toggle","flags":true}]}
	*/ 
	@Override
	public void process(long sessionId, long intPageViewId, String data,
			DBInfo c) throws IntegrationException {
		try {

		    JSONObject intData = new JSONObject(data);
		    JSONArray variations = intData.getJSONArray("data");
		    for (int i = 0; i < variations.length(); i++)
		    {
		    	JSONObject variation = variations.getJSONObject(i);
		    	// Entries without actionId, or whose actionId fails the integer-text check, are
		    	// skipped so getLong below is not reached with text it cannot convert.
		    	if (variation.has("actionId") && ProcessorUtils.isInteger(variation.get("actionId").toString())) {
		    		 
		    		long variationId = variation.getLong("actionId");
		    		if (variationId > 0)
		    		{
		    			// The whole action object is stored as JSON text with its id, and the
		    			// variation is saved before the page-view link.
		    			variationDAO.saveVariation(variationId, variation.toString(), c);
		    			pageViewDAO.savePageView(variationId, intPageViewId, sessionId, c);
		    		}
		    	}
		    	
		    	
		    }

			// Segments are handled only after all variations, so a DAO failure in the loop above
			// means no segments are saved. For example, "sf-new-customer,vip" splits into two
			// names.
			String[] segments = intData.getString("segments").split("[,]");
			for (int i = 0; i < segments.length; i++)
			{
				// An empty segments string or a doubled comma produces empty entries, and this
				// check skips them.
				if (segments[i].length() > 0)
				{
					long segmentId = segmentDAO.saveSegment(segments[i], c);
					// Only a positive id returned by saveSegment gets a page-view link.
					if (segmentId > 0)
					{
						segmentPageViewDAO.saveSegmentPageView(segmentId, intPageViewId, sessionId, c);
					}
				}
			}
			

		} catch (DaoException ex) {
			throw new IntegrationException(ex);
		}

	}

}
