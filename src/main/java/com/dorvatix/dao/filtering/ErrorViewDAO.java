package com.dorvatix.dao.filtering;

import com.dorvatix.dao.filtering.entities.DaErrorView;

/**
 * DAO for da_error_view; callers insert one row per error occurrence with
 * saveOrUpdateEntity(errorView, null, c).
 */
public class ErrorViewDAO extends GenericFilterDAO<DaErrorView> {

    public ErrorViewDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<DaErrorView> getGenericClass() {
        return DaErrorView.class;
    }
}
