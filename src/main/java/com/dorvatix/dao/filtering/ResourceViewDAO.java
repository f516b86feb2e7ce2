package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.ResourceView;
import com.dorvatix.exceptions.DaoException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * DAO for da_resource_view, one row per resource timing a page view reports.
 */
public class ResourceViewDAO extends GenericFilterDAO<ResourceView> {

    /**
     * The standard PerformanceResourceTiming keys stored; each is a column of the same name. The
     * item's name and type identify the resource (da_resource) instead.
     */
    private static final String[] TIMINGS = {"startTime", "duration", "workerStart", "redirectStart", "redirectEnd", "fetchStart",
        "domainLookupStart", "domainLookupEnd", "connectStart", "connectEnd", "secureConnectionStart", "requestStart",
        "responseStart", "responseEnd", "transferSize", "encodedBodySize", "decodedBodySize"};

    private static final String INSERT = "INSERT INTO #propertydb#.da_resource_view (resourceid, pageviewid, time, "
            + String.join(", ", TIMINGS) + ") VALUES (?, ?, ?" + ", ?".repeat(TIMINGS.length) + ")";

    public ResourceViewDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<ResourceView> getGenericClass() {
        return ResourceView.class;
    }

    /**
     * Stores the resource's timing values; a key the item lacks, or whose value is not a number,
     * is stored as null.
     */
    public void saveResourceView(Long resourceId, long pageViewId, int timestamp, JSONObject resource, DBInfo c) throws DaoException {
        List<Object> params = new ArrayList<Object>();
        params.add(resourceId);
        params.add(pageViewId);
        params.add(timestamp);
        for (String key : TIMINGS) {
            double value = resource.optDouble(key);
            params.add(Double.isNaN(value) ? null : value);
        }
        executeUpdate(INSERT, c, params.toArray());
    }
}
