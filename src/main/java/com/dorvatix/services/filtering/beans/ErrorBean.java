/*
 * Immutable record of an error string, its URL, and a line and column number, all fixed at
 * construction and read through getters.
 */
package com.dorvatix.services.filtering.beans;

public class ErrorBean {
	private String errorString;
	private String errorUrl;
	private int line;
	private int column;
	
	
	public ErrorBean(String errorString, String errorUrl, int line,	int column) {		
		this.errorString = errorString;
		this.errorUrl = errorUrl;
		this.line = line;
		this.column = column;
	}


	public String getErrorString() {
		return errorString;
	}


	public String getErrorUrl() {
		return errorUrl;
	}


	public int getLine() {
		return line;
	}


	public int getColumn() {
		return column;
	}
	
	
	
}
