/*
 * Wraps any Throwable so stats failures surface as a BaseException.
 */
package com.dorvatix.services.stats;

import com.dorvatix.exceptions.BaseException;

public class StatsException extends BaseException {

	public StatsException(Throwable e) {
		super(e);
	}
}
