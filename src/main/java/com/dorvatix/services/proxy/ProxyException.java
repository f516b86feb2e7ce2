/*
 * Proxy-service exception that wraps an underlying cause for the base exception.
 */
package com.dorvatix.services.proxy;

import com.dorvatix.exceptions.BaseException;

public class ProxyException extends BaseException {

    public ProxyException(Throwable e) {
        super(e);
    }
}
