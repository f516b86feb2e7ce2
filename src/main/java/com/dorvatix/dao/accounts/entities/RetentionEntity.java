package com.dorvatix.dao.accounts.entities;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The retention settings of one account, as the account service's GetRetentionValues answer
 * gives them: {accountNumber, additional: {retention: {playbackRetention}}, websites: [ids]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RetentionEntity {

    private String accountNumber;
    private Additional additional;
    private List<Integer> websites;

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public Additional getAdditional() {
        return additional;
    }

    public void setAdditional(Additional additional) {
        this.additional = additional;
    }

    public List<Integer> getWebsites() {
        return websites;
    }

    public void setWebsites(List<Integer> websites) {
        this.websites = websites;
    }

    /**
     * The account's additional settings; only the retention part is read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Additional {

        private Retention retention;

        public Retention getRetention() {
            return retention;
        }

        public void setRetention(Retention retention) {
            this.retention = retention;
        }
    }

    /**
     * Retention periods, in days.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Retention {

        private int playbackRetention;

        public int getPlaybackRetention() {
            return playbackRetention;
        }

        public void setPlaybackRetention(int playbackRetention) {
            this.playbackRetention = playbackRetention;
        }
    }
}
