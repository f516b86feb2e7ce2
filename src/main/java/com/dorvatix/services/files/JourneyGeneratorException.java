/*
 * Wraps any failure in getJourney other than a ConnectException, keeping the cause.
 */
package com.dorvatix.services.files;

import com.dorvatix.exceptions.BaseException;

public class JourneyGeneratorException extends BaseException {

    public JourneyGeneratorException(Exception e) {
        super(e);
    }
}
