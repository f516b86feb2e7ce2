/*
 * Filtering error that keeps its message in msg. With a cause, only the cause reaches
 * BaseException, so msg holds the message.
 */
package com.dorvatix.services.filtering;

import com.dorvatix.exceptions.BaseException;

public class FilteringException extends BaseException {
	final String msg;

	public FilteringException(){
		this.msg = null;
	}

	public FilteringException(String msg) {
		super(msg);
		this.msg = msg;
	}

	public FilteringException(String msg, Throwable t) {
		super(t);
		this.msg = msg;
	}
}
