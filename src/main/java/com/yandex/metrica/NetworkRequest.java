/*
 * Base for fire-and-forget HTTP requests. run checks shouldSkip, builds the URL from getUrl plus
 * the params map as a query string, and opens a connection with a 10-second connect and read
 * timeout. It reads only the status code, then disconnects. Subclasses supply getUrl and
 * isUuidMissing, and callers set baseUrl and add params before run; every exception is swallowed,
 * so a failed send leaves no trace.
 */
package com.yandex.metrica;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

abstract class NetworkRequest implements Runnable {

    private int timeout = 10 * 1000;
    private String method = "GET";

    protected Map<String, String> params = new HashMap<String, String>();
    protected String baseUrl = null;

    @Override
    public void run() {
        if (!shouldSkip()) {
            HttpURLConnection connection = null;
            try {
                final String url = buildQuery();
                connection = (HttpURLConnection) ((new URL(url)).openConnection());

                connection.setReadTimeout(timeout);
                connection.setConnectTimeout(timeout);
                connection.setRequestMethod(method);
                connection.setDoInput(true);
                connection.connect();
                // Calling getResponseCode makes the request actually go out and waits for the
                // status line; the returned code is discarded.
                connection.getResponseCode();
            } catch (Throwable e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    boolean shouldSkip() {
        return StringUtils.isEmpty(getUrl()) || isUuidMissing();
    }

    String buildQuery() {
        final StringBuilder builder = new StringBuilder(getUrl());
        // Parameters come out in HashMap iteration order, so their order in the query is
        // unspecified, and a null value is written as an empty string.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(entry.getKey())
                    .append("=")
                    .append(StringUtils.nullToEmpty(entry.getValue()))
                    .append("&");
        }
        // Drops the last character: normally the trailing '&'. With no params it drops the last
        // character of the URL itself, e.g. 'h/check_updates?' becomes 'h/check_updates'.
        return builder.substring(0, builder.length() - 1);
    }

    void setBaseUrl(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    abstract String getUrl();

    abstract boolean isUuidMissing();

    void addParam(final String key, final String value) {
        this.params.put(key, value);
    }
}
