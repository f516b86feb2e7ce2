package com.dorvatix.enums;

/**
 * Post-processing state of a session, stored in da_session_filedata.postprocessflag.
 */
public enum PostProcessFlag {
    NOT_STARTED(0), IN_PROGRESS(1), FINISHED(2);

    private int value;

    PostProcessFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
