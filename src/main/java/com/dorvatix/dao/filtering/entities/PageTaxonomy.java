package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Table;

/**
 * Links a page view (and its page) to a classification sent in the ptax parameter.
 */
@Table(name = "da_page_taxonomy")
public class PageTaxonomy {

    @EmbeddedId
    private PageTaxonomyPK daPageTaxonomyPK;

    public void setDaPageTaxonomyPK(PageTaxonomyPK daPageTaxonomyPK) {
        this.daPageTaxonomyPK = daPageTaxonomyPK;
    }
}
