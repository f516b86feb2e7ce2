package com.dorvatix.dao.filtering;

import com.dorvatix.dao.filtering.entities.PageTaxonomy;

/**
 * DAO for da_page_taxonomy, the classifications of page views; the generic methods are all its
 * callers need.
 */
public class PageTaxonomyDAO extends GenericFilterDAO<PageTaxonomy> {

    public PageTaxonomyDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<PageTaxonomy> getGenericClass() {
        return PageTaxonomy.class;
    }
}
