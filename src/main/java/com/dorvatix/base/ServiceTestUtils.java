/*
 * Static factories that build test entities with fixed values, plus rule lists for lead scoring
 * and a second canned accounts web service response. Each call returns new objects, and ids such
 * as website 276 and lead 1234 match the ids used in the mocked response.
 */
package com.dorvatix.base;

import com.dorvatix.dao.filtering.entities.Channel;
import com.dorvatix.dao.filtering.entities.Classification;
import com.dorvatix.dao.filtering.entities.Country;
import com.dorvatix.dao.filtering.entities.CustomDimension;
import com.dorvatix.dao.filtering.entities.Form;
import com.dorvatix.dao.filtering.entities.FormElementView;
import com.dorvatix.dao.filtering.entities.FormView;
import com.dorvatix.dao.filtering.entities.IPTable;
import com.dorvatix.dao.filtering.entities.Lead;
import com.dorvatix.dao.filtering.entities.Page;
import com.dorvatix.dao.filtering.entities.PageFragment;
import com.dorvatix.dao.filtering.entities.PageQuery;
import com.dorvatix.dao.filtering.entities.PageTaxonomy;
import com.dorvatix.dao.filtering.entities.PageTaxonomyPK;
import com.dorvatix.dao.filtering.entities.PageTitle;
import com.dorvatix.dao.filtering.entities.PageView;
import com.dorvatix.dao.filtering.entities.Session;
import com.dorvatix.dao.filtering.entities.Taxonomy;
import com.dorvatix.dao.rules.entities.GoalType;
import com.dorvatix.dao.rules.entities.LeadScoreRule;
import com.dorvatix.utils.Settings;

import java.util.ArrayList;
import java.util.List;

public class ServiceTestUtils {

	/**
	 * FACTORS holds the factor names that tests can pass in; ACTION holds exactly four actions,
	 * which rule generation cycles through with i%4.
	 */
	public  static final String[] FACTORS = {"conversion","goal","conversionCount","goalCount","pageView","pageRole","pageCount","visitLength","segment","scoreReached","visitorReturned","pageViewRegex","goalType"};
	public  static final String[] ACTION = {"updateScore","accomplishGoal","newConversion","emailAssignee"};

	private ServiceTestUtils() {

	}
	
	/**
	 * Builds number rules that all share the given factor and have ids 0..number-1 and actionValue
	 * 4; for example, number 6 gives the actions updateScore, accomplishGoal, newConversion,
	 * emailAssignee, updateScore, accomplishGoal. A number of 0 or less gives an empty list, and a
	 * null factor throws NullPointerException at the equals check.
	 */
	public static List<LeadScoreRule> generateVisitorReturnedRules(int number, String factor){
		List<LeadScoreRule> rules = new ArrayList<LeadScoreRule>();
		for(int i=0; i<number; i++){
			LeadScoreRule rule = new LeadScoreRule();
			rule.setFactor(factor);
			rule.setAction(ACTION[i%4]);
			rule.setId(i);
			rule.setActionValue(4);
			// Only the pageViewRegex factor gets a URL pattern as its value; every other factor
			// gets the threshold "4".
			if(factor.equals("pageViewRegex")) {
				rule.setValue("*/checkout/index-desktop\\.html\\?(.*)#/confirmation");
			} else {
				rule.setValue("4");
			}
			rules.add(rule);
		}
		return rules;
	}

	public static Country generateCountry() {
		return new Country();
	}

	/**
     * Builds a test lead with the given id.
     * @param leadId id of the lead, also used as assignee
     * @return the lead
     */
    public static Lead generateLead(int leadId) {
        // The assignee is set to the lead's own id, and score and session count start at zero.
        Lead lead = new Lead();
        lead.setId(leadId);
        lead.setLeadAssignee(leadId);
        lead.setCompany(45678);
        lead.setContactEmail("someemail");
        lead.setContactName("somename");
        lead.setContactNumber("123456");
        lead.setSessionCount(0);
        lead.setScore(0);
        lead.setLeadExists(true);
        return lead;
    }
    
    public static Classification generateClassification() {
        Classification classification = new Classification();
        classification.setName("Class name");
        return classification;
    }
    
    public static Taxonomy generateTaxonomy(String name) {
        Taxonomy taxonomy = new Taxonomy();
        taxonomy.setName(name);
        return taxonomy;
    }
    
    /**
     * The shorter overloads fill in id 1000 and process false, then delegate to the full version.
     */
    public static Session generateSession(String sessionId) {
    	return generateSession(sessionId, 1000, false);
    }
    
    public static Session generateSession(String sessionId, long id) {
    	return generateSession(sessionId, id, false);
    }
    
    public static Session generateSession(String sessionId, boolean process) {
    	return generateSession(sessionId, 1000, process);
    }
    
    public static Session generateSession(String sessionId, long id, boolean process) {
        Session session = new Session();
        session.setId(id);
        session.setSessionid(sessionId);
        session.setLeadid(1234);
        // One flag drives both setProccess and setDiscard, so a session is either marked for both
        // or for neither.
        session.setProccess(process);
        session.setDiscard(process);
        // Website 276 is the website in the mocked accounts response.
        session.setWebsiteid(276);
        return session;
    }
    
    public static IPTable generateIPTable() {
    	IPTable ipTable = new IPTable();
    	ipTable.setIsp(1);
    	return ipTable;
    }
    
    public static PageView generatePageView(long id) {
    	PageView pageView = new PageView();
    	pageView.setId(id);
    	// A start time of 1 and an end time of 2 give the page view a span of one unit.
    	pageView.setStarttime(1);
    	pageView.setEndtime(2);
    	return pageView;
    }
    
    public static PageFragment generatePageFragment() {
    	PageFragment pf = new PageFragment();
    	pf.setId(1);
    	return pf;
    }
    
    public static PageQuery generatePageQuery() {
    	PageQuery pageQuery = new PageQuery();
    	pageQuery.setId(1);
    	return pageQuery;
    }
    
    public static PageTitle generatePageTitle() {
    	PageTitle pageTitle = new PageTitle();
    	pageTitle.setId(1);
    	return pageTitle;
    }
    
    public static GoalType generateGoalType() {
    	GoalType goalType = new GoalType();
    	goalType.setId(1);
    	goalType.setStatus(0);
    	return goalType;
    }
    
    public static Form generateForm() {
    	Form form = new Form(Long.valueOf(1));
    	form.setIgnored(0);
    	return form;
    }
    
    public static FormView generateFormView() {
    	return new FormView(Long.valueOf(1));
    }
    
    public static FormElementView generateFormElementView() {
    	return new FormElementView(Long.valueOf(1));
    }
    
    public static CustomDimension generateCustomDimension(String scope, String type) {
    	// Always slot 1 and id 1; only the scope and type vary between calls.
    	CustomDimension dimension = new CustomDimension(Integer.valueOf(1));
    	dimension.setScope(scope);
    	dimension.setType(type);
    	dimension.setSlot(1);
    	dimension.setChoiceList("1,2,3,4");
    	return dimension;
    }
    
    public static Channel generateChannel() {
    	Channel ch = new Channel();
    	ch.setName("name");
    	return ch;
    }
    
    public static Page generatePage() {
    	Page p  = new Page();
    	p.setPagePath("path");
    	p.setHostName("host");
    	return p;
    }
    
    /**
	 * Returns a result from the accounts web service. The mock data holds one client (id 18) with one website
	 * (id 276).
	 *
	 * @param host String with the host of all the servers required to run the test.
	 * @return the mocked web service response
	 */
	public static String getAccountsWSResult(String host) {
		// Unlike AccountsUtils.getAccountsWSResult, this response has no startDate and no
		// processing or file servers, sets every received flag to true, uses formCollection 2 and
		// lists one domain; the db server again uses the caller's host and the Settings
		// credentials.
		StringBuilder sb = new StringBuilder();
		sb.append("{accounts: {\n");
		sb.append("18: {\n");
		sb.append("account: \"da-10011\",\n");
		sb.append("dbServer: 8,\n");
		sb.append("database: \"analytic_data_da-10011\",\n");
		sb.append("readOnlyDb: false,\n");
		sb.append("logStats: true,\n");
		sb.append("leadInfo: true,\n");
		sb.append("assetStoring: false,\n");
		sb.append("numJourneys: 5\n");
		sb.append("}},");
		sb.append("websites: {\n");
		sb.append("276: {\n");
		sb.append("id: 276,\n");
		sb.append("account: \"da-10011\",\n");
		sb.append("accountId: 18,\n");
		sb.append("pageSpecialParams: \"\",\n");
		sb.append("flagDataReceived: true,\n");
		sb.append("flagClicksReceived: true,\n");
		sb.append("flagInteractionsReceived: true,\n");
		sb.append("flagScrollsReceived: true,\n");
		sb.append("flagGoalsReceived: true,\n");
		sb.append("hasRegexPaths: true,");
		sb.append("formCollection: 2,\n");
		sb.append("domains: [\n");
		sb.append("\"www.vendor-site.example\"\n");
		sb.append("]\n");
		sb.append("}},");
		sb.append("dbServers: {\n");
		sb.append("8: {\n");
		sb.append("host: \"").append(host).append("\",\n");
		sb.append("username: \"").append(Settings.getDbUsername()).append("\",\n");
		sb.append("password: \"").append(Settings.getDbPassword()).append("\"\n");
		sb.append("}\n");
		sb.append("}}");
	return sb.toString();
	}
	
	public static PageTaxonomy generatePageTaxonomy() {
		PageTaxonomy pt = new PageTaxonomy();
		// All three key parts are 1, so every page taxonomy built here has the same key.
		PageTaxonomyPK pk = new PageTaxonomyPK(1, 1, 1);
		pt.setDaPageTaxonomyPK(pk);
		return pt;
	}
}
