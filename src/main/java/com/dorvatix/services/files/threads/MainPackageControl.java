package com.dorvatix.services.files.threads;

import com.dorvatix.services.processor.ShutdownThread;
import com.dorvatix.utils.Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * The snapshot package program, run beside the processor on the same machine. Its threads read the
 * accounts from the local copy the processor's account thread writes.
 * Thread ids are offsets from NUM_THREADS: main builder +5, distributor +6, cleaner +7. The
 * builders use 20000 and up.
 */
public class MainPackageControl {

    private static Map<Integer, Thread> childThreads = new HashMap<Integer, Thread>();
    private static final int NUM_THREADS = Settings.getNumThreads();

    private MainPackageControl() {
    }

    /**
     * Main method.
     * 1st: Start the package control distributor, which starts the builder threads
     * 2nd: Start the cleaner, which removes the finished files
     */
    public static void main(String[] args) {
        PackageControlDistributorThread distributor = new PackageControlDistributorThread(NUM_THREADS + 6,
                new PackageControlBuilderThread(NUM_THREADS + 5, null));
        distributor.start();
        childThreads.put(NUM_THREADS + 6, distributor);

        PackageControlCleanerThread cleaner = new PackageControlCleanerThread(NUM_THREADS + 7);
        cleaner.start();
        childThreads.put(NUM_THREADS + 7, cleaner);

        Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownThread(childThreads)));
    }
}
