/*
 * Immutable holder for four string values set in the constructor and exposed only through getters.
 */
package com.dorvatix.services.filtering.beans;

public class ClickBean {
	private String ceid;
	private String clx;
	private String cly;
	private String clt;

	public ClickBean(String ceid, String clx, String cly, String clt) {
		this.ceid = ceid;
		this.clx = clx;
		this.cly = cly;
		this.clt = clt;
	}

	public String getCeid() {
		return ceid;
	}

	public String getClx() {
		return clx;
	}

	public String getCly() {
		return cly;
	}

	public String getClt() {
		return clt;
	}
	
}
