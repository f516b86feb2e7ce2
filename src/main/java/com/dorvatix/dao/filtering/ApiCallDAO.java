package com.dorvatix.dao.filtering;

import com.dorvatix.dao.filtering.entities.ApiCall;

/**
 * DAO for da_api_call; callers insert rows with saveOrUpdateEntity(apiCall, null, c).
 */
public class ApiCallDAO extends GenericFilterDAO<ApiCall> {

    public ApiCallDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<ApiCall> getGenericClass() {
        return ApiCall.class;
    }
}
