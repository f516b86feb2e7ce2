package com.dorvatix.enums;

/**
 * Why a line of a data file was not processed.
 */
public enum ProcessorErrors {
    NO_PV, EMPTY_POST_DATA, WRONG_DATA_VERSION, BLOCKED_IP, MALFORMED_JSON, WRONG_QUERY_FORMAT,
    PROCESSOR_ERROR, DUPLICATED, FORM_IGNORED, FORM_NOT_FOUND
}
