package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Table;

/**
 * The latest MetricsStats of each metric and device of a website (one row per website, metric
 * and device; the key's date says which day it was calculated), used to rebuild the stats file.
 */
@Table(name = "da_metrics_stats_latest")
public class MetricsStatsLatest {

    @EmbeddedId
    private MetricsStatsPK metricsStatsPK;
    private Double lowerFirstValue;
    private Double lowerSecondValue;
    private Double upperFirstValue;
    private Double upperSecondValue;
    private Double average;
    private Double median;

    public MetricsStatsLatest() {
    }

    public MetricsStatsLatest(MetricsStats stats) {
        this.metricsStatsPK = stats.getMetricsStatsPK();
        this.lowerFirstValue = stats.getLowerFirstValue();
        this.lowerSecondValue = stats.getLowerSecondValue();
        this.upperFirstValue = stats.getUpperFirstValue();
        this.upperSecondValue = stats.getUpperSecondValue();
        this.average = stats.getAverage();
        this.median = stats.getMedian();
    }

    public MetricsStatsPK getMetricsStatsPK() {
        return metricsStatsPK;
    }

    public Double getLowerFirstValue() {
        return lowerFirstValue;
    }

    public Double getLowerSecondValue() {
        return lowerSecondValue;
    }

    public Double getUpperFirstValue() {
        return upperFirstValue;
    }

    public Double getUpperSecondValue() {
        return upperSecondValue;
    }

    public Double getAverage() {
        return average;
    }

    public Double getMedian() {
        return median;
    }
}
