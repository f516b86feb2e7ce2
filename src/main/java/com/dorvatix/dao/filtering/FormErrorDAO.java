package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.FormError;
import com.dorvatix.exceptions.DaoException;

import java.util.List;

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
     * The row for this error message, created when absent; never null.
     */
    public FormError getError(String errorText, DBInfo c) throws DaoException {
        FormError found = find(errorText, c);
        if (found == null) {
            // A row inserted meanwhile by another thread is left as it is and read back.
            executeUpdate("INSERT INTO #propertydb#.da_form_error (error) VALUES (?) ON DUPLICATE KEY UPDATE error = error", c, errorText);
            found = find(errorText, c);
        }
        return found;
    }

    private FormError find(String errorText, DBInfo c) throws DaoException {
        List<FormError> rows = getSQLQueryResult("SELECT * FROM #propertydb#.da_form_error WHERE error = ?", c, errorText);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
