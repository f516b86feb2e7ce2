/*
 * Tests the package-control pipeline against the database and the journeys files folder. Snapshots
 * and patches written by FileTransferService land under pending/{website}/{session}, each with a
 * da_package_creation_control row in state WAITING. The distributor moves those rows to
 * IN_PROGRESS, a builder writes {website}/{session}.json and marks them FINISHED, and the cleaner
 * deletes the rows and the pending files. The threads run on their own, so the tests poll the row
 * states with awaitStates. The second test checks that a restart gives back claimed rows and that
 * a file stored again while claimed returns to WAITING.
 */
package com.dorvatix.services.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvatix.TestSupport;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.db.DBFactory;
import com.dorvatix.services.files.beans.JourneyData;
import com.dorvatix.services.files.threads.PackageControlBuilderThread;
import com.dorvatix.services.files.threads.PackageControlCleanerThread;
import com.dorvatix.services.files.threads.PackageControlDistributorThread;
import com.dorvatix.services.stats.HTMLPendingNumbers;
import com.dorvatix.services.stats.StatsService;
import com.dorvatix.utils.Settings;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Snapshot packages: the snapshots and patches FileTransferService stores are claimed by the
 * package-control distributor, built into the session package by a builder and removed by the
 * cleaner once finished. The threads are made and started as MainPackageControl makes them.
 */
public class PackageControlTest {

    private static final int WEBSITE = TestSupport.WEBSITE;
    private static final long SESSION = 9001;
    /**
     * Two page view ids that share every digit but the last, so their file names sort PV1, then
     * PV1's patch, then PV2.
     */
    private static final long PV1 = 1700000000701L;
    private static final long PV2 = 1700000000702L;
    /**
     * Joins "file status" for every row in id order (insertion order). With no rows, group_concat
     * yields null, which awaitStates uses to mean "all rows removed".
     */
    private static final String STATES = "select group_concat(concat(file, ' ', status) order by id separator ', ') from #db#.da_package_creation_control";

    private DBInfo c;
    private FileTransferService fileTransferService;
    /**
     * Pending folder of the one session all tests use; every stored snapshot and patch lands here.
     */
    private File pending = new File(Settings.getJourneysFilesPath(), "pending/" + WEBSITE + "/" + SESSION);
    private File packageFile = new File(Settings.getJourneysFilesPath(), WEBSITE + "/" + SESSION + ".json");

    @Before
    public void setUp() throws Exception {
        AccountInfo account = TestSupport.setUp();
        c = TestSupport.dbInfo(account);
        fileTransferService = new FileTransferService(0);
    }

    @After
    public void tearDown() {
        DBFactory.close(c.getConnection());
    }

    /**
     * The distributor as MainPackageControl makes it: its start-up clean-up runs and it starts the
     * builders.
     */
    private static PackageControlDistributorThread distributor() {
        // The builder is handed to the distributor, which starts it. Each thread gets a different
        // number above Settings.getNumThreads(): +5 builder, +6 distributor, +7 cleaner.
        return new PackageControlDistributorThread(Settings.getNumThreads() + 6, new PackageControlBuilderThread(Settings.getNumThreads() + 5, null));
    }

    private static void stop(Thread thread) throws Exception {
        // Interrupt, then wait for the thread to end, so later assertions see what it did and not
        // a run still in progress.
        thread.interrupt();
        thread.join();
    }

    private static String states() throws Exception {
        return TestSupport.first(STATES);
    }

    /**
     * Waits up to 30 s for the file states (null: no rows left).
     */
    private static void awaitStates(String message, String expected) throws Exception {
        // String.valueOf on both sides lets a null expectation match a null result as "null". The
        // loop is 300 rounds of 100 ms.
        for (int i = 0; i < 300 && !String.valueOf(expected).equals(String.valueOf(states())); i++) {
            Thread.sleep(100);
        }
        // On timeout this reports the last state seen against the expected one.
        assertEquals(message, expected, states());
    }

    private static void assertPendingNumbers(String message, int waiting, int inProgress) throws Exception {
        // Counts from the stats service, formatted as "waiting, in progress" so one assertion
        // compares both.
        HTMLPendingNumbers numbers = new StatsService(0).getPendingHTMLNumbers();
        assertEquals(message + ": waiting, in progress", waiting + ", " + inProgress, numbers.getWaiting() + ", " + numbers.getInprogress());
    }

    private JourneyData readPackage() throws Exception {
        return new ObjectMapper().readValue(packageFile, JourneyData.class);
    }

    @Test
    public void storedFilesAreClaimedBuiltAndRemoved() throws Exception {
        fileTransferService.writeSnapshot(WEBSITE, SESSION, PV1, "<html>cart</html>", c);
        fileTransferService.saveSnapshotPatch(WEBSITE, SESSION, PV1, "<p>patch one</p>", c);
        fileTransferService.writeSnapshot(WEBSITE, SESSION, PV2, "<html>pay</html>", c);
        // Snapshots are named by page view id; the patch is PV1, an underscore, a number and
        // ".patches". After sorting it sits between the two snapshots because PV1 is a prefix of
        // its name.
        String[] stored = pending.list();
        Arrays.sort(stored);
        // The patch's row stores the name without ".patches", which is also the patch name in the
        // built package.
        String patch = stored[1].substring(0, stored[1].indexOf('.'));
        assertTrue("snapshots under their page view ids, the patch as .patches: " + Arrays.toString(stored),
                stored.length == 3 && stored[0].equals("" + PV1) && stored[1].matches(PV1 + "_\\d+\\.patches") && stored[2].equals("" + PV2));
        assertEquals("stored", PV1 + " WAITING, " + patch + " WAITING, " + PV2 + " WAITING", states());
        assertPendingNumbers("stored", 3, 0);

        PackageControlDistributorThread distributor = distributor();
        distributor.start();
        awaitStates("claimed", PV1 + " IN_PROGRESS, " + patch + " IN_PROGRESS, " + PV2 + " IN_PROGRESS");
        // Claimed rows leave the waiting count and join the in-progress count.
        assertPendingNumbers("claimed", 0, 3);
        awaitStates("built", PV1 + " FINISHED, " + patch + " FINISHED, " + PV2 + " FINISHED");
        JourneyData journey = readPackage();
        assertEquals(SESSION + "/" + WEBSITE, journey.getSessionId() + "/" + journey.getWebsiteId());
        assertEquals("page views", 2, journey.getPageViews().size());
        JourneyData.PageView first = journey.getPageViews().get(0);
        // The patch belongs to PV1's page view and keeps its stored file name and content.
        assertEquals(PV1 + " <html>cart</html> " + patch + " <p>patch one</p>",
                first.getPageViewId() + " " + first.getSnapshot() + " " + first.getPatches().get(0).getName() + " " + first.getPatches().get(0).getData());
        assertEquals("<html>pay</html>", journey.getPageViews().get(1).getSnapshot());
        // Building does not delete the pending files; only the cleaner does.
        assertEquals("pending files kept until cleaned", 3, pending.list().length);

        PackageControlCleanerThread cleaner = new PackageControlCleanerThread(Settings.getNumThreads() + 7);
        cleaner.start();
        awaitStates("rows removed", null);
        stop(cleaner);
        stop(distributor);
        // The cleaner removes the session's folder as well as its files.
        assertFalse("pending files and their folder removed", pending.exists());
        // The built package is not touched by the cleaner.
        assertEquals("the package stays", 2, readPackage().getPageViews().size());
    }

    @Test
    public void restartAndRewrittenFilesWaitAgain() throws Exception {
        fileTransferService.writeSnapshot(WEBSITE, SESSION, PV1, "<html>one</html>", c);
        PackageControlDistributorThread stopped = distributor();
        stopped.start();
        // The first run's claim is left IN_PROGRESS when it is interrupted.
        awaitStates("claimed by a run that then stops", PV1 + " IN_PROGRESS");
        stop(stopped);

        PackageControlDistributorThread distributor = distributor();
        // Only constructing the next distributor resets the claim; it has not been started yet.
        assertEquals("the next start gives it back", PV1 + " WAITING", states());
        // The builders take work 10 s after they start, as does the distributor's next round after
        // this claim: claimed half-way, the file is stored again and built before that round.
        Thread.sleep(5000);
        distributor.start();
        awaitStates("claimed again", PV1 + " IN_PROGRESS");
        // Stored again while IN_PROGRESS, the row goes back to WAITING.
        fileTransferService.writeSnapshot(WEBSITE, SESSION, PV1, "<html>two</html>", c);
        assertEquals("stored again while claimed", PV1 + " WAITING", states());
        // Waits up to 30 s for the builder to write the package for the claim it already holds.
        for (int i = 0; i < 300 && !packageFile.exists(); i++) {
            Thread.sleep(100);
        }
        stop(distributor);
        // The build ran on a claim the rewrite cancelled, so the row is not marked FINISHED and
        // stays WAITING for the next round.
        assertEquals("not finished: the new content waits", PV1 + " WAITING", states());
        // The package still holds the second content, since the build read the file as rewritten.
        assertEquals("<html>two</html>", readPackage().getPageViews().get(0).getSnapshot());
    }
}
