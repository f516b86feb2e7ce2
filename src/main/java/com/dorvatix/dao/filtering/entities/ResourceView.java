package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * The resource timing of one resource in one page view: the standard PerformanceResourceTiming
 * values in milliseconds (sizes in bytes), null when the item did not carry them.
 */
@Table(name = "da_resource_view")
public class ResourceView {

    @Id
    private Long id;
    private Long resourceid;
    private long pageviewid;
    private int time;
    private Double startTime;
    private Double duration;
    private Double workerStart;
    private Double redirectStart;
    private Double redirectEnd;
    private Double fetchStart;
    private Double domainLookupStart;
    private Double domainLookupEnd;
    private Double connectStart;
    private Double connectEnd;
    private Double secureConnectionStart;
    private Double requestStart;
    private Double responseStart;
    private Double responseEnd;
    private Double transferSize;
    private Double encodedBodySize;
    private Double decodedBodySize;
}
