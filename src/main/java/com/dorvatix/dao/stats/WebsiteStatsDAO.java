/*
 * Builds and reads hourly per-website statistics rows for the website_stats table, as a
 * GenericStatsDAO bound to WebsiteStatistics. Readers either filter by date and hour through
 * SearchCriteria or run one aggregate query that sums counts, takes the maximum of the unique-item
 * counts and averages the rates per websiteId. getWebsiteSessionStats writes the data: it runs a
 * fixed series of queries against the account connection and the stats connection, merging the
 * first row of each into one entity that is then saved. getCollectionStart and that writer share
 * the collectionPeriod column, which the writer sets to the previous day's value plus one.
 */
package com.dorvatix.dao.stats;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.beans.PropertyInfo;
import com.dorvatix.dao.stats.entities.WebsiteStatistics;
import com.dorvatix.dao.stats.entities.WebsiteStatisticsPK;
import com.dorvatix.db.SearchCriteria;
import com.dorvatix.exceptions.DaoException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class WebsiteStatsDAO extends GenericStatsDAO<WebsiteStatistics> {

	public WebsiteStatsDAO(Integer threadId) {
		super(threadId);
	}

	/**
	 * Tells GenericStatsDAO which entity type its generic lookups, filters and saves map to.
	 */
	@Override
	public Class<WebsiteStatistics> getGenericClass() {
		return WebsiteStatistics.class;
	}

	/**
	 * Returns the rows for the hour before generationDate, or for the hour before that when the
	 * first hour has none, so a run made before the last hour is written still finds data.
	 * Example: 10:15 looks for hour 9 first and then hour 8. At 00:30 the first lookup moves to
	 * 23:30 on the previous day and uses hour 23.
	 */
	public List<WebsiteStatistics> getStats(Date generationDate, DBInfo statsClient) throws DaoException {
		SearchCriteria criteria = new SearchCriteria();
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(generationDate);
		// Calendar.HOUR moves the instant back by an hour and rolls the date over at midnight, so
		// the date filter and the hour filter stay consistent.
		calendar.add(Calendar.HOUR, -1);
		criteria.addFilter("date", calendar.getTime(), SearchCriteria.FilterCriterion.FilterType.EQUALS);
		criteria.addFilter("hour", calendar.get(Calendar.HOUR_OF_DAY), SearchCriteria.FilterCriterion.FilterType.EQUALS);
		List<WebsiteStatistics> stats = filterBy(criteria, statsClient);
		// The second attempt reuses the already shifted calendar, so it goes back one more hour
		// rather than two from generationDate.
		if (stats.isEmpty()) {
			criteria = new SearchCriteria();
			calendar.add(Calendar.HOUR, -1);
			criteria.addFilter("date", calendar.getTime(), SearchCriteria.FilterCriterion.FilterType.EQUALS);
			criteria.addFilter("hour", calendar.get(Calendar.HOUR_OF_DAY), SearchCriteria.FilterCriterion.FilterType.EQUALS);
			stats = filterBy(criteria, statsClient);
		}
		return stats;
	}

	/**
	 * Returns today's date moved back by the website's collectionPeriod in days, read from today's
	 * row or, failing that, from yesterday's row.
	 */
	public Date getCollectionStart(int websiteId, DBInfo statsClient) throws DaoException {
		SearchCriteria criteria = new SearchCriteria();
		criteria.addFilter("date", new Date(), SearchCriteria.FilterCriterion.FilterType.EQUALS);
		criteria.addFilter("websiteId", websiteId, SearchCriteria.FilterCriterion.FilterType.EQUALS);
		List<WebsiteStatistics> stats = filterBy(criteria, statsClient);
		if (stats.isEmpty()) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, -1);
			criteria = new SearchCriteria();
			criteria.addFilter("date", c.getTime(), SearchCriteria.FilterCriterion.FilterType.EQUALS);
			criteria.addFilter("websiteId", websiteId, SearchCriteria.FilterCriterion.FilterType.EQUALS);
			stats = filterBy(criteria, statsClient);
		}

		// With no row on either day the period is zero, so the returned date is the current time.
		double collectionPeriod;
		if (stats.isEmpty()) {
			collectionPeriod = 0d;
		} else {
			collectionPeriod = stats.get(0).getCollectionPeriod();
		}
		Calendar c = Calendar.getInstance();
		// The cast truncates toward zero, so a period of 2.7 days moves the date back 2 days.
		c.add(Calendar.DAY_OF_MONTH, (int) (-1d * collectionPeriod));
		return c.getTime();
	}

	/**
	 * Aggregates every row whose date, as seconds since the epoch, is at or after timestamp, with
	 * one result per websiteId. Rows with zero pageviews are excluded, so they do not pull the
	 * averages down. Counts are summed, unique counts use MAX because each hourly row already
	 * holds a running total, and rates are averaged.
	 */
	public List<WebsiteStatistics> getStatsFrom(int timestamp, DBInfo statsClient) throws DaoException {
		String query = "SELECT "
			+ "    `websiteId`, "
			+ "   SUM(`totalSessions`) AS `totalSessions`, "
			+ "   SUM(`totalPageviews`) AS `totalPageviews`, "
			+ "   SUM(`allowanceused`) AS `allowanceused`, "
			+ "   MAX(`uniquePages`) AS `uniquePages`, "
			+ "   MAX(`uniqueForms`) AS `uniqueForms`, "
			+ "   MAX(`uniqueResources`) AS `uniqueResources`, "
			+ "   AVG(`avgCompressed`) AS `avgCompressed`, "
			+ "   AVG(`avgUncompressed`) AS `avgUncompressed`, "
			+ "   AVG(`exitCallPerc`) AS `exitCallPerc`, "
			+ "   AVG(`isPlayable`) AS `isPlayable`, "
			+ "   AVG(`incompleteHtml`) AS `incompleteHtml`, "
			+ "   AVG(`incompletePatch`) AS `incompletePatch`, "
			+ "   AVG(`incompleteBase64Element`) AS `incompleteBase64Element`, "
			+ "   AVG(`incompleteSize`) AS `incompleteSize`, "
			+ "   AVG(`unsupportedBrowser`) AS `unsupportedBrowser`, "
			+ "   AVG(`missingJourney`) AS `missingJourney`, "
			+ "   AVG(`maxJourneySize`) AS `maxJourneySize`, "
			+ "   AVG(`discarded_pages`) AS `discarded_pages`, "
			+ "   AVG(`discarded_perf`) AS `discarded_perf`, "
			+ "   AVG(`discarded_click`) AS `discarded_click`, "
			+ "   AVG(`discarded_scroll`) AS `discarded_scroll`, "
			+ "   AVG(`discarded_resperf`) AS `discarded_resperf`, "
			+ "   AVG(`discarded_goal`) AS `discarded_goal`, "
			+ "   AVG(`discarded_leadinfo`) AS `discarded_leadinfo`, "
			+ "   AVG(`discarded_leadscore`) AS `discarded_leadscore`, "
			+ "   AVG(`discarded_integration`) AS `discarded_integration`, "
			+ "   AVG(`discarded_error`) AS `discarded_error`, "
			+ "   AVG(`discarded_httperror`) AS `discarded_httperror`, "
			+ "   AVG(`discarded_html`) AS `discarded_html`, "
			+ "   AVG(`discarded_patch`) AS `discarded_patch`, "
			+ "   AVG(`avgProcessingDelta`) AS `avgProcessingDelta`, "
			+ "   AVG(`avgProcessingTime`) AS `avgProcessingTime`, "
			+ "   AVG(`avgDataVersion`) AS `avgDataVersion`, "
			+ "   AVG(`scriptVersion`) AS `scriptVersion`, "
			+ "   AVG(`missingPv`) AS `missingPv`, "
			+ "   AVG(`missingData`) AS `missingData` "
			+ " FROM "
			+ "   `server_stats`.`website_stats` "
			+ "WHERE "
			+ "   `totalPageviews` > 0 "
			+ "       AND UNIX_TIMESTAMP(`date`) >= "
			+ timestamp + " GROUP BY `websiteId`";
		// The column aliases match the WebsiteStatistics fields, so getSQLQueryResult can map each
		// grouped row back onto the entity.
		return getSQLQueryResult(query, statsClient);
	}

	/**
	 * Same aggregation as the single-argument overload, restricted to the websiteIds of the given
	 * properties.
	 */
	public List<WebsiteStatistics> getStatsFrom(int timestamp, List<PropertyInfo> properties, DBInfo statsClient) throws DaoException {
		// No websites, no rows; an empty IN list is not valid SQL.
		if (properties.isEmpty()) {
			return new ArrayList<WebsiteStatistics>();
		}
		// Joins the ids with commas, adding a separator only once the builder holds text. For ids
		// 3 and 7 this gives "3,7".
		StringBuilder ids = new StringBuilder();
		for (PropertyInfo prop : properties) {
			if (!"".equals(ids.toString())) {
				ids.append(",");
			}
			ids.append(prop.getId());
		}

		String query = "SELECT "
			+ "    `websiteId`, "
			+ "   SUM(`totalSessions`) AS `totalSessions`, "
			+ "   SUM(`totalPageviews`) AS `totalPageviews`, "
			+ "   SUM(`allowanceused`) AS `allowanceused`, "
			+ "   MAX(`uniquePages`) AS `uniquePages`, "
			+ "   MAX(`uniqueForms`) AS `uniqueForms`, "
			+ "   MAX(`uniqueResources`) AS `uniqueResources`, "
			+ "   AVG(`avgCompressed`) AS `avgCompressed`, "
			+ "   AVG(`avgUncompressed`) AS `avgUncompressed`, "
			+ "   AVG(`exitCallPerc`) AS `exitCallPerc`, "
			+ "   AVG(`isPlayable`) AS `isPlayable`, "
			+ "   AVG(`incompleteHtml`) AS `incompleteHtml`, "
			+ "   AVG(`incompletePatch`) AS `incompletePatch`, "
			+ "   AVG(`incompleteBase64Element`) AS `incompleteBase64Element`, "
			+ "   AVG(`incompleteSize`) AS `incompleteSize`, "
			+ "   AVG(`unsupportedBrowser`) AS `unsupportedBrowser`, "
			+ "   AVG(`missingJourney`) AS `missingJourney`, "
			+ "   AVG(`maxJourneySize`) AS `maxJourneySize`, "
			+ "   AVG(`discarded_pages`) AS `discarded_pages`, "
			+ "   AVG(`discarded_perf`) AS `discarded_perf`, "
			+ "   AVG(`discarded_click`) AS `discarded_click`, "
			+ "   AVG(`discarded_scroll`) AS `discarded_scroll`, "
			+ "   AVG(`discarded_resperf`) AS `discarded_resperf`, "
			+ "   AVG(`discarded_goal`) AS `discarded_goal`, "
			+ "   AVG(`discarded_leadinfo`) AS `discarded_leadinfo`, "
			+ "   AVG(`discarded_leadscore`) AS `discarded_leadscore`, "
			+ "   AVG(`discarded_integration`) AS `discarded_integration`, "
			+ "   AVG(`discarded_error`) AS `discarded_error`, "
			+ "   AVG(`discarded_httperror`) AS `discarded_httperror`, "
			+ "   AVG(`discarded_html`) AS `discarded_html`, "
			+ "   AVG(`discarded_patch`) AS `discarded_patch`, "
			+ "   AVG(`avgProcessingDelta`) AS `avgProcessingDelta`, "
			+ "   AVG(`avgProcessingTime`) AS `avgProcessingTime`, "
			+ "   AVG(`avgDataVersion`) AS `avgDataVersion`, "
			+ "   AVG(`scriptVersion`) AS `scriptVersion`, "
			+ "   AVG(`missingPv`) AS `missingPv`, "
			+ "   AVG(`missingData`) AS `missingData` "
			+ " FROM "
			+ "   `server_stats`.`website_stats` "
			+ "WHERE "
			+ "   `totalPageviews` > 0 "
			+ "       AND UNIX_TIMESTAMP(`date`) >= "
			+ timestamp + " AND websiteId in (" + ids.toString() + ") "
			+ " GROUP BY `websiteId`";
		return getSQLQueryResult(query, statsClient);
	}

	/**
	 * Aggregates per website over a rolling window: rows dated within the last three days, plus
	 * rows from the fourth day back whose hour is at or after the current hour of day. At 14:00,
	 * for example, rows from four days ago count only for hours 14 and later.
	 */
	public List<WebsiteStatistics> getLastThreeDaysStats(DBInfo statsClient) throws DaoException {
		// Only the current hour of day is read from this calendar, for the hour bound in the
		// query.
		Calendar calendar = Calendar.getInstance();
		String query = "SELECT "
			+ "    `websiteId`, "
			+ "   SUM(`totalSessions`) AS `totalSessions`, "
			+ "   SUM(`totalPageviews`) AS `totalPageviews`, "
			+ "   SUM(`allowanceused`) AS `allowanceused`, "
			+ "   MAX(`uniquePages`) AS `uniquePages`, "
			+ "   MAX(`uniqueForms`) AS `uniqueForms`, "
			+ "   MAX(`uniqueResources`) AS `uniqueResources`, "
			+ "   AVG(`avgCompressed`) AS `avgCompressed`, "
			+ "   AVG(`avgUncompressed`) AS `avgUncompressed`, "
			+ "   AVG(`exitCallPerc`) AS `exitCallPerc`, "
			+ "   AVG(`isPlayable`) AS `isPlayable`, "
			+ "   AVG(`incompleteHtml`) AS `incompleteHtml`, "
			+ "   AVG(`incompletePatch`) AS `incompletePatch`, "
			+ "   AVG(`incompleteBase64Element`) AS `incompleteBase64Element`, "
			+ "   AVG(`incompleteSize`) AS `incompleteSize`, "
			+ "   AVG(`unsupportedBrowser`) AS `unsupportedBrowser`, "
			+ "   AVG(`missingJourney`) AS `missingJourney`, "
			+ "   AVG(`maxJourneySize`) AS `maxJourneySize`, "
			+ "   AVG(`discarded_pages`) AS `discarded_pages`, "
			+ "   AVG(`discarded_perf`) AS `discarded_perf`, "
			+ "   AVG(`discarded_click`) AS `discarded_click`, "
			+ "   AVG(`discarded_scroll`) AS `discarded_scroll`, "
			+ "   AVG(`discarded_resperf`) AS `discarded_resperf`, "
			+ "   AVG(`discarded_goal`) AS `discarded_goal`, "
			+ "   AVG(`discarded_leadinfo`) AS `discarded_leadinfo`, "
			+ "   AVG(`discarded_leadscore`) AS `discarded_leadscore`, "
			+ "   AVG(`discarded_integration`) AS `discarded_integration`, "
			+ "   AVG(`discarded_error`) AS `discarded_error`, "
			+ "   AVG(`discarded_httperror`) AS `discarded_httperror`, "
			+ "   AVG(`discarded_html`) AS `discarded_html`, "
			+ "   AVG(`discarded_patch`) AS `discarded_patch`, "
			+ "   AVG(`avgProcessingDelta`) AS `avgProcessingDelta`, "
			+ "   AVG(`avgProcessingTime`) AS `avgProcessingTime`, "
			+ "   AVG(`avgDataVersion`) AS `avgDataVersion`, "
			+ "   AVG(`scriptVersion`) AS `scriptVersion`, "
			+ "   AVG(`missingPv`) AS `missingPv`, "
			+ "   AVG(`missingData`) AS `missingData` "
			+ " FROM "
			+ "   `server_stats`.`website_stats` "
			+ "WHERE "
			+ "   `totalPageviews` > 0 "
			+ "       AND (UNIX_TIMESTAMP(`date`) > (UNIX_TIMESTAMP() - 86400 * 3) "
			+ "OR (UNIX_TIMESTAMP(`date`) > (UNIX_TIMESTAMP() - 86400 * 4) AND hour>=" + calendar.get(Calendar.HOUR_OF_DAY) + "))" + "GROUP BY `websiteId`";
		return getSQLQueryResult(query, statsClient);
	}

	/**
	 * Builds the statistics row for the previous hour of one website and saves it, but only when
	 * the account connection is alive and no row with that key exists yet. In every other case the
	 * returned entity carries only the key, not stored or computed values.
	 */
	public WebsiteStatistics getWebsiteSessionStats(String account, int websiteId, boolean logStats, DBInfo accountClient, DBInfo statsClient) throws DaoException {
		Calendar calendar = Calendar.getInstance();
		// The key uses the previous full hour, so its date and hour match those getStats looks up
		// one hour later.
		calendar.add(Calendar.HOUR, -1);
		WebsiteStatistics stats = new WebsiteStatistics();
		WebsiteStatisticsPK pk = new WebsiteStatisticsPK();
		pk.setAccount(account);
		pk.setWebsiteId(websiteId);
		pk.setDate(calendar.getTime());
		pk.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		stats.setWebsiteStatisticsPK(pk);

		// The yyyy-MM-dd format is used both for the previous-day lookup and for the date in the
		// request_stats filter.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar previousDay = Calendar.getInstance();
		previousDay.add(Calendar.DAY_OF_MONTH, -1);

		if (isConnectionAlive(accountClient, 0)) {
			// Skips all the queries when a row already exists for this account, website, date and
			// hour, so a repeated call within the same hour writes nothing.
			WebsiteStatistics saved = getById(pk, statsClient);
			if (saved == null) {

				/*
				 * Query the session table for tracking details
				 */
				String query = "select sum(fs.gzipsize)/sum(fs.pvallowanceused) as avgCompressed, sum(fs.rawsize)/sum(fs.pvallowanceused) as avgUncompressed, sum(s.pagecount) as totalPageviews, sum(fs.pvallowanceused) as allowanceused"
					+ " FROM #propertydb#.da_session s JOIN #propertydb#.da_session_filedata fs ON (s.id = fs.id)"
					+ " where s.status = 2 and s.websiteid="
					+ websiteId + " and fs.closingtime > UNIX_TIMESTAMP()-3600";
				// Each query fills only the fields named by its aliases, and merge folds them into
				// the one accumulating entity, so the order of the queries decides which value
				// wins if two of them set the same field.
				mergeResults(query, stats, accountClient);

				// Each alias is the share of flagged sessions in the last hour that have one bit
				// of journeyflags set. Sessions with no flags are excluded, so, for example, 3 of
				// 12 flagged sessions with bit 8 set gives incompleteHtml 0.25.
				query = "select "
					+ "sum(if(s.journeyflags & 1, 1, 0)) / count(*) AS isPlayable, sum(if(s.journeyflags & 2, 1, 0)) / count(*) as deleted, sum(if(s.journeyflags & 4, 1, 0)) / count(*) as inProgress, "
					+ "sum(if(s.journeyflags & 8, 1, 0)) / count(*) as incompleteHtml, sum(if(s.journeyflags & 16, 1, 0)) / count(*) as incompletePatch, sum(if(s.journeyflags & 32, 1, 0)) / count(*) as incompleteBase64Element, "
					+ "sum(if(s.journeyflags & 64, 1, 0)) / count(*) as incompleteSize, sum(if(s.journeyflags & 128, 1, 0)) / count(*) as unsupportedBrowser, sum(if(s.journeyflags & 256, 1, 0)) / count(*) as finished, "
					+ "sum(if(s.journeyflags & 512, 1, 0)) / count(*) as missingJourney, sum(if(s.journeyflags & 1024, 1, 0)) / count(*) as maxJourneySize"
					+ " from #propertydb#.da_session s JOIN #propertydb#.da_session_filedata fs ON (s.id = fs.id) where s.journeyflags != 0 and s.websiteid=" + websiteId + " " + " and fs.closingtime > UNIX_TIMESTAMP()-3600";
				mergeResults(query, stats, accountClient);

				// Carries the collection period forward from yesterday's row plus one day.
				// Yesterday at 4 makes today 5.
				query = "select collectionPeriod + 1 as collectionPeriod from website_stats where websiteid = " + websiteId + " and date='" + sdf.format(previousDay.getTime())
					+ "' limit 1";
				mergeResults(query, stats, statsClient);
				// A zero here means yesterday had no row or held zero, so the count starts at one
				// day.
				if (stats.getCollectionPeriod() == 0d) {
					stats.setCollectionPeriod(1d);
				}

				// Unlike the first two queries, this window and the later ones also require
				// closingtime to be before now.
				query = "select count(*) as totalSessions from #propertydb#.da_session_filedata fs "
					+ " where fs.closingtime > UNIX_TIMESTAMP()-3600 AND fs.closingtime < UNIX_TIMESTAMP() AND fs.websiteid=" + websiteId;
				mergeResults(query, stats, accountClient);

				// The unique counts are totals for the website, not limited to the hour.
				query = "select count(*) as uniquePages from #propertydb#.da_page where websiteid=" + websiteId;
				mergeResults(query, stats, accountClient);

				query = "select count(*) as uniqueForms from #propertydb#.da_form where websiteid=" + websiteId;
				mergeResults(query, stats, accountClient);

				query = "select count(*) as uniqueResources from #propertydb#.da_resource where websiteid=" + websiteId;
				mergeResults(query, stats, accountClient);

				// Averages the delay from session start to file creation and the time from
				// creation to closing, both in the units of the stored columns, over file data
				// closed in the last hour.
				query = "SELECT SUM(fs.creationtime - s.starttime) / COUNT(*) as avgProcessingDelta,  SUM(fs.closingtime - fs.creationTime) / COUNT(*) as avgProcessingTime, sum(fs.data_version)/count(*) as avgDataVersion, sum(fs.pvMissing)/count(*) as missingPv FROM #propertydb#.da_session_filedata fs join #propertydb#.da_session s on (fs.id=s.id) WHERE fs.closingtime > UNIX_TIMESTAMP()-3600 AND fs.closingtime < UNIX_TIMESTAMP() AND fs.websiteid="
					+ websiteId;
				mergeResults(query, stats, accountClient);

				query = "SELECT SUM(exitReceived) / COUNT(*) as exitCallPerc, SUM(missingData) / COUNT(*) as missingData FROM #propertydb#.da_pageview_metadata pvm JOIN #propertydb#.da_page_view pv on (pvm.id=pv.id) JOIN #propertydb#.da_session_filedata fs ON (pv.sessionid = fs.id) WHERE fs.closingtime > UNIX_TIMESTAMP()-3600 AND fs.closingtime < UNIX_TIMESTAMP() AND fs.websiteid="
					+ websiteId;
				mergeResults(query, stats, accountClient);

				// Divides the sessions of one non-empty scriptVersion by all sessions closed in
				// the hour. 80 of 100 gives 0.8. With several versions, limit 1 keeps one group
				// and the query sets no order.
				stats.setScriptVersion(getDoubleResult(
					"select count(*)/(select count(*) from #propertydb#.da_session_filedata where closingtime > UNIX_TIMESTAMP()-3600 AND closingtime < UNIX_TIMESTAMP() AND websiteid = fs.websiteid) as myValue from #propertydb#.da_session_filedata fs where scriptVersion <> '' AND fs.closingtime > UNIX_TIMESTAMP()-3600 AND fs.closingtime < UNIX_TIMESTAMP() AND fs.websiteid="
					+ websiteId + " group by scriptVersion limit 1", accountClient));

				// Discard rates come from request_stats on the stats connection and are gathered
				// only when the caller asks for them.
				if (logStats) {
					// Filters on the key's own date and hour, so the rates describe the same hour
					// as the rest of the row.
					String timeWhere = "date = '" + sdf.format(pk.getDate()) + "' and websiteid=" + websiteId + " and hour =" + pk.getHour();
					// Each subquery returns discarded divided by the total of processed and
					// discarded for one request type. 5 discarded and 95 processed gives 0.05.
					query = "select "
						+ "(select discarded /(processed+discarded) FROM server_stats.request_stats where " + timeWhere + " and type='page')  as discarded_page\n"
						+ ", (select discarded /(processed+discarded) FROM server_stats.request_stats where " + timeWhere + " and type='scrollinfo')  as discarded_scroll \n"
						+ ", (select discarded /(processed+discarded) FROM server_stats.request_stats where " + timeWhere + " and type='click')  as discarded_click \n"
						+ ", (select discarded /(processed+discarded) FROM server_stats.request_stats where " + timeWhere + " and type='perf')  as discarded_perf \n"
						+ ", (select discarded /(processed+discarded) FROM server_stats.request_stats where " + timeWhere + " and type='resperf')  as discarded_resperf\n"
						+ ", (select discarded /(processed+discarded) FROM server_stats.request_stats where " + timeWhere + " and type='goal')  as discarded_goal \n"
						+ ", (select discarded /(processed+discarded) FROM server_stats.request_stats where " + timeWhere + " and type='leadinfo')  as discarded_leadinfo\n"
						+ ", (select discarded /(processed+discarded) FROM server_stats.request_stats where " + timeWhere + " and type='leadscore')  as discarded_leadscore \n"
						+ ", (select discarded /(processed+discarded) FROM server_stats.request_stats where " + timeWhere + " and type='int')  as discarded_integration \n"
						+ ", (select discarded /(processed+discarded) FROM server_stats.request_stats where " + timeWhere + " and type='error')  as discarded_error \n"
						+ ", (select discarded /(processed+discarded) FROM server_stats.request_stats where " + timeWhere + " and type='httperror')  as discarded_httperror \n"
						+ ", (select discarded /(processed+discarded) FROM server_stats.request_stats where " + timeWhere + " and type='html')  as discarded_html \n"
						+ ", (select discarded /(processed+discarded) FROM server_stats.request_stats where " + timeWhere + " and type='multi')  as discardedMulti \n"
						+ ", (select discarded /(processed+discarded) FROM server_stats.request_stats where " + timeWhere + " and type='patch')  as discarded_patch from \n"
						+ "server_stats.request_stats where " + timeWhere;
					mergeResults(query, stats, statsClient);

				}

				// Written only in the branch where no saved row was found, so this method creates
				// rows and does not overwrite them.
				saveOrUpdateEntity(stats, null, statsClient);
			}

		}

		return stats;
	}

	/**
	 * Executes the query and merges the first result row into the stats passed to this method.
	 *
	 * @param query
	 *            the query which will return websitestats fields
	 */
	private void mergeResults(String query, WebsiteStatistics stats, DBInfo c) throws DaoException {
		List<WebsiteStatistics> result = getSQLQueryResult(query, c);

		// An empty result leaves stats unchanged, and rows after the first are ignored.
		if (!result.isEmpty()) {
			stats.merge(result.get(0));
		}
	}

}
