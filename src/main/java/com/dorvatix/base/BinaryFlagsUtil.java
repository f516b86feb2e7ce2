package com.dorvatix.base;

/**
 * Sets and clears bits of a flags value.
 */
public class BinaryFlagsUtil {

    private BinaryFlagsUtil() {
    }

    public static int addFlagValue(int flags, int flag) {
        return flags | flag;
    }

    public static int substractFlagValue(int flags, int flag) {
        return flags & ~flag;
    }
}
