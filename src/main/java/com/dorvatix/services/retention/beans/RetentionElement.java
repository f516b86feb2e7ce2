package com.dorvatix.services.retention.beans;

import java.util.List;

/**
 * The retention setting of one account: how many days of playback data its websites keep.
 */
public class RetentionElement {

    private String accountNumber;
    private int playbackRetention;
    private List<Integer> websites;

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    /**
     * Days of playback data kept.
     */
    public int getPlaybackRetention() {
        return playbackRetention;
    }

    public void setPlaybackRetention(int playbackRetention) {
        this.playbackRetention = playbackRetention;
    }

    public List<Integer> getWebsites() {
        return websites;
    }

    public void setWebsites(List<Integer> websites) {
        this.websites = websites;
    }
}
