/*
 * Drives ScoringService on leads and sessions created either by processing collector hits through
 * TestSupport.processFiles or by saving ServiceTestUtils entities directly, with rules inserted
 * into da_leadscore_rule for website 276. Each test calls one of the scoring entry points,
 * triggerScoringEngine, pageViewScore or visitorReturned, and then reads lead scores,
 * da_leadscore_mark rows and da_goal rows back with SQL. The mark table records which rule fired
 * for which lead, and the assertions use it to show that a rule does not fire twice for one lead.
 */
package com.dorvatix.services.scoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvatix.TestSupport;
import com.dorvatix.base.ServiceTestUtils;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.LeadDAO;
import com.dorvatix.dao.filtering.PageViewDAO;
import com.dorvatix.dao.filtering.SessionDAO;
import com.dorvatix.dao.filtering.entities.Lead;
import com.dorvatix.dao.filtering.entities.PageView;
import com.dorvatix.dao.filtering.entities.Session;
import com.dorvatix.dao.rules.entities.LeadScoreRule;
import com.dorvatix.exceptions.DaoException;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * ScoringService built by its own autowiring, on leads and sessions of processed data files and
 * on ServiceTestUtils' rule and entity fixtures: the updateScore / scoreReached / accomplishGoal /
 * goalType chain, once-per-lead marks, page-path regex rules and leads found through the session.
 */
public class ScoringServiceTest {

    /**
     * A desktop browser User-Agent, shared by every processed hit.
     */
    private static final String UA = "Mozilla/5.0 (X11; Linux x86_64; rv:115.0) Gecko/20100101 Firefox/115.0";

    private DBInfo c;
    private ScoringService service;

    @Before
    public void setUp() throws Exception {
        c = TestSupport.dbInfo(TestSupport.setUp());
        service = new ScoringService(1);
    }

    /** Stores a fixture rule for website 276 under the given id, factor and value, with the rule's action. */
    private static void saveRule(LeadScoreRule rule, int id, String factor, String value) throws Exception {
        // The fixture rule supplies only its action and action value; id, factor and value come
        // from the caller, and the website is always 276.
        TestSupport.execute("insert into #db#.da_leadscore_rule (id, websiteid, factor, value, action, actionValue) values (?, 276, ?, ?, ?, ?)",
                id, factor, value, rule.getAction(), rule.getActionValue());
    }

    /** Processes one page hit per entry of {lead, session, page URL and further parameters, pc}. */
    private void process(String[]... hits) throws Exception {
        // Hits start 300 s in the past and step by 10 s, so they stay in order and all fall before
        // the present.
        int now = (int) (System.currentTimeMillis() / 1000) - 300;
        StringBuilder file = new StringBuilder();
        for (String[] h : hits) {
            now += 10;
            // The pvid is the hit's second with 000 appended, and h[3] is the page count within
            // the session.
            file.append(TestSupport.hit(now, "203.0.113.7", UA, "type=page&pu=" + h[2] + "&lid=" + h[0] + "&sid=" + h[1]
                    + "&pvid=" + now + "000&pc=" + h[3] + "&tc=1&dv=3", null));
        }
        TestSupport.processFiles(file.toString());
    }

    private Session session(String browserSession) throws Exception {
        // Finds the stored row by the browser's session id, then loads the entity by its numeric
        // id.
        long id = Long.parseLong(TestSupport.first("select id from #db#.da_session where sessionid = ?", browserSession));
        return new SessionDAO(1).getById(id, c);
    }

    @Test
    public void pageCountRuleChainsToScoreGoalAndGoalTypeRules() throws Exception {
        // Two leads with one session of two page views each, so both reach the page count of 2.
        process(new String[]{"L1", "S1", "https://vendor-site.example/products", "1"},
                new String[]{"L1", "S1", "https://vendor-site.example/pricing", "2"},
                new String[]{"L2", "S2", "https://vendor-site.example/products", "1"},
                new String[]{"L2", "S2", "https://vendor-site.example/pricing", "2"});
        // Fixture rules: updateScore +4 at 2 page views; at score 4 accomplish goal type 4;
        // reaching goal type 4 gives another +4.
        saveRule(ServiceTestUtils.generateVisitorReturnedRules(1, ScoringService.FACTOR_PAGECOUNT).get(0), 10, ScoringService.FACTOR_PAGECOUNT, "2");
        // The second of two generated fixture rules, given the score value 4.
        saveRule(ServiceTestUtils.generateVisitorReturnedRules(2, ScoringService.FACTOR_SCOREREACHED).get(1), 11, ScoringService.FACTOR_SCOREREACHED, "4");
        // The value is a list of goal types; goal type 4 is in it.
        saveRule(ServiceTestUtils.generateVisitorReturnedRules(1, ScoringService.FACTOR_GOAL_TYPE).get(0), 12, ScoringService.FACTOR_GOAL_TYPE, "3,4");
        // Goal type 4 must exist for the website before a goal of that type can be stored.
        TestSupport.execute("insert into #db#.da_goal_type (id, websiteid, name, status) values (4, 276, 'Demo booked', 0)");

        Session s1 = session("S1");
        assertEquals("the processed session counts its page views", 2, s1.getPagecount());
        // Only S1 is scored here, so L2 keeps score 0 until it is scored further down.
        service.triggerScoringEngine(new ScoringDataBean("da-10011", TestSupport.WEBSITE), s1, true, c);

        // Trace: 2 page views meet rule 10, giving +4; score 4 meets rule 11, which accomplishes
        // goal type 4; that goal meets rule 12, giving another +4, for 8.
        assertEquals("4 from the page count rule, 4 from the goal type rule", List.of("L1 8", "L2 0"),
                TestSupport.query("select concat(browserlead, ' ', score) from #db#.da_lead order by browserlead"));
        // One mark per fired rule, all for L1's lead.
        assertEquals(List.of(s1.getLeadid() + " 10", s1.getLeadid() + " 11", s1.getLeadid() + " 12"),
                TestSupport.query("select concat(leadid, ' ', ruleid) from #db#.da_leadscore_mark order by ruleid"));
        // The goal is stored with page view id 0 because it comes from a rule rather than a page.
        assertEquals("the goal of the rule's goal type, in the session, on no page view",
                List.of("4 " + s1.getId() + " L1 " + s1.getLeadid() + " 0"),
                TestSupport.query("select concat_ws(' ', goaltypeid, sessionid, browserlead, leadid, pageviewid) from #db#.da_goal"));
        assertTrue(TestSupport.RPC_CALLS.toString(), TestSupport.RPC_CALLS.contains("SetWebsiteFlag/?id=276&flag=FLAG_GOALS_RECEIVED"));

        // Each rule fires once per lead: again for the same lead nothing changes, another lead
        // gets the whole chain.
        service.triggerScoringEngine(new ScoringDataBean("da-10011", TestSupport.WEBSITE), session("S1"), true, c);
        service.triggerScoringEngine(new ScoringDataBean("da-10011", TestSupport.WEBSITE), session("S2"), true, c);
        assertEquals(List.of("L1 8", "L2 8"), TestSupport.query("select concat(browserlead, ' ', score) from #db#.da_lead order by browserlead"));
        assertEquals(List.of("2"), TestSupport.query("select count(*) from #db#.da_goal"));
        // Three marks for each of the two leads make 6, and one goal each makes 2.
        assertEquals(List.of("6"), TestSupport.query("select count(*) from #db#.da_leadscore_mark"));
    }

    @Test
    public void invalidRegexSkipsOnlyItsRuleAndTheFirstMatchWins() throws Exception {
        // The page URL parameter carries further qu and fr parameters, which are stored as the
        // page view's query and fragment.
        process(new String[]{"L3", "S3", "https://vendor-site.example/checkout/index-desktop.html&qu=step%3D2&fr=/confirmation", "1"});
        List<LeadScoreRule> rules = ServiceTestUtils.generateVisitorReturnedRules(3, ScoringService.FACTOR_PAGEVIEW_REGEX);
        // The fixture's pattern starts with a dangling '*'.
        saveRule(rules.get(0), 20, ScoringService.FACTOR_PAGEVIEW_REGEX, rules.get(0).getValue());
        // Rule 21 becomes updateScore +5, so a score of 5 shows it fired.
        rules.get(1).setAction(ScoringService.ACTION_UPDATESCORE);
        rules.get(1).setActionValue(5);
        // The pattern is matched against path, then ? and the decoded query, then # and the
        // fragment.
        saveRule(rules.get(1), 21, ScoringService.FACTOR_PAGEVIEW_REGEX, "checkout/index-desktop\\.html\\?step=2#/confirmation$");
        // Rule 22 also matches, through "checkout", but it must not fire: the score stays 5 and
        // only rule 21 is marked.
        rules.get(2).setActionValue(100);
        saveRule(rules.get(2), 22, ScoringService.FACTOR_PAGEVIEW_REGEX, "checkout");

        Session s3 = session("S3");
        PageView pageView = new PageViewDAO(1).getById(Long.valueOf(TestSupport.first("select id from #db#.da_page_view")), c);
        // Lead id 0 with browser lead L3 and the session's id.
        ScoringDataBean data = new ScoringDataBean("da-10011", 0, "L3", s3.getId(), TestSupport.WEBSITE);
        // The page id is passed as a string, with page role 0.
        service.pageViewScore(data, "" + pageView.getPageid(), 0, pageView, c);

        assertEquals("only the valid rule matched on path, stored query and fragment fired", List.of("5"),
                TestSupport.query("select score from #db#.da_lead"));
        assertEquals(List.of("21"), TestSupport.query("select ruleid from #db#.da_leadscore_mark"));
    }

    @Test
    public void leadIsFoundThroughTheSession() throws Exception {
        Lead lead = ServiceTestUtils.generateLead(0);
        lead.setWebsiteid(TestSupport.WEBSITE);
        lead.setBrowserLead("L9");
        // The lead is saved first so its generated id can be set on the session.
        new LeadDAO(1).saveOrUpdateEntity(lead, null, c);
        Session withLead = ServiceTestUtils.generateSession("S9", 9000L);
        withLead.setLeadid(lead.getId());
        new SessionDAO(1).saveOrUpdateEntity(withLead, null, c);
        // A second session whose lead id is 0, for the cases where no lead can be found.
        Session withoutLead = ServiceTestUtils.generateSession("S8", 8000L);
        withoutLead.setLeadid(0);
        new SessionDAO(1).saveOrUpdateEntity(withoutLead, null, c);
        // A page-id rule for pages 3 and 7 and a page-role rule for role 4, both updateScore +4.
        saveRule(ServiceTestUtils.generateVisitorReturnedRules(1, ScoringService.FACTOR_PAGEVIEW).get(0), 30, ScoringService.FACTOR_PAGEVIEW, "3,7");
        saveRule(ServiceTestUtils.generateVisitorReturnedRules(1, ScoringService.FACTOR_PAGEROLE).get(0), 31, ScoringService.FACTOR_PAGEROLE, "4");

        ScoringDataBean data = new ScoringDataBean("da-10011", TestSupport.WEBSITE);
        data.setIntSessionId(9000L);
        // The data has no lead, so it is found through session 9000; page 7 meets rule 30 and role
        // 4 meets rule 31, giving 4 + 4 = 8.
        service.pageViewScore(data, "7", 4, ServiceTestUtils.generatePageView(1), c);
        assertEquals("the session's lead is written back", lead.getId().intValue(), data.getIntLeadId());
        assertEquals(List.of("8"), TestSupport.query("select score from #db#.da_lead"));

        ScoringDataBean noLead = new ScoringDataBean("da-10011", TestSupport.WEBSITE);
        noLead.setIntSessionId(8000L);
        // Session 8000 has lead 0, so neither rule fires and the mark count stays at 2.
        service.pageViewScore(noLead, "7", 4, ServiceTestUtils.generatePageView(2), c);
        assertEquals("a session without lead marks nothing", List.of("2"), TestSupport.query("select count(*) from #db#.da_leadscore_mark"));

        // A visitorReturned rule (+4) likewise: nothing without a lead, the session's lead else.
        saveRule(ServiceTestUtils.generateVisitorReturnedRules(1, ScoringService.FACTOR_VISITORRETURNED).get(0), 32, ScoringService.FACTOR_VISITORRETURNED, "");
        // No lead, so nothing is scored; the lead of session 9000 then gets +4, for 12.
        service.visitorReturned(noLead, c);
        ScoringDataBean returned = new ScoringDataBean("da-10011", TestSupport.WEBSITE);
        returned.setIntSessionId(9000L);
        service.visitorReturned(returned, c);
        assertEquals(List.of("12"), TestSupport.query("select score from #db#.da_lead"));
        assertEquals(List.of(lead.getId() + " 32"), TestSupport.query("select concat(leadid, ' ', ruleid) from #db#.da_leadscore_mark where ruleid = 32"));

        // Pointing at a missing database makes the DAO call fail, so visitorReturned has to throw.
        c.setDatabase("analytic_data_missing");
        try {
            service.visitorReturned(returned, c);
            fail();
        } catch (ScoringException e) {
            assertTrue("the database error is kept as the cause", e.getCause() instanceof DaoException);
        }
    }
}
