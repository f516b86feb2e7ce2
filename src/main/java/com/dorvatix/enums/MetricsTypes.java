/*
 * Maps each metric constant to its camel-case column name, which getName returns.
 */
package com.dorvatix.enums;

/**
 * Page view metrics; each name is a column of da_metrics_pageview.
 */
public enum MetricsTypes {
    MOUSE_DISTANCE("mouseDistance"), SCROLL_DISTANCE("scrollDistance"), CLICK_NUMBER("clickNumber"),
    AVG_MOUSE_SPEED("avgMouseSpeed"), AVG_SCROLL_SPEED("avgScrollSpeed"), FIRST_CLICK_TIME("firstClickTime"),
    FIRST_MOVE_TIME("firstMoveTime"), FIRST_SCROLL_TIME("firstScrollTime"), SPEED_CHANGE("speedChange"),
    DIRECTION_CHANGES("directionChanges");

    private String name;

    MetricsTypes(String name) {
        this.name = name;
    }

    /**
     * Unlike Enum.name(), returns the column name; for example MOUSE_DISTANCE gives
     * "mouseDistance".
     */
    public String getName() {
        return name;
    }
}
