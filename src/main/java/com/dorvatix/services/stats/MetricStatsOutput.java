/*
 * Converts metric statistics rows into the JSON-ready shape written to the stats file: one date
 * plus a list of MetricStat. Each entry copies the metric name from the row's key and the row's
 * six values.
 */
package com.dorvatix.services.stats;

import com.dorvatix.dao.filtering.entities.MetricsStats;
import com.dorvatix.dao.filtering.entities.MetricsStatsLatest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MetricStatsOutput {
	private Date date;
	private List<MetricStat> stats = new ArrayList<MetricStat>();
	
	/**
	 * The date is reassigned from each row's key, so it ends up as the last row's date; an empty
	 * list leaves it null and the stats list empty.
	 */
	public MetricStatsOutput(List<MetricsStats> stats) {
		for(MetricsStats stat : stats) {
			this.date = stat.getMetricsStatsPK().getDate();
			MetricStat metric = new MetricStat();
			metric.setName(stat.getMetricsStatsPK().getMetric());
			metric.setLowerFirstValue(stat.getLowerFirstValue());
			metric.setLowerSecondValue(stat.getLowerSecondValue());
			metric.setUpperFirstValue(stat.getUpperFirstValue());
			metric.setUpperSecondValue(stat.getUpperSecondValue());
			metric.setAverage(stat.getAverage());
			metric.setMedian(stat.getMedian());
			this.stats.add(metric);
		}
	}
	
	public MetricStatsOutput(List<MetricsStatsLatest> statsList, int websiteId) {
		for(MetricsStatsLatest stat : statsList) {
			// Every row sets the date to the current time, so the result is the time the last row
			// was processed, or null when there are no rows.
			this.date = new Date();
			MetricStat metric = new MetricStat();
			metric.setName(stat.getMetricsStatsPK().getMetric());
			metric.setLowerFirstValue(stat.getLowerFirstValue());
			metric.setLowerSecondValue(stat.getLowerSecondValue());
			metric.setUpperFirstValue(stat.getUpperFirstValue());
			metric.setUpperSecondValue(stat.getUpperSecondValue());
			metric.setAverage(stat.getAverage());
			metric.setMedian(stat.getMedian());
			this.stats.add(metric);
		}
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public List<MetricStat> getStats() {
		return stats;
	}

	public void setStats(List<MetricStat> stats) {
		this.stats = stats;
	}
	
	
}
