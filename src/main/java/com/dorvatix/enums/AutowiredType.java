package com.dorvatix.enums;

/**
 * Kind of an autowired dependency: a service, or a DAO of one of the DAO packages.
 */
public enum AutowiredType {
    FILTERING, SERVICE, FILES, RULES, INTEGRATION, STATS
}
