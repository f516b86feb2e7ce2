/*
 * Checked exception that wraps an underlying cause for account service failures.
 */
package com.dorvatix.services.accounts;

import com.dorvatix.exceptions.BaseException;

public class AccountException extends BaseException {
    
    public AccountException(Throwable e) {
        super(e);
    }
}
