package com.dorvatix.beans;

/**
 * What the user agent of a hit tells: browser name and version, operating system, device type
 * (the parser's name, e.g. "Smartphone") with its device id as stored in da_session.mobile, and
 * whether the agent is a robot.
 */
public class BrowserData {

    public static final int DEVICE_DESKTOP = 0;
    public static final int DEVICE_MOBILE = 1;
    public static final int DEVICE_TABLET = 2;

    private String browserName;
    private String browserVersion;
    private String os;
    private String deviceType;
    private int deviceId;
    private boolean bot;

    public String getBrowserName() {
        return browserName;
    }

    public void setBrowserName(String browserName) {
        this.browserName = browserName;
    }

    public String getBrowserVersion() {
        return browserVersion;
    }

    public void setBrowserVersion(String browserVersion) {
        this.browserVersion = browserVersion;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isBot() {
        return bot;
    }

    public void setBot(boolean bot) {
        this.bot = bot;
    }
}
