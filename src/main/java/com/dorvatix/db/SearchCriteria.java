/*
 * Collects filter criteria in the order they are added, each one a property, a value and a filter
 * type.
 */
package com.dorvatix.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Criteria on entity properties, combined with AND by the generic DAO's filterBy.
 */
public class SearchCriteria {

    /**
     * getCriteria returns this list itself, so changes made through the returned list change these
     * criteria.
     */
    private List<FilterCriterion> criteria = new ArrayList<FilterCriterion>();

    public void addFilter(String property, Object value, FilterCriterion.FilterType type) {
        criteria.add(new FilterCriterion(property, value, type));
    }

    public List<FilterCriterion> getCriteria() {
        return criteria;
    }

    public static class FilterCriterion {

        public enum FilterType {
            /**
             * EQUALS is the only filter type defined here.
             */
            EQUALS
        }

        private String property;
        private Object value;
        private FilterType type;

        public FilterCriterion(String property, Object value, FilterType type) {
            this.property = property;
            this.value = value;
            this.type = type;
        }

        public String getProperty() {
            return property;
        }

        public Object getValue() {
            return value;
        }
    }
}
