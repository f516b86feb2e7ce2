/*
 * Immutable holder for four integer values set in the constructor; no ranges or units are checked.
 */
package com.dorvatix.services.filtering.beans;

public class PerfBean {
	private int conn;
	private int down;
	private int rend;
	private int fire;
	
	public PerfBean(int conn, int down, int rend, int fire) {
		this.conn = conn;
		this.down = down;
		this.rend = rend;
		this.fire = fire;
	}
	
	public int getConn() {
		return conn;
	}
	public int getDown() {
		return down;
	}
	public int getRend() {
		return rend;
	}
	public int getFire() {
		return fire;
	}	
}
