/*
 * Each test first calls TestSupport.setUp, which resets the schema and folders, and then takes the
 * account of website 276 with a DBInfo holding its own connection. tearDown closes that connection
 * and deletes any license file a test wrote. A fresh AccountService with thread id 1 is the object
 * under test. loadEditedLocalCopy changes one key of the stored accounts copy and reloads it, so a
 * test can vary account or website settings without the stub service. Assertions check both the
 * service's answers and the RPC calls the stub recorded.
 */
package com.dorvatix.services.accounts;

import static com.dorvatix.TestSupport.RPC_CALLS;
import static com.dorvatix.TestSupport.WEBSITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvatix.TestSupport;
import com.dorvatix.base.WebsiteFlags;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.beans.DataFile;
import com.dorvatix.beans.ProcessorData;
import com.dorvatix.dao.accounts.AccountsWSDAO;
import com.dorvatix.dao.accounts.entities.RetentionEntity;
import com.dorvatix.services.config.ConfigService;
import com.dorvatix.services.filtering.FilterService;
import com.dorvatix.utils.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * AccountService as the program uses it: the accounts from the account service and from its
 * local copy, the domain rules, the page-view allowance reached by processed page views, page views
 * counted by several threads, connections closed after use and the license read with no valid
 * license file.
 */
public class AccountServiceTest {

    /**
     * An ordinary desktop browser user agent for the page hits sent in
     * accountReachingItsAllowanceGoesOutOfCredit.
     */
    private static final String CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    private AccountService service;
    private DBInfo c;

    @Before
    public void setUp() throws Exception {
        // The connection opened here belongs to the test and is closed in tearDown.
        c = TestSupport.dbInfo(TestSupport.setUp());
        // Uses thread id 1, which differs from ids 2 to 5 given to the per-thread services in
        // pageViewsCountedByThreadsAtOnceAreAllCounted.
        service = new AccountService(1);
    }

    @After
    public void tearDown() throws Exception {
        c.getConnection().close();
        // Removes any license written by noLicenseFromAMissingOrUndecryptableFile, so the next
        // test again starts without a license file.
        Files.deleteIfExists(new File(Settings.getLicenseLocation(), "di.license").toPath());
    }

    /**
     * Rewrites the local copy of the credited accounts and loads it, as the threads that must not
     * call the account service do.
     */
    private void loadEditedLocalCopy(String key, Object value, boolean ofWebsite) throws Exception {
        File copy = new File(Settings.getTempPath(), "accounts-credited.json");
        // The copy must already exist from set-up's account load, because Files.readString throws
        // when the file is missing.
        JSONObject accounts = new JSONObject(Files.readString(copy.toPath()));
        // ofWebsite picks websites/276 or accounts/18, which are website 276 and its account in
        // the stub data; put replaces any existing value of the key.
        accounts.getJSONObject(ofWebsite ? "websites" : "accounts").getJSONObject(ofWebsite ? "276" : "18").put(key, value);
        Files.writeString(copy.toPath(), accounts.toString());
        service.updateAccountsFromLocalCopy();
    }

    @Test
    public void accountsFromTheServiceThenFromTheLocalCopy() throws Exception {
        // Both lists, credited and full, were requested during set-up; the failure message prints
        // every recorded call.
        assertTrue(RPC_CALLS.toString(), RPC_CALLS.containsAll(List.of("GetAccounts/?onlyCredited=true", "GetAccounts/?onlyCredited=false")));
        AccountInfo account = service.getAccount(WEBSITE);
        assertEquals("da-10011", account.getAccountNumber());
        assertEquals("127.0.0.1", account.getFileServer());
        assertEquals("da-10011", service.getAccountFromFullList(WEBSITE).getAccountNumber());
        assertTrue(service.hasWebsiteFlag(WEBSITE, WebsiteFlags.flags.HYBRID_APP));
        assertFalse(service.hasWebsiteFlag(WEBSITE, WebsiteFlags.flags.FLAG_DATA_RECEIVED));
        assertTrue(service.getHostsDBs(Settings.getDbUrl()).contains("da-10011"));
        RetentionEntity retention = service.getRetentionElements().get(0);
        assertEquals(30, retention.getAdditional().getRetention().getPlaybackRetention());
        assertEquals(List.of(WEBSITE), retention.getWebsites());

        // Setting a flag both sends SetWebsiteFlag and updates the flags held in memory, as the
        // next two assertions check.
        service.setWebsiteFlag(WEBSITE, WebsiteFlags.flags.FLAG_DATA_RECEIVED);
        assertTrue(RPC_CALLS.contains("SetWebsiteFlag/?id=276&flag=FLAG_DATA_RECEIVED"));
        assertTrue(service.hasWebsiteFlag(WEBSITE, WebsiteFlags.flags.FLAG_DATA_RECEIVED));

        // getWebsiteRegexPaths returns this row as the pattern and the replacement joined by a
        // line break, as asserted below.
        TestSupport.execute("INSERT INTO #db#.da_regex_path (websiteid, pattern, replacement) VALUES (276, '^/p[0-9]+$', '/p')");
        // Cleared so that only calls made by the two reloads would be recorded.
        RPC_CALLS.clear();
        loadEditedLocalCopy("pageSpecialParams", "utm_id,gclid", true);
        loadEditedLocalCopy("hasRegexPaths", true, true);
        assertEquals("the local copy needs no call", List.of(), RPC_CALLS);
        assertArrayEquals(new String[]{"utm_id", "gclid"}, service.getWebsiteSpecialParams(WEBSITE));
        assertEquals(List.of("^/p[0-9]+$\n/p"), service.getWebsiteRegexPaths(WEBSITE));
        assertEquals("da-10011", service.getAccount(WEBSITE).getAccountNumber());
    }

    @Test
    public void validateDomainMatchesExactWwwAndLeadingWildcardDomains() throws Exception {
        loadEditedLocalCopy("domains", new JSONArray(List.of("*.invalid.com", "www.shop.example", "plain.example")), true);
        // These are accepted: one label under the wildcard, the bare and www forms of both listed
        // hosts, and a host differing only in case. Each returns the website id.
        for (String host : new String[]{"a.invalid.com", "shop.example", "www.shop.example", "plain.example", "www.plain.example", "Plain.Example"}) {
            assertEquals(host, Integer.valueOf(WEBSITE), service.validateDomain("da-10011", host, WEBSITE));
        }
        // These give null: the wildcard's base with no label, two labels under it, a listed domain
        // followed by another suffix, and an unlisted host.
        for (String host : new String[]{"invalid.com", "a.b.invalid.com", "invalid.com.evil.example", "other.example"}) {
            assertNull(host, service.validateDomain("da-10011", host, WEBSITE));
        }
        assertEquals("0 accepts any website", Integer.valueOf(WEBSITE), service.validateDomain("da-10011", "plain.example", 0));
        assertNull("another website's domain", service.validateDomain("da-10011", "plain.example", 277));
        assertNull("unknown account", service.validateDomain("da-99999", "plain.example", WEBSITE));
    }

    @Test
    public void accountReachingItsAllowanceGoesOutOfCredit() throws Exception {
        // Sets an allowance of 2 page views on account 18; buildPageViewLimitMaps runs after the
        // reload so its limits use the new value.
        loadEditedLocalCopy("pageViewsAllowance", 2, false);
        service.buildPageViewLimitMaps();
        AccountInfo account = service.getAccount(WEBSITE);
        String name = "P20261217-1200__276__test-host-1";
        DataFile file = new DataFile(TestSupport.dataFile(name, ""), 1, false, name);
        FilterService filterService = new FilterService(1);
        int now = (int) (System.currentTimeMillis() / 1000);
        for (int pc = 1; pc <= 3; pc++) {
            // Three page views of session S1 with pvids 170000000001x, 170000000002x and
            // 170000000003x, page counts 1 to 3, distinct pages, and timestamps 3, 6 and 9 seconds
            // after now.
            String line = TestSupport.hit(now + pc * 3, "203.0.113.5", CHROME, "type=page&lid=L1&sid=S1&pvid=17000000000" + pc
                    + "x&pc=" + pc + "&tc=1&pu=https%3A%2F%2Fshop.invalid.com%2Fp" + pc, null);
            // trim drops the line end that hit appends, leaving only the header line.
            ProcessorData data = new ProcessorData(line.trim());
            filterService.processData(data, account, WEBSITE, file, c);
            assertNull(data.getError());
            assertTrue("page view " + pc + " processed", data.isProcessed());
            // Traces the allowance of 2: no SetOutOfCreditAccount call after page 1, a call after
            // page 2 once the count reaches the allowance, and the call still recorded after page
            // 3.
            assertEquals("marked at the second page view", pc >= 2, RPC_CALLS.contains("SetOutOfCreditAccount/?id=18"));
        }
        assertNull("no longer credited", service.getAccount(WEBSITE));
        assertEquals("a page view after the mark is still stored", List.of("3"), TestSupport.query("select count(*) from #db#.da_page_view"));
    }

    @Test
    public void pageViewsCountedByThreadsAtOnceAreAllCounted() throws Exception {
        // addPageview returns the running count, which is the baseline for the final sum.
        long first = service.addPageview(WEBSITE, c);
        List<Thread> threads = new ArrayList<>();
        List<Exception> errors = Collections.synchronizedList(new ArrayList<>());
        for (int t = 2; t <= 5; t++) {
            // Each thread has its own service and its own DBInfo with a new connection, so the 25
            // increments of each thread run over separate connections at the same time.
            AccountService own = new AccountService(t);
            DBInfo db = TestSupport.dbInfo(service.getAccount(WEBSITE));
            threads.add(new Thread(() -> {
                try {
                    for (int i = 0; i < 25; i++) {
                        own.addPageview(WEBSITE, db);
                    }
                    db.getConnection().close();
                } catch (Exception e) {
                    errors.add(e);
                }
            }));
        }
        threads.forEach(Thread::start);
        for (Thread t : threads) {
            t.join();
        }
        assertEquals(List.of(), errors);
        // 4 threads times 25 calls add 100, and this call adds 1 more, so first + 101 holds only
        // if no increment was lost.
        assertEquals(first + 101, service.addPageview(WEBSITE, c));
    }

    @Test
    public void connectionsAreClosedAfterUse() throws Exception {
        // An empty start date makes the page-view counts fail, so the check also covers
        // connections on that failing path.
        loadEditedLocalCopy("startDate", "", false);
        int before = ConfigService.getNumberOfConnections();
        for (int i = 0; i < 10; i++) {
            service.buildPageViewLimitMaps();
            ConfigService.haveEnoughConnections();
        }
        int after = ConfigService.getNumberOfConnections();
        // A leak in every round of the 10 would leave at least 10 extra connections open, far
        // above the bound of 4.
        assertTrue("open after counts that failed on the start date and connection checks: " + (after - before), after - before < 5);
    }

    @Test
    public void noLicenseFromAMissingOrUndecryptableFile() throws Exception {
        AccountsWSDAO dao = new AccountsWSDAO();
        assertNull("missing file", dao.getLicense(true));

        File license = new File(Settings.getLicenseLocation(), "di.license");
        license.getParentFile().mkdirs();
        // A fixed seed gives the same 256 random bytes on every run; they are valid base64 once
        // encoded but are not a block the key can open, and the second line is not base64.
        byte[] block = new byte[256];
        new Random(11).nextBytes(block);
        Files.writeString(license.toPath(), Base64.encodeBase64String(block) + "\nnot base64 at all\n");
        assertNull("blocks the public key does not open", dao.getLicense(true));

        service.updateAccounts();
        assertEquals("accounts still load without a license", "da-10011", service.getAccount(WEBSITE).getAccountNumber());
    }
}
