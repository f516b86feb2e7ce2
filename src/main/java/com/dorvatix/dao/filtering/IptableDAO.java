package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.Country;
import com.dorvatix.dao.filtering.entities.IPTable;
import com.dorvatix.dao.ipdata.IpData;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_iptable: one row per IP address in the account database, refreshed from the IP data
 * provider on the first hit of each day. The websites of the account share the rows (the IP
 * refresh carries no website), so websiteId does not narrow the lookup.
 */
public class IptableDAO extends GenericFilterDAO<IPTable> {

    public IptableDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<IPTable> getGenericClass() {
        return IPTable.class;
    }

    /**
     * The row of the IP if it was refreshed today, else null.
     */
    public IPTable getByIdAndDate(Integer websiteId, String ip, DBInfo c) throws DaoException {
        return getFirstSQLQueryResult("SELECT * FROM #propertydb#.da_iptable WHERE ip = ? AND date = CURDATE()", c, ip);
    }

    /**
     * Creates or refreshes the row of the IP with today's date, the country and the ISP and
     * company classification ids (0 when not classified); the line speed is kept.
     */
    public IPTable getAndUpdate(String ip, IpData ipData, Country country, int ispId, int companyId, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_iptable (ip, country, isp, company, companytype, linespeed, date) VALUES (?, ?, ?, ?, ?, 0, CURDATE()) "
                + "ON DUPLICATE KEY UPDATE country = VALUES(country), isp = VALUES(isp), company = VALUES(company), companytype = VALUES(companytype), date = VALUES(date)", c,
                ip, country != null ? country.getId() : null, ispId, companyId, companyId != 0 ? IPTable.COMPANY_TYPE : "");
        return getById(ip, c);
    }
}
