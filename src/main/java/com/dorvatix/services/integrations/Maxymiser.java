/*
 * Handler for payloads made of a brace-wrapped, ampersand-separated list of experience keys. Each
 * key is resolved to an experience id, and the page-view link is saved only when that id is
 * positive. The DAOs come from Autowired fields or from the two-argument constructor.
 */
package com.dorvatix.services.integrations;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.integrations.MaxymiserExperienceDAO;
import com.dorvatix.dao.integrations.MaxymiserPageviewDAO;
import com.dorvatix.enums.AutowiredType;
import com.dorvatix.exceptions.DaoException;

public class Maxymiser extends IntegrationBase {
	
	@Autowired(type = AutowiredType.INTEGRATION)
	MaxymiserPageviewDAO pageViewDAO;
	@Autowired(type = AutowiredType.INTEGRATION)
	MaxymiserExperienceDAO experienceDAO;

	public Maxymiser(Integer threadId) {
		super(threadId);
	}

	public Maxymiser(MaxymiserPageviewDAO pageViewDAO,
			MaxymiserExperienceDAO experienceDAO) {
		super(0);
		this.pageViewDAO = pageViewDAO;
		this.experienceDAO = experienceDAO;
	}

	/**Format of the data:
	 * {"209515"}
	 * {"374192&365745&366390"}
	 */

	@Override
	public void process(long sessionId
			, long intPageViewId, String data, DBInfo c) throws IntegrationException
	{
		// A payload shorter than two characters cannot hold both braces; returning early also
		// keeps the substring below from using a negative end index.
		if (data.length() < 2) return;
		
		String tempdata = data.substring(1, data.length()-1); //remove { and } characters;
		try {			
			// For example, {374192&365745} yields the keys 374192 and 365745, which are looked up
			// in order.
			for (String exp: tempdata.split("&"))
			{
				long expid = experienceDAO.getExperienceId (exp, c);
				// Keys that resolve to zero or below are skipped and the loop moves on, but a DAO
				// exception stops the remaining keys.
				if (expid > 0) pageViewDAO.savePageView(expid, intPageViewId, sessionId, c);
			}
		} catch (DaoException ex){
			throw new IntegrationException(ex);
		}

	}

}
