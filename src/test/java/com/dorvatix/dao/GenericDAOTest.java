package com.dorvatix.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvatix.TestSupport;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.LeadDAO;
import com.dorvatix.dao.filtering.MetricsPageviewDAO;
import com.dorvatix.dao.filtering.MetricsStatsDAO;
import com.dorvatix.dao.filtering.PageviewMetadataDAO;
import com.dorvatix.dao.filtering.entities.Lead;
import com.dorvatix.dao.filtering.entities.MetricsPageview;
import com.dorvatix.dao.filtering.entities.MetricsStats;
import com.dorvatix.dao.filtering.entities.MetricsStatsPK;
import com.dorvatix.dao.stats.WebsiteStatsDAO;
import com.dorvatix.dao.stats.entities.WebsiteStatistics;
import com.dorvatix.dao.stats.entities.WebsiteStatisticsPK;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.services.filtering.PageFilter;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The generic DAO against MariaDB: insert, update and read by id, filterBy on a plain and an
 * embedded-key property, #propertydb# queries mapped onto entities, duplicate keys; and the
 * autowiring of a filter's DAOs and services.
 */
public class GenericDAOTest {

    private DBInfo c;

    @Before
    public void setUp() throws Exception {
        AccountInfo account = TestSupport.setUp();
        c = TestSupport.dbInfo(account);
    }

    @Test
    public void insertsThenUpdatesAndReadsById() throws Exception {
        LeadDAO dao = new LeadDAO(1);
        Lead lead = new Lead();
        lead.setBrowserLead("L1");
        lead.setScore(5);
        lead = dao.saveOrUpdateEntity(lead, null, c);
        assertNotNull("the generated id is set on the entity", lead.getId());
        lead.setScore(9);
        dao.saveOrUpdateEntity(lead, lead.getId(), c);
        assertEquals(9, dao.getById(lead.getId(), c).getScore());
        assertEquals("one row, updated in place", List.of("1"), TestSupport.query("select count(*) from #db#.da_lead"));
        assertNull(dao.getById(lead.getId() + 1, c));
    }

    @Test
    public void compositeKeysAndDuplicates() throws Exception {
        MetricsStatsDAO dao = new MetricsStatsDAO(1);
        MetricsStatsPK pk = new MetricsStatsPK(new Date(), 276, "clickNumber", 3);
        MetricsStats stats = new MetricsStats(pk);
        stats.setMedian(4d);
        dao.saveOrUpdateEntity(stats, null, c);
        assertEquals(Double.valueOf(4d), dao.getById(new MetricsStatsPK(new Date(), 276, "clickNumber", 3), c).getMedian());
        try {
            dao.saveOrUpdateEntity(new MetricsStats(pk), null, c);
            throw new AssertionError("a second insert of the same key must fail");
        } catch (DaoException e) {
            assertTrue(e.getFullMessage(), e.getFullMessage().contains("Duplicate entry"));
        }
    }

    @Test
    public void filtersByPlainAndEmbeddedProperties() throws Exception {
        MetricsPageviewDAO metrics = new MetricsPageviewDAO(1);
        MetricsPageview mp = new MetricsPageview();
        mp.setPageviewid(7L);
        mp.setSessionid(3L);
        metrics.save(mp, c);
        metrics.save(mp, c);
        assertEquals("save finds the row by pageviewid and updates it", 1, metrics.getSessionMetrics(3L, c).size());

        DBInfo stats = new DBInfo();
        stats.setDaAccount("server_stats");
        stats.setThreadId(1);
        WebsiteStatsDAO dao = new WebsiteStatsDAO(1);
        WebsiteStatistics row = new WebsiteStatistics();
        WebsiteStatisticsPK pk = new WebsiteStatisticsPK();
        pk.setAccount("da-10011");
        pk.setWebsiteId(276);
        pk.setDate(new Date());
        pk.setHour(1);
        row.setWebsiteStatisticsPK(pk);
        row.setCollectionPeriod(3d);
        dao.saveOrUpdateEntity(row, null, stats);
        // The date and websiteId properties live in the embedded key; a Date matches by day.
        Date start = dao.getCollectionStart(276, stats);
        assertEquals(3, Math.round((new Date().getTime() - start.getTime()) / 86400000d));
    }

    @Test
    public void mapsPropertyDatabaseQueriesOntoEntities() throws Exception {
        new PageviewMetadataDAO(1).save(42L, 2, 1, c);
        // The given query selects only pv.id joined over three #propertydb# tables; nothing matches.
        assertTrue(new PageviewMetadataDAO(1).getSessionPV(1L, c).isEmpty());
        try (java.sql.Statement st = c.getConnection().createStatement()) {
            st.execute("insert into `analytic_data_da-10011`.da_page_view (id, sessionid, pageid) values (42, 1, 1)");
        }
        assertEquals(Long.valueOf(42L), new PageviewMetadataDAO(1).getSessionPV(1L, c).get(0).getId());
    }

    @Test
    public void autowiresFilterDependenciesThroughTheHierarchy() throws Exception {
        PageFilter filter = new PageFilter(5);
        for (Class<?> type = PageFilter.class; type != Object.class; type = type.getSuperclass()) {
            for (Field f : type.getDeclaredFields()) {
                if (f.isAnnotationPresent(com.dorvatix.annotations.Autowired.class)) {
                    f.setAccessible(true);
                    assertNotNull(type.getSimpleName() + "." + f.getName(), f.get(filter));
                }
            }
        }
        Field dao = PageviewMetadataDAO.class.getDeclaredField("pageViewRetryDAO");
        dao.setAccessible(true);
        Field meta = PageFilter.class.getDeclaredField("pageviewMetadataDAO");
        meta.setAccessible(true);
        assertNotNull("DAOs are wired too", dao.get(meta.get(filter)));
    }
}
