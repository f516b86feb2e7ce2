package com.dorvatix.cache;

/**
 * The groups of DICacheManager, each with how long its entries live (milliseconds).
 */
public enum CacheGroups {
    /**
     * Page views of one session in a 2-second bucket ("sid_timestamp/2" to an Integer); a bucket
     * is only filled while the hits of those 2 seconds are processed.
     */
    SESSION_NUMPAGES(10000L),
    /**
     * Leads by MD5("websiteId_browserLeadId"); kept briefly, so a lead changed elsewhere is
     * read again soon.
     */
    LEAD_DATA(30000L);

    private long ttlMillis;

    CacheGroups(long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    public long getTtlMillis() {
        return ttlMillis;
    }
}
