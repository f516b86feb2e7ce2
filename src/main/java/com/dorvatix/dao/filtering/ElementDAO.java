package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.dao.filtering.entities.Element;

/**
 * DAO for da_element, the page elements clicks and hovers refer to.
 */
public class ElementDAO extends GenericFilterDAO<Element> {

    private static final String FIND = "SELECT id FROM #propertydb#.da_element WHERE websiteid = ? AND pageid = ? AND elementkey = ?";

    public ElementDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<Element> getGenericClass() {
        return Element.class;
    }

    /**
     * The id of the page's element with this key, registered when new.
     */
    public long getElementId(int websiteId, int pageId, String elementKey, DBInfo c) throws DaoException {
        Element element = findOrCreate(new Element(websiteId, pageId, elementKey), FIND, c, websiteId, pageId, elementKey);
        return element == null ? 0L : element.getId();
    }
}
