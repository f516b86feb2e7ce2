/*
 * Accumulates pending package counts: StatsService's pending-count method adds each account's
 * WAITING and IN_PROGRESS totals through the add methods, while the setters overwrite instead.
 */
package com.dorvatix.services.stats;

public class HTMLPendingNumbers {
	private int waiting;
	private int inprogress;
	
	public void addWaiting(int numWaiting) {
		this.waiting += numWaiting;
	}
	
	public void addInProgress(int inprogress) {
		this.inprogress += inprogress;
	}

	public int getWaiting() {
		return waiting;
	}

	public void setWaiting(int waiting) {
		this.waiting = waiting;
	}

	public int getInprogress() {
		return inprogress;
	}

	public void setInprogress(int inprogress) {
		this.inprogress = inprogress;
	}
}
