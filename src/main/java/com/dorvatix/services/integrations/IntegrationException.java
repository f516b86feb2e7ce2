/*
 * Wraps the cause of a failed integration step as a BaseException subtype.
 */
package com.dorvatix.services.integrations;

import com.dorvatix.exceptions.BaseException;

public class IntegrationException extends BaseException {

    public IntegrationException(Throwable e){
        super(e);
    }
}
