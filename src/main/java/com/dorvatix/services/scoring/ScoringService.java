/*
 * Evaluates a website's lead score rules against visit events and runs their actions. Each entry
 * point fetches the rules for one factor, tests each rule's value against the event (a threshold,
 * an id list, a regex or a page role), and resolves the lead from the bean or its session. Matches
 * go to applyAction, which records a per-lead mark and then either updates the lead score, which
 * re-enters newScore, or saves a goal, which re-enters goalTypeAchieved. One ScoringDataBean is
 * shared through all these calls and keeps the lead id once one is found.
 */
package com.dorvatix.services.scoring;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.base.BeanWithAutowire;
import com.dorvatix.base.WebsiteFlags;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.ClassificationDAO;
import com.dorvatix.dao.filtering.LeadDAO;
import com.dorvatix.dao.filtering.PageDAO;
import com.dorvatix.dao.filtering.PageFragmentDAO;
import com.dorvatix.dao.filtering.PageQueryDAO;
import com.dorvatix.dao.filtering.SessionDAO;
import com.dorvatix.dao.filtering.entities.PageFragment;
import com.dorvatix.dao.filtering.entities.PageQuery;
import com.dorvatix.dao.filtering.entities.PageView;
import com.dorvatix.dao.filtering.entities.Session;
import com.dorvatix.dao.rules.GoalDAO;
import com.dorvatix.dao.rules.GoalTypeDAO;
import com.dorvatix.dao.rules.LeadScoreRuleDAO;
import com.dorvatix.dao.rules.LeadscoreMarkDAO;
import com.dorvatix.dao.rules.entities.GoalType;
import com.dorvatix.dao.rules.entities.LeadScoreMark;
import com.dorvatix.dao.rules.entities.LeadScoreMarkPK;
import com.dorvatix.dao.rules.entities.LeadScoreRule;
import com.dorvatix.enums.AutowiredType;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.logging.DILogger;
import com.dorvatix.services.accounts.AccountException;
import com.dorvatix.services.accounts.AccountService;
import com.dorvatix.utils.ProcessorUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ScoringService extends BeanWithAutowire {

   /**
    * Factor keys passed to getRules to pick which of the website's rules an event evaluates.
    */
   public static final String FACTOR_GOAL = "goal";
   public static final String FACTOR_GOAL_TYPE = "goalType";
   public static final String FACTOR_PAGEVIEW = "pageView";
   public static final String FACTOR_PAGEVIEW_REGEX = "pageViewRegex";
   public static final String FACTOR_PAGEROLE = "pageRole";
   public static final String FACTOR_PAGECOUNT = "pageCount";
   public static final String FACTOR_VISITLENGTH = "visitLength";
   public static final String FACTOR_GOALCOUNT = "goalCount";
   public static final String FACTOR_SCOREREACHED = "scoreReached";
   public static final String FACTOR_VISITORRETURNED = "visitorReturned";

   /**
    * Action names matched in applyAction; a rule with any other action still gets its mark but
    * changes nothing else.
    */
   public static final String ACTION_UPDATESCORE = "updateScore";
   public static final String ACTION_ACCOMPLISHGOAL = "accomplishGoal";

   @Autowired(type = AutowiredType.RULES)
   LeadScoreRuleDAO leadScoreRuleDAO;
   @Autowired(type = AutowiredType.RULES)
   LeadscoreMarkDAO leadScoreMarkDAO;
   @Autowired
   SessionDAO sessionDAO;
   @Autowired
   LeadDAO leadDAO;
   @Autowired(type = AutowiredType.RULES)
   GoalTypeDAO goalTypeDAO;
   @Autowired(type = AutowiredType.RULES)
   GoalDAO goalDAO;
   @Autowired
   PageDAO pageDAO;
   @Autowired
   PageQueryDAO pageQueryDAO;
   @Autowired
   PageFragmentDAO pageFragmentDAO;
   @Autowired
   ClassificationDAO classificationDAO;
   @Autowired(type = AutowiredType.SERVICE)
   AccountService accountService;

   private static final DILogger LOG = new DILogger(ScoringService.class.getName());

   public ScoringService(Integer threadId) {
      super(threadId);
   }

   /**
    * Sets all eleven dependencies directly and passes 0 as the thread id to the base class.
    */
   public ScoringService(LeadScoreRuleDAO leadScoreRuleDAO, LeadscoreMarkDAO leadScoreMarkDAO, SessionDAO sessionDAO, LeadDAO leadDAO, GoalTypeDAO goalTypeDAO, GoalDAO goalDAO, PageDAO pageDAO,
           ClassificationDAO classificationDAO, PageQueryDAO pageQueryDAO, PageFragmentDAO pageFragmentDAO, AccountService accountService) {
      super(0);
      this.leadScoreRuleDAO = leadScoreRuleDAO;
      this.leadScoreMarkDAO = leadScoreMarkDAO;
      this.sessionDAO = sessionDAO;
      this.leadDAO = leadDAO;
      this.goalTypeDAO = goalTypeDAO;
      this.goalDAO = goalDAO;
      this.pageDAO = pageDAO;
      this.classificationDAO = classificationDAO;
      this.pageQueryDAO = pageQueryDAO;
      this.pageFragmentDAO = pageFragmentDAO;
      this.accountService = accountService;
   }

   /**
    * Every visitorReturned rule fires, with no value check, once a lead is known (from data or
    * the session). Always returns 0.
    */
   public int visitorReturned(ScoringDataBean data, DBInfo dbInfo) throws ScoringException {
      try {
         List<LeadScoreRule> rules = leadScoreRuleDAO.getRules(data.getWebsiteId(), FACTOR_VISITORRETURNED, dbInfo);
         for (LeadScoreRule rule : rules) {
            // Once a lead is found it is written back into data, so later rules skip the session
            // read; while the session has no lead, each rule reads it again and is skipped.
            int leadId = data.getIntLeadId();
            if (leadId == 0) {
               Session session = sessionDAO.getById(data.getIntSessionId(), dbInfo);
               leadId = session.getLeadid();
            }
            if (leadId != 0) {
               data.setIntLeadId(leadId);
               applyAction(data, rule.getId(), rule.getAction(), rule.getActionValue(), dbInfo);
            }
         }
         return 0;
      } catch (DaoException ex) {
         throw new ScoringException("Error in visitor returned", ex);
      }
   }

   /**
    * Runs three page view factors in order: exact page id rules, regex rules on the page path,
    * then page role rules. A lead resolved in an earlier step is kept in data and reused by the
    * later ones.
    */
   public int pageViewScore(ScoringDataBean data, String intPageId, int pageRoleId, PageView pageView, DBInfo dbInfo) throws ScoringException, AccountException {

      try {
         userRuleWithValues(FACTOR_PAGEVIEW, data, intPageId, dbInfo);
         applyPageViewRegexRules(data, intPageId, pageView, dbInfo);
         applyPageRoleRules(data, pageRoleId, dbInfo);
         return 0;
      } catch (DaoException ex) {
         throw new ScoringException("Error while applying page view score rule ", ex);
      }
   }

   /**
    * Fires every pageRole rule whose value parses to pageRoleId, for example rule value "3" with
    * role 3, and not just the first match.
    */
   private void applyPageRoleRules(ScoringDataBean data, int pageRoleId, DBInfo dbInfo) throws ScoringException {
      try {
         List<LeadScoreRule> rules = leadScoreRuleDAO.getRules(data.getWebsiteId(), FACTOR_PAGEROLE, dbInfo);
         for (LeadScoreRule rule : rules) {
            if (pageRoleId == ProcessorUtils.parseInt(rule.getValue())) {
               int leadId = data.getIntLeadId();
               if (leadId == 0) {
                  Session session = sessionDAO.getById(data.getIntSessionId(), dbInfo);
                  leadId = session.getLeadid();
               }
               if (leadId != 0) {
                  data.setIntLeadId(leadId);
                  applyAction(data, rule.getId(), rule.getAction(), rule.getActionValue(), dbInfo);
               }
            }
         }
      } catch (DaoException ex) {
         throw new ScoringException("Error in apply page role rules", ex);
      }
   }

   /**
    * Rebuilds the full path of the viewed page and tests each pageViewRegex rule with find, so a
    * pattern may match any part of the path rather than the whole of it.
    */
   private void applyPageViewRegexRules(ScoringDataBean data, String intPageId, PageView pageView, DBInfo dbInfo) throws DaoException, ScoringException {
      List<LeadScoreRule> rules = leadScoreRuleDAO.getRules(data.getWebsiteId(), FACTOR_PAGEVIEW_REGEX, dbInfo);
      for (LeadScoreRule rule : rules) {
         String pageSearch = rule.getValue();

         String pagePath = pageDAO.getPagePath(intPageId, data.getWebsiteId(), dbInfo);
         // A query id replaces any query already in the stored path, and a fragment id appends
         // one, e.g. "/shop?a=1" with query "b=2" and fragment "top" becomes "/shop?b=2#top".
         if (pageView.getQueryId() != 0) {
            if (pagePath.contains("?")) {
               pagePath = pagePath.substring(0, pagePath.indexOf("?"));
            }
            PageQuery query = pageQueryDAO.getById(pageView.getQueryId(), dbInfo);
            pagePath += "?" + query.getQuery();
         }
         if (pageView.getFragmentId() != 0) {
            PageFragment fragment = pageFragmentDAO.getById(pageView.getFragmentId(), dbInfo);
            pagePath += "#" + fragment.getFragment();
         }
         int leadId = data.getIntLeadId();
         try {
            Pattern pattern = Pattern.compile(pageSearch);
            Matcher matcher = pattern.matcher(pagePath);
            // only the first matching rule is applied
            if (matcher.find()) {
               if (leadId == 0) {
                  Session session = sessionDAO.getById(data.getIntSessionId(), dbInfo);
                  leadId = session.getLeadid();
               }
               if (leadId != 0) {
                  data.setIntLeadId(leadId);
                  applyAction(data, rule.getId(), rule.getAction(), rule.getActionValue(), dbInfo);
               }
               // The loop also stops at the first match when no lead was found, so later rules are
               // not tried.
               break;
            }
         } catch (PatternSyntaxException exception) {
            // An invalid pattern only skips its own rule; the loop continues with the next one.
            LOG.forceLog(String.format("Regex %s is not valid, rule %s will not be applied", pageSearch, rule.getStringValue()));
         }
      }
   }

   public int pageCountScore(ScoringDataBean data, int newPageCount, DBInfo dbInfo) throws ScoringException {
      return simpleMinimumScore(data, newPageCount, FACTOR_PAGECOUNT, dbInfo);
   }

   /**
    * applyAction calls this with the lead's updated score, so a score change can fire scoreReached
    * rules, which may change the score again.
    */
   public int newScore(ScoringDataBean data, int newScore, DBInfo dbInfo) throws ScoringException {
      return simpleMinimumScore(data, newScore, FACTOR_SCOREREACHED, dbInfo);
   }

   public int goalValueScore(ScoringDataBean data, int goalValue, DBInfo dbInfo) throws ScoringException {
      return simpleMinimumScore(data, goalValue, FACTOR_GOAL, dbInfo);
   }

   public int goalCountScore(ScoringDataBean data, int goalCount, DBInfo dbInfo) throws ScoringException {
      return simpleMinimumScore(data, goalCount, FACTOR_GOALCOUNT, dbInfo);
   }

   public int sessionLengthScore(ScoringDataBean data, int newSessionLength, DBInfo dbInfo) throws ScoringException {
      return simpleMinimumScore(data, newSessionLength, FACTOR_VISITLENGTH, dbInfo);
   }

   public int goalTypeAchieved(ScoringDataBean data, int intGoalTypeId, DBInfo dbInfo) throws ScoringException {
      // The id is turned into a string to match the comma separated ids of goalType rules;
      // applyAction reaches this after saving a goal.
      return userRuleWithValues(FACTOR_GOAL_TYPE, data, "" + intGoalTypeId, dbInfo);
   }

   /**
    * Copies the session's ids and browser lead into data, replacing any lead id already there.
    * Page count rules run only when pageCountScoring is set, and visit length is end minus start,
    * e.g. start 1000 and end 1300 give 300.
    */
   public void triggerScoringEngine(ScoringDataBean data, Session session, boolean pageCountScoring, DBInfo dbInfo) throws ScoringException {
      int leadId = session.getLeadid();
      data.setBrowserLead(session.getBrowserLead());
      data.setIntSessionId(session.getId());
      data.setIntLeadId(leadId);
      if (pageCountScoring) {
         pageCountScore(data, session.getPagecount(), dbInfo);
      }

      int endTime = session.getEndtime();
      int startTime = session.getStarttime();
      sessionLengthScore(data, endTime - startTime, dbInfo);
   }

   /**
    * Runs the action only when the lead has no mark yet for this rule. The mark is saved before
    * the action runs so that a rule reached again during the newScore or goalTypeAchieved
    * recursion finds its mark and stops. Returns true whenever it does not throw.
    */
   private boolean applyAction(ScoringDataBean data, int ruleId, String action, int actionValue, DBInfo dbInfo) throws ScoringException {

      LeadScoreMark scoreMark = new LeadScoreMark();
      LeadScoreMarkPK pk = new LeadScoreMarkPK();
      pk.setLeadid(data.getIntLeadId());
      pk.setRuleid(ruleId);
      scoreMark.setDaLeadscoreMarkPK(pk);
      try {
         // each rule is applied at most once per lead
         if (leadScoreMarkDAO.get(pk, dbInfo) == null) {
            leadScoreMarkDAO.saveOrUpdateEntity(scoreMark, null, dbInfo);
            switch (action) {
               case ACTION_UPDATESCORE:
                  // updateScore is given actionValue and returns the new score, which is then
                  // checked against scoreReached rules.
                  int newScore = leadDAO.updateScore(data.getIntLeadId(), actionValue, dbInfo);
                  newScore(data, newScore, dbInfo);
                  break;
               case ACTION_ACCOMPLISHGOAL:
                  actionUpdateGC(data, actionValue, dbInfo);
                  break;
            }
         }

      } catch (DaoException ex) {
         throw new ScoringException("Error while applying action", ex);
      }
      return true;
   }

   /**
    * actionValue is read as a goal type id, and nothing happens if no goal type is found.
    * Otherwise a goal is saved for the session, browser lead and lead with the timestamp from
    * goalTypeDAO, the goals-received flag is set only if missing, and goalType rules run for that
    * type.
    */
   private void actionUpdateGC(ScoringDataBean data, int actionValue, DBInfo dbInfo) throws ScoringException {
      try {
         GoalType goalType = goalTypeDAO.getById(actionValue, dbInfo);
         int unixTimestamp = goalTypeDAO.getUnixTimestap(dbInfo);
         if (goalType != null) {
            goalDAO.saveGoal(data.getIntSessionId(), data.getBrowserLead(), data.getIntLeadId(), "0", goalType.getId(), 0,
                    "", unixTimestamp, dbInfo);
            if (!accountService.hasWebsiteFlag(data.getWebsiteId(), WebsiteFlags.flags.FLAG_GOALS_RECEIVED)) {
               accountService.setWebsiteFlag(data.getWebsiteId(), WebsiteFlags.flags.FLAG_GOALS_RECEIVED);
            }
            goalTypeAchieved(data, goalType.getId(), dbInfo);
         }
      } catch (DaoException | AccountException ex) {
         throw new ScoringException("Error while applying action update gc ", ex);
      }
   }

   /**
    * Fires every rule whose listed ids contain providedPageId exactly: value "12,34" matches "34",
    * but "12, 34" yields " 34", which does not. The inner break stops at the first equal id, so
    * each rule fires at most once per call.
    */
   private int userRuleWithValues(String ruleType, ScoringDataBean data, String providedPageId, DBInfo dbInfo) throws ScoringException {

      try {
         List<LeadScoreRule> rules = leadScoreRuleDAO.getRules(data.getWebsiteId(), ruleType, dbInfo);
         for (LeadScoreRule rule : rules) {
            // rule value is a comma separated list of ids
            String[] pageIds = rule.getValue().split(",");
            for (String pageId : pageIds) {
               if (pageId.equals(providedPageId)) {
                  int leadId = data.getIntLeadId();
                  if (leadId == 0) {
                     Session session = sessionDAO.getById(data.getIntSessionId(), dbInfo);
                     leadId = session.getLeadid();
                  }
                  if (leadId != 0) {
                     data.setIntLeadId(leadId);
                     applyAction(data, rule.getId(), rule.getAction(), rule.getActionValue(), dbInfo);
                  }
                  break;
               }
            }
         }
         return 0;
      } catch (DaoException ex) {
         throw new ScoringException("Error while userRuleWithValues ", ex);
      }
   }

   /**
    * Fires every rule of the factor whose parsed value is at most newValue; for example, a rule
    * value of "5" fires for 5 or 7 but not for 4.
    */
   private int simpleMinimumScore(ScoringDataBean data, int newValue, String factor, DBInfo dbInfo) throws ScoringException {
      try {
         List<LeadScoreRule> rules = leadScoreRuleDAO.getRules(data.getWebsiteId(), factor, dbInfo);
         for (LeadScoreRule rule : rules) {
            if (newValue >= ProcessorUtils.parseInt(rule.getValue())) {
               int leadId = data.getIntLeadId();
               if (data.getIntLeadId() == 0) {
                  Session session = sessionDAO.getById(data.getIntSessionId(), dbInfo);
                  leadId = session.getLeadid();
               }
               if (leadId != 0) {
                  data.setIntLeadId(leadId);
                  applyAction(data, rule.getId(), rule.getAction(), rule.getActionValue(), dbInfo);
               }
            }

         }
         return 0;
      } catch (DaoException ex) {
         throw new ScoringException("Error while simpleMinimumScore ", ex);
      }
   }
}
