/*
 * Common base for integration handlers; it forwards the thread id to BeanWithAutowire and requires
 * a process method taking the session, page view, payload and connection.
 */
package com.dorvatix.services.integrations;

import com.dorvatix.base.BeanWithAutowire;
import com.dorvatix.beans.DBInfo;

public abstract class IntegrationBase extends BeanWithAutowire {
	
	public IntegrationBase(Integer threadId) {
		super(threadId);
	}

	public abstract void process(long sessionId
			, long intPageViewId, String data, DBInfo c) throws IntegrationException;
	
}
