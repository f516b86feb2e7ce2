package com.dorvatix.beans;

import com.dorvatix.enums.ProcessorErrors;

import java.nio.charset.StandardCharsets;

/**
 * One hit of a data file: the header line "timestamp|postSize|ip|userAgent|queryString" and the
 * post data read after it, with the processing state the filters set. The same layout is written
 * back to the done, retry and error files.
 */
public class ProcessorData {

    private int threadId;
    private int timestamp;
    private int postSize;
    private String ip;
    private String userAgent;
    private String queryString;
    private String postData;
    private String originalPostData;
    private String requestType;
    private boolean processed;
    private ProcessorErrors error;
    private String retries;

    /**
     * Parses a header line. The ip holds no "|" and the query string is URL-encoded, so the user
     * agent is everything between the third "|" and the last one (it may contain "|" itself). A
     * line without a query string part keeps a null query string. A line that does not parse
     * (missing parts, a non-numeric timestamp or post size) keeps timestamp 0, so it is skipped.
     */
    public ProcessorData(String line) {
        if (line == null) {
            return;
        }
        String[] head = line.split("\\|", 4);
        if (head.length < 4) {
            return;
        }
        int parsedTimestamp;
        int parsedPostSize;
        try {
            parsedTimestamp = Integer.parseInt(head[0].trim());
            parsedPostSize = Integer.parseInt(head[1].trim());
        } catch (NumberFormatException e) {
            return;
        }
        if (parsedPostSize < 0) {
            return;
        }
        ip = head[2];
        String rest = head[3];
        int last = rest.lastIndexOf('|');
        if (last < 0) {
            userAgent = rest;
        } else {
            userAgent = rest.substring(0, last);
            queryString = rest.substring(last + 1);
            // A missing query string is written back as "null" by the "%s" of the file layout.
            if ("null".equals(queryString)) {
                queryString = null;
            }
        }
        postSize = parsedPostSize;
        timestamp = parsedTimestamp;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    /**
     * 0 when the header line did not parse.
     */
    public int getTimestamp() {
        return timestamp;
    }

    /**
     * The number of post bytes that follow the header line; 0 means no body.
     */
    public int getPostSize() {
        return postSize;
    }

    public String getIp() {
        return ip;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Null when the line has no query string.
     */
    public String getQueryString() {
        return queryString;
    }

    /**
     * The decoded post data.
     */
    public String getPostData() {
        return postData;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    /**
     * The raw "DIB64;..." post data, when the body was base64 encoded.
     */
    public String getOriginalPostData() {
        return originalPostData;
    }

    public void setOriginalPostData(String originalPostData) {
        this.originalPostData = originalPostData;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public ProcessorErrors getError() {
        return error;
    }

    public void setError(ProcessorErrors error) {
        this.error = error;
    }

    /**
     * The JSON array (as text) of multi items to retry; when set it replaces the body in the
     * retry file.
     */
    public String getRetries() {
        return retries;
    }

    public void setRetries(String retries) {
        this.retries = retries;
    }

    /**
     * The size in bytes (UTF-8) of the decoded post data; 0 when there is none.
     */
    public long getDecodedPostDataSize() {
        return postData == null ? 0 : postData.getBytes(StandardCharsets.UTF_8).length;
    }
}
