/*
 * Exception that wraps the cause when getHTMLData cannot map its JSON reply.
 */
package com.dorvatix.services.files;

import com.dorvatix.exceptions.BaseException;

public class HTMLGetException extends BaseException {

    public HTMLGetException(Exception e) {
        super(e);
    }
}
