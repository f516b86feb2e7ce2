package com.dorvatix.exceptions;

import com.dorvatix.enums.ProcessorErrors;

/**
 * Checked base of the processor's exceptions. The reason is taken over from a wrapped
 * BaseException.
 */
public class BaseException extends Exception {

    protected ProcessorErrors reason;

    public BaseException() {
        super();
    }

    public BaseException(String message) {
        super(message);
    }

    public BaseException(Throwable cause) {
        super(cause);
        if (cause instanceof BaseException) {
            this.reason = ((BaseException) cause).getReason();
        }
    }

    public ProcessorErrors getReason() {
        return reason;
    }

    /**
     * The message followed by the message of every cause, e.g. "a; caused by: b".
     */
    public String getFullMessage() {
        StringBuilder sb = new StringBuilder(String.valueOf(getMessage()));
        Throwable t = getCause();
        // A message taken from the cause is not repeated.
        while (t != null && String.valueOf(getMessage()).equals(t.toString())) {
            t = t.getCause();
        }
        for (; t != null && t != t.getCause(); t = t.getCause()) {
            sb.append("; caused by: ").append(t.getClass().getName()).append(": ").append(t.getMessage());
        }
        return sb.toString();
    }
}
