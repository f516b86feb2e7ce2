/*
 * Loads account data and page-view limit maps once when built, then its run loop refreshes the
 * accounts every 60 seconds until the thread is interrupted; callers reach the shared service
 * through the getter.
 */
package com.dorvatix.services.processor;

import com.dorvatix.logging.DILogger;
import com.dorvatix.services.accounts.AccountService;

public class AccountThread implements Runnable {
	AccountService accountService;
	private static final DILogger LOG = new DILogger(AccountThread.class.getName());
	
	/**
	 * Init errors are only logged, so the thread still starts and the next refresh retries the
	 * load.
	 */
	public AccountThread(Integer threadId) {
		accountService = new AccountService(threadId);
		try {
			accountService.updateAccounts();
			accountService.buildPageViewLimitMaps();
		} catch (Exception e) {
			LOG.error("Exception on account thread init", e);
		}
	}
	
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// Sleeps before refreshing, since the constructor already did the first load.
				Thread.sleep(60000);
				accountService.updateAccounts();
			} catch (InterruptedException e) {
				// Keeps the interrupt so the loop ends on shutdown.
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				LOG.severe("Exception on account thread run", e);
			}
		}	
	}
	
	public AccountService getAccountService() {
		return accountService;
	}
}
