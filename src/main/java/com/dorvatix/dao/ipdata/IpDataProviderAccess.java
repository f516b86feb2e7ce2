package com.dorvatix.dao.ipdata;

import com.dorvatix.exceptions.DaoException;
import com.dorvatix.logging.DILogger;
import com.dorvatix.utils.Settings;

import com.maxmind.db.Reader;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.model.IspResponse;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * IP lookups in the MaxMind databases under Settings.getMaxMindDBLocation(): GeoIP2-City.mmdb for
 * the country and GeoIP2-ISP.mmdb for ISP and organisation. One instance is shared; load() looks
 * at the files at most once a minute and reopens a database whose file changed (the MaxMind
 * update rewrites them while the processor runs). The databases are read into memory, so a file
 * being rewritten never affects an open reader. A database that is missing or cannot be read
 * leaves its values "" (logged) until its file changes; once a reader is open, a file that goes
 * missing or cannot be read keeps that reader in use.
 */
public class IpDataProviderAccess {

    private static final DILogger LOG = new DILogger(IpDataProviderAccess.class.getName());

    private static final String CITY_DB = "GeoIP2-City.mmdb";
    private static final String ISP_DB = "GeoIP2-ISP.mmdb";
    private static final long CHECK_INTERVAL_MILLIS = 60000L;
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

    private static IpDataProviderAccess instance;

    private Database city = new Database(CITY_DB);
    private Database isp = new Database(ISP_DB);
    private long lastCheck;

    private IpDataProviderAccess() {
    }

    public static synchronized IpDataProviderAccess load() throws DaoException {
        if (instance == null) {
            instance = new IpDataProviderAccess();
        }
        long now = System.currentTimeMillis();
        if (instance.lastCheck == 0L || now - instance.lastCheck >= CHECK_INTERVAL_MILLIS) {
            instance.lastCheck = now;
            instance.city.refresh();
            instance.isp.refresh();
        }
        return instance;
    }

    /**
     * The provider data of the address; an address that is not an IP literal or that the
     * databases do not hold gives "" values.
     */
    public IpData query(String ip) throws DaoException {
        IpData data = new IpData();
        InetAddress address = toAddress(ip);
        if (address == null) {
            return data;
        }
        try {
            DatabaseReader cityReader = city.reader;
            if (cityReader != null) {
                Optional<CityResponse> response = cityReader.tryCity(address);
                if (response.isPresent() && response.get().getCountry().getIsoCode() != null) {
                    data.setCountryCode(response.get().getCountry().getIsoCode());
                }
            }
            DatabaseReader ispReader = isp.reader;
            if (ispReader != null) {
                Optional<IspResponse> response = ispReader.tryIsp(address);
                if (response.isPresent()) {
                    data.setIsp(valueOf(response.get().getIsp()));
                    data.setCompany(valueOf(response.get().getOrganization()));
                }
            }
        } catch (IOException | GeoIp2Exception e) {
            throw new DaoException(e);
        }
        data.setCompanyFlag(!"".equals(data.getCompany()) && !data.getCompany().equals(data.getIsp()) ? 1 : 0);
        return data;
    }

    private static String valueOf(String value) {
        return value == null ? "" : value;
    }

    /**
     * The address for an IPv4 or IPv6 literal, else null; host names are never resolved.
     */
    private static InetAddress toAddress(String ip) {
        if (ip == null) {
            return null;
        }
        String value = ip.trim();
        if (!IPV4.matcher(value).matches() && !IPV6.matcher(value).matches()) {
            return null;
        }
        try {
            return InetAddress.getByName(value);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * One database file and the reader opened from it, with the file's modification time and
     * length at that moment.
     */
    private static final class Database {

        private String name;
        private volatile DatabaseReader reader;
        private String stamp;

        Database(String name) {
            this.name = name;
        }

        void refresh() {
            File file = new File(Settings.getMaxMindDBLocation(), name);
            String current = file.isFile() ? file.lastModified() + ":" + file.length() : "missing";
            if (current.equals(stamp)) {
                return;
            }
            stamp = current;
            if (!file.isFile()) {
                LOG.severe("IP database " + file.getPath() + " not found");
                return;
            }
            try {
                // A replaced reader is not closed: other threads may still be querying it, and
                // in memory mode it holds no file.
                reader = new DatabaseReader.Builder(file).fileMode(Reader.FileMode.MEMORY).build();
                LOG.info("IP database " + file.getPath() + " loaded");
            } catch (IOException e) {
                LOG.severe("Cannot read IP database " + file.getPath(), e);
            }
        }
    }
}
