/*
 * Handler for payloads with an integer "i" and a name "n": it saves the variation under that id,
 * then saves the page-view link using the same id. The id is taken from the payload as-is rather
 * than looked up. The DAOs come from Autowired fields or from the two-argument constructor.
 */
package com.dorvatix.services.integrations;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.integrations.GlobalMaxerVariationDAO;
import com.dorvatix.dao.integrations.GlobalmaxerPageviewDAO;
import com.dorvatix.enums.AutowiredType;
import com.dorvatix.exceptions.DaoException;

import org.json.JSONObject;

public class GlobalMaxer extends IntegrationBase {

	@Autowired(type = AutowiredType.INTEGRATION)
	GlobalmaxerPageviewDAO pageViewDAO;
	@Autowired(type = AutowiredType.INTEGRATION)
	GlobalMaxerVariationDAO variationDAO;

	public GlobalMaxer(Integer threadId) {
		super(threadId);
	}

	public GlobalMaxer(GlobalmaxerPageviewDAO pageViewDAO,
			GlobalMaxerVariationDAO variationDAO) {
		super(0);
		this.pageViewDAO = pageViewDAO;
		this.variationDAO = variationDAO;
	}

	/**
	 * Format of the data: {"n":"Test","i":1,"en":false} {"n":"Test
	 * 2","i":2,"en":false}
	 */

	@Override
	public void process(long sessionId, long intPageViewId, String data,
			DBInfo c) throws IntegrationException {
		// Parsing happens outside the try, so a bad payload or a missing or non-numeric "i" throws
		// an unchecked JSONException instead of IntegrationException.
		JSONObject intData = new JSONObject(data);

		int id = intData.getInt("i");
		String name = intData.getString("n");

		try {
			// The variation is saved before the link, so a failure in the second save leaves the
			// variation already written.
			variationDAO.save(id, name, c);
			// The page view id comes first in this call, unlike the variation-first order used by
			// the other integrations' save calls.
			pageViewDAO.save(intPageViewId, id, sessionId, c);
		} catch (DaoException ex) {
			throw new IntegrationException(ex);
		}
	}

}
