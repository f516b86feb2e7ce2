/*
 * Holds one metric's summary for the JSON stats file: the metric name, four bound values split
 * into lower and upper first and second, and the average and median. The values are boxed Double,
 * so each may be null. MetricStatsOutput fills every field from a stats row, and the getters
 * expose them for serialization.
 */
package com.dorvatix.services.stats;

public class MetricStat {
	private String name;
	private Double lowerFirstValue;
	private Double lowerSecondValue;
	private Double upperFirstValue;
	private Double upperSecondValue;
	private Double average;
	private Double median;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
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
