package com.dorvatix.services.uas;

import com.dorvatix.beans.BrowserData;

import cz.mallat.uasparser.OnlineUpdater;
import cz.mallat.uasparser.UASparser;
import cz.mallat.uasparser.UserAgentInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads browser, operating system and device from a user agent with the uasparser library and the
 * user-agent data bundled in its jar (no online update). The data is parsed once and the parser
 * shared by every instance and thread.
 */
public class UasParserService {

    private static final String ROBOT = "Robot";

    private static volatile UASparser parser;

    public BrowserData getBrowserData(String userAgent) throws IOException {
        UserAgentInfo info = getParser().parse(userAgent);
        BrowserData data = new BrowserData();
        data.setBrowserName(info.getUaFamily());
        data.setBrowserVersion(info.getBrowserVersionInfo());
        data.setOs(info.getOsName());
        data.setDeviceType(info.getDeviceType());
        data.setDeviceId(getDeviceId(info.getDeviceType()));
        data.setBot(ROBOT.equals(info.getType()));
        return data;
    }

    private static int getDeviceId(String deviceType) {
        if ("Smartphone".equals(deviceType) || "PDA".equals(deviceType) || "Wearable computer".equals(deviceType)) {
            return BrowserData.DEVICE_MOBILE;
        } else if ("Tablet".equals(deviceType)) {
            return BrowserData.DEVICE_TABLET;
        }
        return BrowserData.DEVICE_DESKTOP;
    }

    private static UASparser getParser() throws IOException {
        UASparser result = parser;
        if (result == null) {
            synchronized (UasParserService.class) {
                result = parser;
                if (result == null) {
                    InputStream in = OnlineUpdater.getVendoredInputStream();
                    if (in == null) {
                        throw new IOException("The user-agent data of uasparser is not on the classpath");
                    }
                    try {
                        // The base parser makes new matchers per call, so threads may share it (its
                        // matcher-caching subclasses leave the device type unset).
                        result = new UASparser(in);
                    } finally {
                        in.close();
                    }
                    parser = result;
                }
            }
        }
        return result;
    }
}
