package com.dorvatix.enums;

/**
 * State of a stored snapshot or patch file in the package control.
 */
public enum FileStatus {
    WAITING, IN_PROGRESS, FINISHED
}
