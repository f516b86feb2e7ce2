/*
 * Holds the three ids that identify a page taxonomy link and compares keys by value, so two keys
 * built separately for the same page, page view and classification are equal and hash alike.
 */
package com.dorvatix.dao.filtering.entities;

import java.util.Objects;

/**
 * Key of PageTaxonomy: the page, the page view and the classification id (column taxonomy).
 */
public class PageTaxonomyPK {

    private int pageid;
    private long pageviewid;
    private int taxonomy;

    public PageTaxonomyPK() {
    }

    public PageTaxonomyPK(int pageid, long pageviewid, int taxonomy) {
        this.pageid = pageid;
        this.pageviewid = pageviewid;
        this.taxonomy = taxonomy;
    }

    public void setPageid(int pageid) {
        this.pageid = pageid;
    }

    public void setPageviewid(long pageviewid) {
        this.pageviewid = pageviewid;
    }

    public void setTaxonomy(int taxonomy) {
        this.taxonomy = taxonomy;
    }

    /**
     * All three ids must match; null or any object that is not a PageTaxonomyPK fails the
     * instanceof test and gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PageTaxonomyPK)) {
            return false;
        }
        PageTaxonomyPK other = (PageTaxonomyPK) o;
        return pageid == other.pageid && pageviewid == other.pageviewid && taxonomy == other.taxonomy;
    }

    /**
     * Hashes exactly the fields that equals compares, so equal keys always give the same hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(pageid, pageviewid, taxonomy);
    }
}
