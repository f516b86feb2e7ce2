package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Table;

/**
 * Percentiles of one page-view metric over a window of days, per website and device: the 1st and
 * 10th (lower), 90th and 99th (upper) percentiles, the median and the average. A row with no
 * values records that the calculation found no data.
 */
@Table(name = "da_metrics_stats")
public class MetricsStats {

    @EmbeddedId
    private MetricsStatsPK metricsStatsPK;
    private Double lowerFirstValue;
    private Double lowerSecondValue;
    private Double upperFirstValue;
    private Double upperSecondValue;
    private Double average;
    private Double median;

    public MetricsStats() {
    }

    public MetricsStats(MetricsStatsPK pk) {
        this.metricsStatsPK = pk;
    }

    public MetricsStatsPK getMetricsStatsPK() {
        return metricsStatsPK;
    }

    public void setMetricsStatsPK(MetricsStatsPK metricsStatsPK) {
        this.metricsStatsPK = metricsStatsPK;
    }

    public Double getLowerFirstValue() {
        return lowerFirstValue;
    }

    public void setLowerFirstValue(Double lowerFirstValue) {
        this.lowerFirstValue = lowerFirstValue;
    }

    public Double getLowerSecondValue() {
        return lowerSecondValue;
    }

    public void setLowerSecondValue(Double lowerSecondValue) {
        this.lowerSecondValue = lowerSecondValue;
    }

    public Double getUpperFirstValue() {
        return upperFirstValue;
    }

    public void setUpperFirstValue(Double upperFirstValue) {
        this.upperFirstValue = upperFirstValue;
    }

    public Double getUpperSecondValue() {
        return upperSecondValue;
    }

    public void setUpperSecondValue(Double upperSecondValue) {
        this.upperSecondValue = upperSecondValue;
    }

    public Double getAverage() {
        return average;
    }

    public void setAverage(Double average) {
        this.average = average;
    }

    public Double getMedian() {
        return median;
    }

    public void setMedian(Double median) {
        this.median = median;
    }
}
