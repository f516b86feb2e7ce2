/*
 * Generic integration handler: it reads an id and a name from a JSON payload, resolves them to a
 * variation id through the variation DAO, and saves a page-view link for that variation and
 * session. Instances come either from a thread id, with the DAOs injected into the Autowired
 * fields, or from a constructor that takes both DAOs directly.
 */
package com.dorvatix.services.integrations;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.integrations.GenericIntegrationVariationDAO;
import com.dorvatix.dao.integrations.GenericintegrationPageviewDAO;
import com.dorvatix.enums.AutowiredType;
import com.dorvatix.exceptions.DaoException;

import org.json.JSONObject;

public class GenericIntegration extends IntegrationBase {

	@Autowired(type = AutowiredType.INTEGRATION)
	GenericIntegrationVariationDAO variationDAO;
	@Autowired(type = AutowiredType.INTEGRATION)
	GenericintegrationPageviewDAO pageViewDAO;

	public GenericIntegration(Integer threadId) {
		super(threadId);
	}

	public GenericIntegration(GenericIntegrationVariationDAO variationDAO,
			GenericintegrationPageviewDAO pageViewDAO) {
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

			// The id may be a JSON number or string; the concatenation turns either into text
			// before the lookup.
			String variation = "" + intData.get("id");
			String name = intData.getString("name");

			long variationId = variationDAO.getVariationId(variation, name, c);

			// The resolved id is saved without a positivity check.
			pageViewDAO.save(variationId, intPageViewId, sessionId, c);

		} catch (DaoException ex) {
			throw new IntegrationException(ex);
		}
	}

}
