package com.dorvatix.enums;

/**
 * Bits of the session and page view journeyflags columns.
 */
public enum JourneyFlags {
    IS_PLAYABLE(1), INCOMPLETE_BASE64_ELEMENT(32), INCOMPLETE_SIZE(64), UNSUPPORTED_BROWSER(128),
    TAINTED_CANVAS(2048), TAINTED_CSS(4096);

    private int value;

    JourneyFlags(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
