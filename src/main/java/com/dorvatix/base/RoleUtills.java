package com.dorvatix.base;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps the page role sent in the pr parameter to its page-role id, the id that page views store
 * and that pageRole lead-scoring rules name as their value. Role names are matched without case
 * and surrounding blanks.
 */
public class RoleUtills {

    private static final Map<String, Integer> ROLES = new HashMap<String, Integer>();

    static {
        ROLES.put("home", 1);
        ROLES.put("category", 2);
        ROLES.put("product", 3);
        ROLES.put("search", 4);
        ROLES.put("basket", 5);
        ROLES.put("checkout", 6);
        ROLES.put("confirmation", 7);
        ROLES.put("login", 8);
        ROLES.put("registration", 9);
        ROLES.put("account", 10);
        ROLES.put("content", 11);
        ROLES.put("contact", 12);
        ROLES.put("error", 13);
    }

    private RoleUtills() {
    }

    /**
     * The id of the role, or 0 when the role is unknown (the page's default role applies then).
     */
    public static int getPageRoleId(String pageRole) {
        if (pageRole == null) {
            return 0;
        }
        Integer id = ROLES.get(pageRole.trim().toLowerCase(Locale.ROOT));
        return id == null ? 0 : id;
    }
}
