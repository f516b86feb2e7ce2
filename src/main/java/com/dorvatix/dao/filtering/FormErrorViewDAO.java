package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.FormErrorView;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_form_error_view, one row per form error shown.
 */
public class FormErrorViewDAO extends GenericFilterDAO<FormErrorView> {

    public FormErrorViewDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<FormErrorView> getGenericClass() {
        return FormErrorView.class;
    }

    /**
     * Inserts the view as a new row and returns it with its generated id.
     */
    public FormErrorView save(FormErrorView view, DBInfo c) throws DaoException {
        return saveOrUpdateEntity(view, null, c);
    }
}
