package com.dorvatix.exceptions;

/**
 * Failure of a DAO call; the cause holds the SQL or other error.
 */
public class DaoException extends BaseException {

    public DaoException(Throwable cause) {
        super(cause);
    }
}
