package com.dorvatix.base;

import com.dorvatix.services.filtering.BaseFilter;
import com.dorvatix.services.integrations.IntegrationBase;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds filters and integrations by name through their (Integer threadId) constructors.
 */
public class ReflectionService {

    private static final String FILTERS_PACKAGE = "com.dorvatix.services.filtering";
    private static final String INTEGRATIONS_PACKAGE = "com.dorvatix.services.integrations";

    /**
     * Integration class names by lower-case type name, so "Monetate" and "monetate" both name the
     * Monetate integration.
     */
    private static final Map<String, String> INTEGRATIONS = new HashMap<String, String>();

    static {
        for (String name : new String[] {"AdobeTarget", "GenericIntegration", "GlobalMaxer", "Maxymiser", "Monetate"}) {
            INTEGRATIONS.put(name.toLowerCase(Locale.ROOT), name);
        }
    }

    /**
     * Builds the filter class filterName (a simple class name such as "PageFilter"). Each filter
     * sets its own type in its constructor.
     *
     * @throws ClassCastException when the class is not a filter
     */
    public BaseFilter<?> getFilter(String filterName, int threadId) throws ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return Class.forName(FILTERS_PACKAGE + "." + filterName)
                .asSubclass(BaseFilter.class)
                .getConstructor(Integer.class)
                .newInstance(threadId);
    }

    /**
     * Builds the integration named by intType, the simple class name in any letter case (for
     * example "Monetate" or "adobetarget").
     *
     * @throws ClassNotFoundException when intType names none of the integrations
     */
    public IntegrationBase getIntegrationBase(String intType, int threadId) throws ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        String className = INTEGRATIONS.get(intType.toLowerCase(Locale.ROOT));
        if (className == null) {
            throw new ClassNotFoundException("Unknown integration type: " + intType);
        }
        return (IntegrationBase) Class.forName(INTEGRATIONS_PACKAGE + "." + className)
                .getConstructor(Integer.class)
                .newInstance(threadId);
    }
}
