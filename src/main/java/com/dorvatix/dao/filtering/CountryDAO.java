package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.Country;
import com.dorvatix.exceptions.DaoException;

import java.util.List;

/**
 * DAO for da_country, one row per country code; the empty code is the unknown country.
 */
public class CountryDAO extends GenericFilterDAO<Country> {

    public CountryDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<Country> getGenericClass() {
        return Country.class;
    }

    /**
     * The country with this code, created when it is new (also for "", the unknown country).
     */
    public Country getByCountryCode(String countryCode, DBInfo c) throws DaoException {
        String code = countryCode == null ? "" : countryCode;
        Country country = findByCode(code, c);
        if (country == null) {
            country = new Country();
            country.setCountryCode(code);
            try {
                saveOrUpdateEntity(country, null, c);
            } catch (DaoException e) {
                // Another thread created the same country first.
                if (!e.getFullMessage().contains("Duplicate entry")) {
                    throw e;
                }
                country = findByCode(code, c);
            }
        }
        return country;
    }

    private Country findByCode(String code, DBInfo c) throws DaoException {
        List<Country> rows = getSQLQueryResult("SELECT * FROM #propertydb#.da_country WHERE countrycode = ?", c, code);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
