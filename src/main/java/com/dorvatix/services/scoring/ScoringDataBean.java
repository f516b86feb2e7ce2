/*
 * Carries the account, lead, browser lead, session and website ids through the scoring calls.
 * ScoringService reads websiteId to pick the rules. It treats an intLeadId of 0 as an unknown
 * lead, resolves it from the session, and writes it back here. The two-argument constructor leaves
 * intLeadId and intSessionId at 0 and browserLead null.
 */
package com.dorvatix.services.scoring;

public class ScoringDataBean {

   private String accountId;
   /**
    * 0 means no lead yet, which makes the scoring loops look up the session given by intSessionId.
    */
   private int intLeadId;
   private String browserLead;
   private long intSessionId;
   private Integer websiteId;

   public ScoringDataBean(String accountId, Integer websiteId) {
      this.accountId = accountId;
      this.websiteId = websiteId;
   }

   public ScoringDataBean(String accountId, int intLeadId, String browserLead, long intSessionId, Integer websiteId) {
      this.accountId = accountId;
      this.intLeadId = intLeadId;
      this.browserLead = browserLead;
      this.intSessionId = intSessionId;
      this.websiteId = websiteId;
   }

   public String getAccountId() {
      return accountId;
   }

   public void setAccountId(String accountId) {
      this.accountId = accountId;
   }

   public int getIntLeadId() {
      return intLeadId;
   }

   public void setIntLeadId(int intLeadId) {
      this.intLeadId = intLeadId;
   }

   public String getBrowserLead() {
      return browserLead;
   }

   public void setBrowserLead(String browserLead) {
      this.browserLead = browserLead;
   }

   public long getIntSessionId() {
      return intSessionId;
   }

   public void setIntSessionId(long intSessionId) {
      this.intSessionId = intSessionId;
   }

   public Integer getWebsiteId() {
      return websiteId;
   }

   public void setWebsiteId(Integer websiteId) {
      this.websiteId = websiteId;
   }
}
