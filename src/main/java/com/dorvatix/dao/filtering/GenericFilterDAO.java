package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.GenericDAO;
import com.dorvatix.exceptions.DaoException;

import java.util.Map;

/**
 * Base of the DAOs whose tables live in the account database.
 */
public abstract class GenericFilterDAO<T> extends GenericDAO<T> {

    public GenericFilterDAO(Integer threadId) {
        super(threadId);
    }

    /**
     * The MD5 hex of the text, computed by the database.
     */
    public String getMd5(String value, DBInfo dbInfo) throws DaoException {
        Map<String, String> row = getStringSQLQueryResult("SELECT MD5(?) AS md5", dbInfo, value);
        return row.get("md5");
    }
}
