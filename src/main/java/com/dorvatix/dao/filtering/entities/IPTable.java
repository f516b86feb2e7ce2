package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

/**
 * What the account knows of one IP address, refreshed from the IP data provider once a day
 * (date is the day of the last refresh): its country, its ISP and company as classification ids
 * (0 when not classified), companyType ("Company" when a company is known, else "") and the line
 * speed.
 */
@Table(name = "da_iptable")
public class IPTable {

    public static final String COMPANY_TYPE = "Company";

    @Id
    private String ip;
    private Integer country;
    private int isp;
    private Integer company;
    private String companyType;
    private int lineSpeed;
    private Date date;

    public Integer getCountry() {
        return country;
    }

    public void setCountry(Integer country) {
        this.country = country;
    }

    public void setIsp(int isp) {
        this.isp = isp;
    }

    /**
     * The company to attach to the visitor's lead: 0 under doNotTrack or when none is known.
     */
    public int getCompanyId(boolean doNotTrack) {
        return doNotTrack || company == null ? 0 : company;
    }

    public String getCompanyType() {
        return companyType;
    }

    public void setLineSpeed(int lineSpeed) {
        this.lineSpeed = lineSpeed;
    }
}
