package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.FormError;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_form_error, one row per distinct form error message.
 */
public class FormErrorDAO extends GenericFilterDAO<FormError> {

    public FormErrorDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<FormError> getGenericClass() {
        return FormError.class;
    }

    /**
     * The row for this error message, created when absent; null when the insert hits the unique key and
     * the query still finds no row.
     */
    public FormError getError(String errorText, DBInfo c) throws DaoException {
        return findOrCreate(new FormError(errorText), "SELECT * FROM #propertydb#.da_form_error WHERE error = ?", c, errorText);
    }
}
