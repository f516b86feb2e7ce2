package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.RegexPath;
import com.dorvatix.exceptions.DaoException;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for da_regex_path, the page path rewrites of each website.
 */
public class RegexPathDAO extends GenericFilterDAO<RegexPath> {

    public RegexPathDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<RegexPath> getGenericClass() {
        return RegexPath.class;
    }

    /**
     * The website's rewrites in id order, each as "pattern\nreplacement".
     */
    public List<String> getRegexPathsList(int websiteId, DBInfo c) throws DaoException {
        List<String> result = new ArrayList<String>();
        for (RegexPath path : getSQLQueryResult("SELECT * FROM #propertydb#.da_regex_path WHERE websiteid = ? ORDER BY id", c, websiteId)) {
            result.add(path.getPattern() + "\n" + path.getReplacement());
        }
        return result;
    }
}
