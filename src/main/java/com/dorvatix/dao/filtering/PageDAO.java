package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.Page;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;

import java.util.List;
import java.util.Map;

/**
 * DAO for da_page. A page is unique per website by host name and path (through pagehash, the MD5
 * of "hostName/pagePath").
 */
public class PageDAO extends GenericFilterDAO<Page> {

    public PageDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<Page> getGenericClass() {
        return Page.class;
    }

    /**
     * The id of the page, created when the website has no such page yet.
     */
    public String getPageId(int websiteId, String hostName, String pagePath, DBInfo c) throws DaoException {
        String hash = ProcessorUtils.getMD5(hostName + "/" + pagePath);
        Page page = new Page();
        page.setWebsiteid(websiteId);
        page.setHostName(hostName);
        page.setPagePath(pagePath);
        page.setPagehash(hash);
        page = findOrCreate(page, "SELECT * FROM #propertydb#.da_page WHERE websiteid = ? AND pagehash = ?", c, websiteId, hash);
        return String.valueOf(page.getId());
    }

    /**
     * The role page views of the page get when the hit sends none; 0 when it has none.
     */
    public int getDefaultPageRoleId(int websiteId, String pageId, DBInfo c) throws DaoException {
        return (int) getLongResult("SELECT defaultrole FROM #propertydb#.da_page WHERE id = ? AND websiteid = ?", c, ProcessorUtils.parseInt(pageId), websiteId);
    }

    /**
     * The page with this id; an empty page (title id 0) when there is none.
     */
    public Page get(int pageId, DBInfo c) throws DaoException {
        Page page = getById(pageId, c);
        return page != null ? page : new Page();
    }

    /**
     * The website's pages with this path, on any of its hosts.
     */
    public List<Page> getPagesByWebsiteAndPath(Integer websiteId, String pagePath, DBInfo c) throws DaoException {
        return getSQLQueryResult("SELECT * FROM #propertydb#.da_page WHERE websiteid = ? AND pagepath = ?", c, websiteId, pagePath);
    }

    public boolean checkPageIgnored(int websiteId, int pageId, DBInfo c) throws DaoException {
        return getLongResult("SELECT ignored FROM #propertydb#.da_page WHERE id = ? AND websiteid = ?", c, pageId, websiteId) == 1L;
    }

    /**
     * The stored path of the page; "" when there is no such page.
     */
    public String getPagePath(String pageId, Integer websiteId, DBInfo c) throws DaoException {
        Map<String, String> row = getStringSQLQueryResult("SELECT pagepath FROM #propertydb#.da_page WHERE id = ? AND websiteid = ?", c, ProcessorUtils.parseInt(pageId), websiteId);
        return row.containsKey("pagepath") ? row.get("pagepath") : "";
    }
}
