/*
 * Maintains one metadata row per page view: its tab and page counters, received data counters,
 * exit flag, accumulated size and credits. Rows are created lazily whenever a method finds none
 * for the id, and save covers a concurrent insert by re-reading. saveDataCounter records data
 * counters and, for retried or cross-page data, adds an entry through the retry DAO. Queries over
 * page views and sessions detect repeated hits and list a session's page views in tab and page
 * order.
 */
package com.dorvatix.dao.filtering;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.PageviewMetadata;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.logging.DILogger;
import com.dorvatix.utils.ProcessorUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PageviewMetadataDAO extends GenericFilterDAO<PageviewMetadata> {

    /**
     * Used only by saveDataCounter to record retried or cross-page data.
     */
    @Autowired
    PageViewRetryDAO pageViewRetryDAO;
    private static final DILogger LOG = new DILogger(PageviewMetadata.class.getName());

    public PageviewMetadataDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<PageviewMetadata> getGenericClass() {
        return PageviewMetadata.class;
    }

    /**
     * On first use this writes twice: an insert of a blank row, then an update that sets the exit
     * flag.
     */
    public void exitValueReceived(long pageViewId, DBInfo dbInfo) throws DaoException {
        PageviewMetadata data = getById(pageViewId, dbInfo);
        if (data == null) {
            data = new PageviewMetadata(pageViewId);
            saveOrUpdateEntity(data, null, dbInfo);
        }
        data.setExitReceived(1);
        saveOrUpdateEntity(data, pageViewId, dbInfo);
    }

    /**
     * Returns true when any page view of the session already has metadata with the same host,
     * method, tab counter and page counter. USE INDEX makes MySQL read page views through the
     * sessionid index.
     */
    public boolean isDuplicated(long sessionId, int tabCounter, int pageCounter, String method, String hostName, DBInfo dbInfo) throws DaoException {
        String query = "SELECT pv.id FROM #propertydb#.da_page_view pv USE INDEX (sessionid) "
                + "join #propertydb#.da_pageview_metadata md on (pv.id=md.id) "
                + "join #propertydb#.da_page p on (p.id=pv.pageid) "
                + "WHERE p.hostname = '" + escapeSql(hostName) + "' "
                + "and pv.sessionid=" + sessionId
                + " and pv.method = '" + escapeSql(method) + "' "
                + "and md.tabCounter=" + tabCounter
                + " and md.pageCounter=" + pageCounter;

        return !getSQLQueryResult(query, dbInfo).isEmpty();
    }

    // Escapes a value placed inside a quoted SQL string literal
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Counters are always overwritten, while credits are only raised to a minimum of 1 and an
     * existing positive value is kept.
     */
    public PageviewMetadata save(long pageViewId, int pageCounter, int tabCounter, DBInfo dbInfo) throws DaoException {
        PageviewMetadata meta = getById(pageViewId, dbInfo);
        if (meta == null) {
            meta = new PageviewMetadata(pageViewId);
            try {
                saveOrUpdateEntity(meta, null, dbInfo);
            } catch (DaoException e) {
                // Any other failure is rethrown; the duplicate case re-reads the row the other
                // writer inserted.
                if (e.getFullMessage().contains("Duplicate entry")) {
                    // If another process has written at the same time
                    meta = getById(pageViewId, dbInfo);
                } else {
                    throw e;
                }
            }
        }

        if (meta.getCredits() == null || meta.getCredits() == 0) {
            meta.setCredits(1);
        }
        meta.setPageCounter(pageCounter);
        meta.setTabCounter(tabCounter);

        saveOrUpdateEntity(meta, pageViewId, dbInfo);

        return meta;
    }

    public boolean saveDataCounter(long pageViewId, int dataCounter, String retry, boolean crosspage, DBInfo dbInfo) throws DaoException {
        // A counter of 0 or below, or page view 0 (a multi hit whose page view is not there
        // yet), is ignored and reported as false.
        if (dataCounter > 0 && pageViewId != 0) {
            PageviewMetadata data = getById(pageViewId, dbInfo);
            if (data == null) {
                // Creates the row with counters 0 and 0 and one credit before recording the data
                // counter.
                data = save(pageViewId, 0, 0, dbInfo);
            }
            // The entity is written back and the retry entry added only when this check returns
            // false; the same boolean is returned to the caller.
            boolean result = data.hasDataCounter(dataCounter);
            if (!result) {
                saveOrUpdateEntity(data, pageViewId, dbInfo);
                if (retry != null || crosspage) {
                    pageViewRetryDAO.save(pageViewId, dataCounter, retry, null, 0, crosspage, false, dbInfo);
                }
            }
            return result;
        }
        return false;
    }

    public List<PageviewMetadata> getSessionPV(long sessionId, DBInfo dbInfo) throws DaoException {

        String query = "select md.* "
                + "from #propertydb#.da_pageview_metadata md "
                + "join #propertydb#.da_page_view pv on (md.id=pv.id) "
                + "where pv.sessionid=" + sessionId;
        // Sorted by tab counter, then page counter. If either tab counter is null, the two rows
        // are compared by id instead.
        List<PageviewMetadata> results = getSQLQueryResult(query, dbInfo);

        if (results != null) {
            Collections.sort(results, new Comparator<PageviewMetadata>() {
                public int compare(PageviewMetadata o1, PageviewMetadata o2) {
                    if (o1 == null || o2 == null) {
                        return 1;
                    } else if (o1.getTabCounter() == null || o2.getTabCounter() == null) {
                        return o1.getId().compareTo(o2.getId());
                    } else {
                        if (o1.getTabCounter().equals(o2.getTabCounter())) {
                            return o1.getPageCounter().compareTo(o2.getPageCounter());
                        }
                        return o1.getTabCounter().compareTo(o2.getTabCounter());
                    }
                }
            });
        }
        return results;
    }

    /**
     * pageViewLimit must be nonzero, because integer division by zero throws. For a new row,
     * credits are the created flag plus whole multiples of the size: size 250000, limit 100000 and
     * created true give 1 + 2 = 3.
     */
    public int addPageViewData(long pageViewId, long size, int pageViewLimit, boolean pageCreated, DBInfo dbInfo) throws DaoException {
        PageviewMetadata metadata = getById(pageViewId, dbInfo);
        int creditsAdded = 0;
        if (metadata == null) {
            metadata = new PageviewMetadata();
            metadata.setId(pageViewId);
            metadata.setPagesize(size);
            creditsAdded = (pageCreated ? 1 : 0) + (int) (size / pageViewLimit);
            metadata.setCredits(creditsAdded);
            saveOrUpdateEntity(metadata, null, dbInfo);
        } else {
            // Size accumulates, and the added credits are the created flag plus total size divided
            // by the limit, minus credits already held. For example, 150000 already stored with 2
            // credits, plus 100000 more and not created, gives 2 - 2 = 0. The return value is
            // therefore never negative.
            metadata.setPagesize(metadata.getPagesize() + size);
            creditsAdded = (pageCreated ? 1 : 0)
                    + (int) (metadata.getPagesize() / pageViewLimit)
                    - (metadata.getCredits() != null ? metadata.getCredits() : 0);

            if (creditsAdded > 0) {
                metadata.setCredits((metadata.getCredits() != null ? metadata.getCredits() : 0) + creditsAdded);
            } else {
                creditsAdded = 0;
            }
            saveOrUpdateEntity(metadata, pageViewId, dbInfo);
        }
        return creditsAdded;
    }

    /**
     * Assumes counters run 1, 2, 3 in order, so the last counter should equal the number of
     * entries. With "1,2,4", the last value 4 differs from the count 3, and the row is flagged as
     * missing data.
     */
    public void checkCounters(long pageViewId, DBInfo dbInfo) throws DaoException {
        PageviewMetadata metadata = getById(pageViewId, dbInfo);
        if (metadata != null) {
            String counters = metadata.getDataCounters();
            if (counters != null) {
                String[] split = counters.split(",");
                int lastCounter = ProcessorUtils.parseInt(split[split.length - 1]);
                if (lastCounter != split.length) {
                    metadata.setMissingData(1);
                    saveOrUpdateEntity(metadata, pageViewId, dbInfo);
                }
            }
        }
    }

    public PageviewMetadata get(long pvId, DBInfo dbInfo) throws DaoException {
        return getById(pvId, dbInfo);
    }

}
