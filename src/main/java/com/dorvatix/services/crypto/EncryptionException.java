/*
 * Wraps a failure from the crypto services as a BaseException.
 */
package com.dorvatix.services.crypto;

import com.dorvatix.exceptions.BaseException;

public class EncryptionException extends BaseException {
    public EncryptionException(Throwable e) {
        super(e);
    }
}
