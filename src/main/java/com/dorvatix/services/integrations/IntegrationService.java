/*
 * Dispatcher that obtains an integration handler by its type name through ReflectionService, using
 * this service's thread id, and runs it on the payload. Reflection failures and
 * IntegrationException are all rethrown as FilteringException with the type name in the message.
 */
package com.dorvatix.services.integrations;

import com.dorvatix.base.ReflectionService;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.services.filtering.FilteringException;

import java.lang.reflect.InvocationTargetException;

public class IntegrationService {

    ReflectionService reflectionService;
    private int threadId;

    public IntegrationService(Integer threadId) {
        this.threadId = threadId;
        this.reflectionService = new ReflectionService();
    }

    /**
     * This constructor never sets threadId, so handlers are looked up with the int default 0.
     */
    public IntegrationService(ReflectionService reflectionService){
        this.reflectionService = reflectionService;
    }

	public void process (String intType, long sessionId, long pageViewId, String data, DBInfo c) throws FilteringException
	{    	
        try {
            IntegrationBase integration = reflectionService.getIntegrationBase (intType, threadId);
            integration.process(sessionId, pageViewId, data, c);
        }catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IntegrationException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
        	throw new FilteringException("Error during integration "+ intType, e);
        }
	}
}
