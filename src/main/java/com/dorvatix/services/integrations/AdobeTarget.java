/*
 * Integration handler that parses a JSON payload holding an id and a name, resolves a variation id
 * from them through the variation DAO, and links that variation to the page view and session. It
 * is built either from a thread id, with both DAOs filled through the Autowired fields, or
 * directly with the two DAOs.
 */
package com.dorvatix.services.integrations;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.integrations.AdobeTargetPageviewDAO;
import com.dorvatix.dao.integrations.AdobeTargetVariationDAO;
import com.dorvatix.enums.AutowiredType;
import com.dorvatix.exceptions.DaoException;

import org.json.JSONObject;

public class AdobeTarget extends IntegrationBase {

	@Autowired(type = AutowiredType.INTEGRATION)
	AdobeTargetVariationDAO variationDAO;
	@Autowired(type = AutowiredType.INTEGRATION)
	AdobeTargetPageviewDAO pageViewDAO;

	public AdobeTarget(Integer threadId) {
		super(threadId);
	}

	public AdobeTarget(AdobeTargetVariationDAO variationDAO,
			AdobeTargetPageviewDAO pageViewDAO) {
		// Thread id 0 is passed because the DAOs are supplied here rather than autowired.
		super(0);
		this.variationDAO = variationDAO;
		this.pageViewDAO = pageViewDAO;
	}

	/**
	 * Format of the data: {"name":"Sample-Auto-Target","id":"96180"}
	 */
	
	@Override
	public void process(long sessionId
			, long intPageViewId, String data, DBInfo c) throws IntegrationException {
		try {

		    JSONObject intData = new JSONObject(data);

			// Concatenating with an empty string accepts the id as either a JSON number or a JSON
			// string, so 96180 and "96180" both become "96180".
			String variation = "" + intData.get("id");
			String name = intData.getString("name");

			long variationId = variationDAO.getVariationId(variation, name, c);

			pageViewDAO.save(variationId, intPageViewId, sessionId, c);

		} catch (DaoException ex) {
			throw new IntegrationException(ex);
		}

	}

}
