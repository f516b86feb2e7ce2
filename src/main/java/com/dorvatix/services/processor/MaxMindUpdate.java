package com.dorvatix.services.processor;

import com.dorvatix.services.files.FileTransferService;

/**
 * Keeps the local MaxMind GeoIP2 databases up to date: checks for new files at start and then
 * once a day, until interrupted.
 */
public class MaxMindUpdate extends Thread {

    private static final long CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000;

    private FileTransferService fileTransferService;

    public MaxMindUpdate(int threadId) {
        super("MaxMindUpdate");
        fileTransferService = new FileTransferService(threadId, false);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            // checkMaxMindFiles logs its own failures, so a failed check waits for the next day.
            fileTransferService.checkMaxMindFiles();
            try {
                sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
