/*
 * Exception used by the scoring service; each constructor stores its message in msg, which stays
 * null for the no-argument form.
 */
package com.dorvatix.services.scoring;

import com.dorvatix.exceptions.BaseException;

public class ScoringException extends BaseException {

    final String msg;

    public ScoringException() {
        this.msg = null;
    }

    public ScoringException(String msg) {
        super(msg);
        this.msg = msg;
    }

    public ScoringException(String msg, Throwable cause) {
        super(msg);
        initCause(cause);
        this.msg = msg;
    }

}
