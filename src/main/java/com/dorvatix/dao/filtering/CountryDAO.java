package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.Country;
import com.dorvatix.exceptions.DaoException;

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
        Country country = new Country();
        country.setCountryCode(code);
        return findOrCreate(country, "SELECT * FROM #propertydb#.da_country WHERE countrycode = ?", c, code);
    }
}
