package com.dorvatix.dao.accounts;

import com.dorvatix.base.WebserviceClient;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.PropertyInfo;
import com.dorvatix.dao.accounts.entities.RetentionEntity;
import com.dorvatix.logging.DILogger;
import com.dorvatix.services.accounts.AccountException;
import com.dorvatix.services.crypto.EncryptionException;
import com.dorvatix.services.crypto.EncryptionService;
import com.dorvatix.utils.ProcessorUtils;
import com.dorvatix.utils.Settings;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the accounts, their websites and retention settings from the account service (RPC base
 * Settings.getRPCUrl()), and the license caps from the license file.
 * <p>
 * GetAccounts answers with unquoted names, e.g. {accounts: {18: {...}}, websites: {276: {...}},
 * dbServers: {8: {...}}, fileServer: {5621: {...}}}; org.json reads it. Each answer is also kept
 * as a local copy under Settings.getTempPath(), one file per list, for the threads that must not
 * call the service.
 */
public class AccountsWSDAO {

    private static final DILogger LOG = new DILogger(AccountsWSDAO.class.getName());

    private static final String CREDITED_COPY = "accounts-credited.json";
    private static final String ALL_COPY = "accounts-all.json";

    /**
     * Orders numeric keys by their value.
     */
    private static final Comparator<String> BY_NUMBER = new Comparator<String>() {
        public int compare(String o1, String o2) {
            return Integer.compare(ProcessorUtils.parseInt(o1), ProcessorUtils.parseInt(o2));
        }
    };

    private static final Object LICENSE_LOCK = new Object();
    private static License lastLicense;
    private static boolean licenseRead;

    private WebserviceClient webserviceClient;

    public AccountsWSDAO() {
        this.webserviceClient = new WebserviceClient();
    }

    /**
     * The credited accounts (onlyCredited) or all accounts, from the account service. The answer
     * is also stored as the local copy of that list.
     *
     * @return a new mutable list
     * @throws AccountException when the call fails or the answer has no accounts
     */
    public List<AccountInfo> getAccountList(boolean onlyCredited) throws AccountException {
        String response;
        try {
            response = webserviceClient.get(Settings.getRPCUrl() + "GetAccounts/?onlyCredited=" + onlyCredited);
        } catch (Exception e) {
            // WebserviceClient.get rethrows a refused connection unchecked.
            throw new AccountException(e);
        }
        if (response == null) {
            throw new AccountException(new Exception("Error while calling GetAccounts RPC: no answer"));
        }
        List<AccountInfo> accounts = parseAccounts(response);
        try {
            ProcessorUtils.writeAtomically(localCopy(onlyCredited), response);
        } catch (IOException e) {
            LOG.severe("Cannot write the local copy of the accounts", e);
        }
        return accounts;
    }

    /**
     * The list from the last answer kept locally; an empty list when there is no copy yet.
     *
     * @return a new mutable list, never null
     * @throws AccountException when the copy cannot be read or parsed
     */
    public List<AccountInfo> getAccountsFromLocalCopy(boolean onlyCredited) throws AccountException {
        File copy = localCopy(onlyCredited);
        if (!copy.isFile()) {
            return new ArrayList<AccountInfo>();
        }
        try {
            return parseAccounts(ProcessorUtils.read(copy));
        } catch (IOException e) {
            throw new AccountException(e);
        }
    }

    /**
     * The caps of the license file, decrypted by EncryptionService. refresh re-reads the file;
     * otherwise the license read last is returned (the file is read on the first call).
     *
     * @return the license, or null when there is no license text or it is not a license (JSON
     *         with useAccount, pageViewsAllowance and retentionAllowance)
     * @throws AccountException when the decryption service cannot be created
     */
    public License getLicense(boolean refresh) throws AccountException {
        synchronized (LICENSE_LOCK) {
            if (refresh || !licenseRead) {
                String plaintext;
                try {
                    plaintext = new EncryptionService().decryptLicense();
                } catch (EncryptionException e) {
                    throw new AccountException(e);
                }
                lastLicense = parseLicense(plaintext);
                licenseRead = true;
            }
            return lastLicense;
        }
    }

    /**
     * The retention settings per account (GetRetentionValues/, a JSON array); an empty list when
     * the call or its answer fails.
     */
    public List<RetentionEntity> getRetentionValues() {
        try {
            String response = webserviceClient.get(Settings.getRPCUrl() + "GetRetentionValues/");
            if (response == null) {
                LOG.severe("Error while calling GetRetentionValues RPC: no answer");
                return new ArrayList<RetentionEntity>();
            }
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
            List<RetentionEntity> values = mapper.readValue(response, new TypeReference<List<RetentionEntity>>() {
            });
            return values != null ? values : new ArrayList<RetentionEntity>();
        } catch (Exception e) {
            LOG.severe("Error while reading the retention values", e);
            return new ArrayList<RetentionEntity>();
        }
    }

    private static License parseLicense(String plaintext) {
        if (plaintext == null || plaintext.trim().isEmpty()) {
            LOG.info("No license could be read");
            return null;
        }
        try {
            JSONObject json = new JSONObject(plaintext.trim());
            return new License(json.getBoolean("useAccount"), json.getInt("pageViewsAllowance"),
                    json.getInt("retentionAllowance"));
        } catch (JSONException e) {
            LOG.severe("The license text is not valid: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the accounts, ordered by id, each with its websites (those whose accountId names it)
     * ordered by id.
     */
    private static List<AccountInfo> parseAccounts(String text) throws AccountException {
        try {
            JSONObject root = new JSONObject(text);
            JSONObject accounts = root.getJSONObject("accounts");
            JSONObject websites = root.optJSONObject("websites");
            JSONObject dbServers = root.optJSONObject("dbServers");
            JSONObject fileServers = root.optJSONObject("fileServer");

            List<String> accountKeys = new ArrayList<String>(accounts.keySet());
            Collections.sort(accountKeys, BY_NUMBER);
            List<String> websiteKeys = new ArrayList<String>();
            if (websites != null) {
                websiteKeys.addAll(websites.keySet());
                Collections.sort(websiteKeys, BY_NUMBER);
            }

            List<AccountInfo> list = new ArrayList<AccountInfo>();
            for (String key : accountKeys) {
                int accountId = ProcessorUtils.parseInt(key);
                JSONObject account = accounts.getJSONObject(key);

                List<PropertyInfo> properties = new ArrayList<PropertyInfo>();
                for (String websiteKey : websiteKeys) {
                    JSONObject website = websites.getJSONObject(websiteKey);
                    if (website.optInt("accountId") == accountId) {
                        properties.add(new PropertyInfo(website, account));
                    }
                }

                JSONObject dbServer = dbServers != null ? dbServers.optJSONObject(account.optString("dbServer", "")) : null;
                JSONObject fileServer = fileServers != null ? fileServers.optJSONObject(account.optString("fileServer", "")) : null;
                String fileServerHost = fileServer != null ? fileServer.optString("host", "") : "";

                list.add(new AccountInfo(accountId, account, dbServer, fileServerHost, properties));
            }
            return list;
        } catch (JSONException e) {
            throw new AccountException(e);
        }
    }

    private static File localCopy(boolean onlyCredited) {
        return new File(Settings.getTempPath(), onlyCredited ? CREDITED_COPY : ALL_COPY);
    }
}
