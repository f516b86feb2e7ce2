package com.dorvatix.services.retention.exceptions;

import com.dorvatix.exceptions.BaseException;

/**
 * Failure of a retention run (cleaning of old proxied assets).
 */
public class RetentionException extends BaseException {

    public RetentionException(String message) {
        super(message);
    }
}
