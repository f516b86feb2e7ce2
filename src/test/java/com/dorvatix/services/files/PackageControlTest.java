package com.dorvatix.services.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvatix.TestSupport;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.db.DBFactory;
import com.dorvatix.services.accounts.AccountService;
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
 * cleaner once finished. The test runs the distributor's and the builder's cycles itself.
 */
public class PackageControlTest {

    private static final int WEBSITE = TestSupport.WEBSITE;
    private static final long SESSION = 9001;
    private static final long PV1 = 1700000000701L;
    private static final long PV2 = 1700000000702L;
    private static final String STATES = "select group_concat(concat(file, ' ', status) order by id separator ', ') from #db#.da_package_creation_control";

    private DBInfo c;
    private FileTransferService fileTransferService;
    private final File pending = new File(Settings.getJourneysFilesPath(), "pending/" + WEBSITE + "/" + SESSION);
    private final File packageFile = new File(Settings.getJourneysFilesPath(), WEBSITE + "/" + SESSION + ".json");

    /**
     * A builder whose work cycles the test runs: a cycle takes what the distributor queued, as
     * ControlledThread.run does, and builds it.
     */
    private static class Builder extends PackageControlBuilderThread {

        Builder(AccountService accountService) {
            super(20000, accountService);
        }

        void cycle() {
            inProgress.addAll(toProcess);
            toProcess.clear();
            executeThread();
            cleanUp();
        }
    }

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
     * The distributor as MainProcessor makes it (ids NUM_THREADS + 6 and + 5), its start-up clean-up
     * included, with the builders it started stopped and replaced by the given one.
     */
    private static PackageControlDistributorThread distributor(Builder builder) throws Exception {
        return new PackageControlDistributorThread(Settings.getNumThreads() + 6, new PackageControlBuilderThread(Settings.getNumThreads() + 5, null)) {
            {
                for (PackageControlBuilderThread started : helpers) {
                    started.sendStop();
                    started.interrupt();
                    started.join();
                }
                helpers.clear();
                helpers.add(builder);
            }
        };
    }

    private static Builder builder() throws Exception {
        AccountService accountService = new AccountService(0, false);
        accountService.updateAccountsFromLocalCopy();
        return new Builder(accountService);
    }

    private static String states() throws Exception {
        return TestSupport.query(STATES).get(0);
    }

    private static void assertPendingNumbers(String message, int waiting, int inProgress) throws Exception {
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
        String[] stored = pending.list();
        Arrays.sort(stored);
        String patch = stored[1].substring(0, stored[1].indexOf('.'));
        assertTrue("snapshots under their page view ids, the patch as .patches: " + Arrays.toString(stored),
                stored.length == 3 && stored[0].equals("" + PV1) && stored[1].matches(PV1 + "_\\d+\\.patches") && stored[2].equals("" + PV2));
        assertEquals("stored", PV1 + " WAITING, " + patch + " WAITING, " + PV2 + " WAITING", states());
        assertPendingNumbers("stored", 3, 0);

        Builder builder = builder();
        PackageControlDistributorThread distributor = distributor(builder);
        assertTrue("an idle builder calls for work", distributor.getChildCondition());
        distributor.execute();
        assertEquals("claimed", PV1 + " IN_PROGRESS, " + patch + " IN_PROGRESS, " + PV2 + " IN_PROGRESS", states());
        assertEquals("the session's package is queued once", 1, builder.getPendingFiles());
        assertFalse("busy builder", distributor.getChildCondition());
        assertPendingNumbers("claimed", 0, 3);
        distributor.execute();
        assertEquals("nothing claimed twice", 1, builder.getPendingFiles());
        assertFalse("no package yet", packageFile.exists());

        builder.cycle();
        assertEquals("built", PV1 + " FINISHED, " + patch + " FINISHED, " + PV2 + " FINISHED", states());
        assertEquals(0, builder.getPendingFiles());
        JourneyData journey = readPackage();
        assertEquals(SESSION + "/" + WEBSITE, journey.getSessionId() + "/" + journey.getWebsiteId());
        assertEquals("page views", 2, journey.getPageViews().size());
        JourneyData.PageView first = journey.getPageViews().get(0);
        assertEquals(PV1 + " <html>cart</html> " + patch + " <p>patch one</p>",
                first.getPageViewId() + " " + first.getSnapshot() + " " + first.getPatches().get(0).getName() + " " + first.getPatches().get(0).getData());
        assertEquals("<html>pay</html>", journey.getPageViews().get(1).getSnapshot());
        assertEquals("pending files kept until cleaned", 3, pending.list().length);
        assertPendingNumbers("built", 0, 0);

        PackageControlCleanerThread cleaner = new PackageControlCleanerThread(Settings.getNumThreads() + 7);
        cleaner.start();
        for (int i = 0; i < 100 && states() != null; i++) {
            Thread.sleep(100);
        }
        cleaner.interrupt();
        cleaner.join();
        assertEquals("rows removed", null, states());
        assertFalse("pending files and their folder removed", pending.exists());
        assertEquals("the package stays", 2, readPackage().getPageViews().size());
    }

    @Test
    public void restartAndRewrittenFilesWaitAgain() throws Exception {
        fileTransferService.writeSnapshot(WEBSITE, SESSION, PV1, "<html>one</html>", c);
        distributor(builder()).execute();
        assertEquals("claimed by a run that then stops", PV1 + " IN_PROGRESS", states());

        Builder builder = builder();
        PackageControlDistributorThread distributor = distributor(builder);
        assertEquals("the next start gives it back", PV1 + " WAITING", states());
        distributor.execute();
        fileTransferService.writeSnapshot(WEBSITE, SESSION, PV1, "<html>two</html>", c);
        assertEquals("stored again while claimed", PV1 + " WAITING", states());
        builder.cycle();
        assertEquals("not finished: the new content waits", PV1 + " WAITING", states());
        assertEquals("<html>two</html>", readPackage().getPageViews().get(0).getSnapshot());

        fileTransferService.saveSnapshotPatch(WEBSITE, SESSION, PV2, "<p>later</p>", c);
        distributor.execute();
        builder.cycle();
        assertTrue("all finished: " + states(), states().matches(PV1 + " FINISHED, " + PV2 + "_\\d+ FINISHED"));
        JourneyData journey = readPackage();
        assertEquals("page view added to the package, snapshot still null", PV2 + " null 1",
                journey.getPageViews().get(1).getPageViewId() + " " + journey.getPageViews().get(1).getSnapshot() + " " + journey.getPageViews().get(1).getPatches().size());
    }
}
