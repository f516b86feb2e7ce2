package com.dorvatix.dao.ipdata;

/**
 * What the IP data provider knows of an address: country ISO code, ISP and organisation
 * (company), each "" when unknown. companyFlag is non-zero when the organisation is a company of
 * its own, i.e. known and different from the ISP.
 */
public class IpData {

    private String countryCode = "";
    private String isp = "";
    private String company = "";
    private int companyFlag;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getIsp() {
        return isp;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public int getCompanyFlag() {
        return companyFlag;
    }

    public void setCompanyFlag(int companyFlag) {
        this.companyFlag = companyFlag;
    }
}
