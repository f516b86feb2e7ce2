package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.cache.CacheGroups;
import com.dorvatix.cache.DICacheManager;
import com.dorvatix.dao.filtering.entities.IPTable;
import com.dorvatix.dao.filtering.entities.Lead;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;

/**
 * DAO for da_lead, one lead per website and browser lead id. Leads are cached in
 * DICacheManager (LEAD_DATA, key MD5("websiteId_browserLeadId")); every write through this DAO
 * refreshes or drops the cached lead.
 */
public class LeadDAO extends GenericFilterDAO<Lead> {

    private static final String FIND_LEAD = "SELECT * FROM #propertydb#.da_lead WHERE websiteid = ? AND browserlead = ?";

    public LeadDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<Lead> getGenericClass() {
        return Lead.class;
    }

    /**
     * The lead of the browser lead id: the cached one, else the stored one, else a new lead with
     * the user id and company given (leadExists tells which). A stored lead without a company
     * takes the company given.
     */
    public Lead getLead(int websiteId, String browserLeadId, String userId, int companyId, String companyType, int timestamp, DBInfo c) throws DaoException {
        String key = cacheKey(websiteId, browserLeadId);
        Lead lead = (Lead) DICacheManager.load().get(CacheGroups.LEAD_DATA, key);
        if (lead != null) {
            return lead;
        }
        lead = getFirstSQLQueryResult(FIND_LEAD, c, websiteId, browserLeadId);
        if (lead != null) {
            lead.setLeadExists(true);
            if (lead.getCompany() == 0 && companyId != 0) {
                lead.setCompany(companyId);
                lead.setCompanyType(companyType);
                saveOrUpdateEntity(lead, lead.getId(), c);
            } else {
                cache(lead);
            }
            return lead;
        }
        lead = new Lead();
        lead.setWebsiteid(websiteId);
        lead.setBrowserLead(browserLeadId);
        lead.setUserId(userId);
        lead.setCompany(companyId);
        lead.setCompanyType(companyType);
        lead.setFirstvisit(timestamp);
        Lead stored = createOrFind(lead, FIND_LEAD, c, websiteId, browserLeadId);
        if (stored != lead) {
            // Another thread created the same lead first.
            stored.setLeadExists(true);
        }
        return stored;
    }

    /**
     * Stores the lead-info values: the company (0 when no company was sent) and the user id,
     * which only a non-empty value replaces.
     */
    public void updateLeadContact(int websiteId, int leadId, String browserLead, int companyId, String userId, DBInfo c) throws DaoException {
        if (userId != null && !"".equals(userId)) {
            executeUpdate("UPDATE #propertydb#.da_lead SET company = ?, companytype = ?, userid = ? WHERE id = ? AND websiteid = ?", c,
                    companyId, companyId != 0 ? IPTable.COMPANY_TYPE : "", userId, leadId, websiteId);
        } else {
            executeUpdate("UPDATE #propertydb#.da_lead SET company = ?, companytype = ? WHERE id = ? AND websiteid = ?", c,
                    companyId, companyId != 0 ? IPTable.COMPANY_TYPE : "", leadId, websiteId);
        }
        DICacheManager.load().remove(CacheGroups.LEAD_DATA, cacheKey(websiteId, browserLead));
    }

    /**
     * Adds delta to the lead's score and returns the new score (0 when there is no such lead).
     */
    public int updateScore(int leadId, int delta, DBInfo c) throws DaoException {
        executeUpdate("UPDATE #propertydb#.da_lead SET score = score + ? WHERE id = ?", c, delta, leadId);
        Lead lead = getById(leadId, c);
        if (lead == null) {
            return 0;
        }
        cache(lead);
        return lead.getScore();
    }

    @Override
    public Lead saveOrUpdateEntity(Lead lead, Object id, DBInfo c) throws DaoException {
        Lead saved = super.saveOrUpdateEntity(lead, id, c);
        cache(saved);
        return saved;
    }

    private void cache(Lead lead) {
        if (lead.getBrowserLead() != null) {
            DICacheManager.load().set(CacheGroups.LEAD_DATA, cacheKey(lead.getWebsiteid(), lead.getBrowserLead()), lead);
        }
    }

    private static String cacheKey(int websiteId, String browserLeadId) {
        return ProcessorUtils.getMD5("" + websiteId + "_" + browserLeadId);
    }
}
