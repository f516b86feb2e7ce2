/*
 * Abstract base for request filters that run only on requests whose type matches their own,
 * ordered by priority. process calls initFilter with the shared data and, on a type match,
 * applyFilter. A true result registers any retryCode and calls postProcess, and the same result
 * tells the caller whether it can stop.
 */
package com.dorvatix.services.filtering;

import com.dorvatix.base.BeanWithAutowire;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.BrowserData;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.beans.DataFile;
import com.dorvatix.beans.ProcessorData;
import com.dorvatix.enums.ProcessorErrors;

import java.util.Map;
import java.util.Objects;

public abstract class BaseFilter<T> extends BeanWithAutowire implements Comparable<BaseFilter> {

    private int priority;
    private String type;
    protected DBInfo c;

    Map<String, String> paramsMap;
    Map<String, String> postMap;
    BrowserData browserData;
    String browserLeadId;
    String browserSessionId;
    boolean doNotTrack;
    String stringPageUrl;
    /**
     * Request fields that subclasses fill in initFilter; an intSessionId of "0" stands for no
     * known session.
     */
    String method = "";
    String hostName = "";
    String pagePath = "";
    String pageQuery = "";
    String pagePathOnly = "";
    String intPageId;
    String browserViewTimestamp = "";
    String intSessionId = "0";

    public BaseFilter(Integer threadId) {
        super(threadId);
    }

    public abstract boolean applyFilter(ProcessorData data, AccountInfo account, int websiteId, DataFile dataFile) throws FilteringException;

    public boolean process(ProcessorData data, AccountInfo account, int websiteId, DataFile dataFile, T commonData) throws FilteringException {
        initFilter(commonData);
        boolean canStop = false;
        // On a type mismatch the filter does nothing and returns false; a null type never matches.
        if (data.getRequestType().equals(type)) {
            boolean result = applyFilter(data, account, websiteId, dataFile);
            if (result) {
                if (paramsMap.containsKey("retryCode")) {
                    // register a retry for the given code
                    dataFile.addRetry(paramsMap.get("retryCode"));
                }
                postProcess(commonData);
            } else if (data.getError() == null) {
                data.setError(ProcessorErrors.NO_PV);
            }
            canStop = result;
        }
        return canStop;
    }

    public abstract void postProcess(T commonData);

    public abstract void initFilter(T commonData);

    @Override
    public int compareTo(BaseFilter o) {
        int res;
        // Orders by ascending priority, then by type name: priorities 1 and 3 give -2. On a tie,
        // type must be non-null on both sides.
        if (priority == o.priority) {
            res = type.compareTo(o.type);
        } else {
            res = priority - o.priority;
        }
        return res;
    }

    @Override
    public boolean equals(Object o) {
        boolean res;
        if (o instanceof BaseFilter) {
            BaseFilter f = (BaseFilter) o;
            // Equal only when priority and type both match; the else branch always yields false.
            // hashCode uses the same two fields, which keeps it consistent with equals.
            if (priority == f.priority) {
                res = type.equals(f.type);
            } else {
                res = priority == f.priority;
            }
        } else {
            res = false;
        }
        return res;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 43 * hash + this.priority;
        hash = 43 * hash + Objects.hashCode(this.type);
        return hash;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
