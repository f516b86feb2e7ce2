package com.dorvatix.dao.accounts;

import com.dorvatix.base.WebsiteFlags;
import com.dorvatix.base.WebserviceClient;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.Settings;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stores website settings at the account service (RPC base Settings.getRPCUrl()), which owns the
 * website model.
 */
public class ModelWebsiteDAO {

    private WebserviceClient webserviceClient;

    public ModelWebsiteDAO() {
        this.webserviceClient = new WebserviceClient();
    }

    /**
     * Switches the flag on for the website: SetWebsiteFlag/?id=&lt;websiteId&gt;&amp;flag=&lt;flag
     * name&gt;. A failed call, no answer or an answer containing "success: false" throws.
     */
    public void setWebsiteFlag(Integer websiteId, WebsiteFlags.flags flag) throws DaoException {
        String response;
        try {
            response = webserviceClient.get(Settings.getRPCUrl() + "SetWebsiteFlag/?id=" + websiteId
                    + "&flag=" + URLEncoder.encode(flag.name(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // WebserviceClient.get rethrows a refused connection unchecked.
            throw new DaoException(e);
        }
        if (response == null || response.contains("success: false")) {
            throw new DaoException(new Exception("Error while calling SetWebsiteFlag RPC: " + response));
        }
    }
}
