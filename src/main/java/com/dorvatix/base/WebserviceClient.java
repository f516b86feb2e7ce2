package com.dorvatix.base;

import com.dorvatix.beans.AssetData;
import com.dorvatix.logging.DILogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Plain HTTP client for the account service RPC, the file server, the files web service, the
 * MaxMind update server and proxied assets (java.net.HttpURLConnection, with a connect timeout
 * of 5 s and a read timeout of 10 s).
 */
public class WebserviceClient {

    private static final DILogger LOG = new DILogger(WebserviceClient.class.getName());

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 10000;

    /**
     * GETs the url and returns the body, or null when the call fails or answers with a status
     * other than 2xx.
     * <p>
     * A refused connection is the one failure that is not turned into null: the
     * java.net.ConnectException is rethrown as it is, although this method declares no checked
     * exception, so that FileTransferService.getJourney's catch (ConnectException) can tell "file
     * server down, retry later" from a bad answer. Other callers see it as an unchecked throw.
     */
    public String get(String url) {
        try {
            return request(url, "GET", null);
        } catch (ConnectException e) {
            throw WebserviceClient.<RuntimeException>rethrow(e);
        } catch (IOException | RuntimeException e) {
            LOG.info("GET " + url + " failed: " + e);
            return null;
        }
    }

    /**
     * POSTs body as UTF-8 text and returns the answer, or null on any failure.
     */
    public String post(String url, String body) {
        try {
            return request(url, "POST", body);
        } catch (IOException | RuntimeException e) {
            LOG.info("POST " + url + " failed: " + e);
            return null;
        }
    }

    /**
     * POSTs content as UTF-8 text (large resource bodies); any failure or a status other than
     * 2xx is thrown.
     */
    public void apachePost(String url, String content) throws IOException {
        request(url, "POST", content);
    }

    /**
     * Downloads the url into a new temporary file in targetDir (created when missing). Returns
     * null when the server has nothing to send (HTTP 204 or an empty body).
     */
    public File getFile(String url, String targetDir) throws IOException {
        HttpURLConnection conn = open(url, "GET", null);
        int status = conn.getResponseCode();
        if (status == HttpURLConnection.HTTP_NO_CONTENT) {
            closeQuietly(conn.getInputStream());
            return null;
        }
        if (!isSuccess(status)) {
            closeQuietly(conn.getErrorStream());
            throw new IOException("HTTP " + status + " from " + url);
        }
        File dir = new File(targetDir);
        dir.mkdirs();
        File target = File.createTempFile("download-", ".tmp", dir);
        long bytes;
        try {
            InputStream in = conn.getInputStream();
            try {
                bytes = Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            target.delete();
            throw e;
        }
        if (bytes == 0) {
            target.delete();
            return null;
        }
        return target;
    }

    /**
     * GETs an asset with the given request headers and stores the body, gunzipped when the answer
     * is gzip encoded, as fileLocation/fileName. Returns null when the server answers with a
     * status other than 2xx or with 204; the asset then keeps its content type.
     */
    public AssetData getAsset(String url, Map<String, String> headers, String fileLocation, String fileName)
            throws IOException {
        HttpURLConnection conn = open(url, "GET", headers);
        int status = conn.getResponseCode();
        if (!isSuccess(status) || status == HttpURLConnection.HTTP_NO_CONTENT) {
            closeQuietly(status == HttpURLConnection.HTTP_NO_CONTENT ? conn.getInputStream() : conn.getErrorStream());
            return null;
        }
        File dir = new File(fileLocation);
        dir.mkdirs();
        File target = new File(dir, fileName);
        InputStream in = conn.getInputStream();
        try {
            InputStream body = "gzip".equalsIgnoreCase(conn.getContentEncoding()) ? new GZIPInputStream(in) : in;
            try {
                Files.copy(body, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                body.close();
            }
        } catch (IOException e) {
            closeQuietly(in);
            target.delete();
            throw e;
        }
        AssetData asset = new AssetData(target);
        asset.setContentType(conn.getContentType());
        return asset;
    }

    /**
     * Sends the request and returns the answer as text; a status other than 2xx is thrown as an
     * IOException.
     */
    private String request(String url, String method, String body) throws IOException {
        HttpURLConnection conn = open(url, method, null);
        if (body != null) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }
        int status = conn.getResponseCode();
        if (!isSuccess(status)) {
            closeQuietly(conn.getErrorStream());
            throw new IOException("HTTP " + status + " from " + url);
        }
        InputStream in = conn.getInputStream();
        try {
            return IOUtils.toString(in, charset(conn.getContentType()));
        } finally {
            in.close();
        }
    }

    private HttpURLConnection open(String url, String method, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return conn;
    }

    private static boolean isSuccess(int status) {
        return status >= 200 && status < 300;
    }

    /**
     * The charset named in a Content-Type value, else UTF-8.
     */
    private static Charset charset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.toLowerCase().startsWith("charset=")) {
                    try {
                        return Charset.forName(p.substring(8).replace("\"", "").trim());
                    } catch (IllegalArgumentException e) {
                        return StandardCharsets.UTF_8;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }

    /**
     * Throws e without the compiler's checked-exception check (E is inferred as
     * RuntimeException at the call site).
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable e) throws E {
        throw (E) e;
    }
}
