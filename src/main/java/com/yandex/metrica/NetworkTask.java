/*
 * Holds one HTTP exchange for a network task. Subclasses fill in the url, payload and encoding in
 * prepareRequest, the sender stores the reply code and body, and then handleResponse acts on them.
 */
package com.yandex.metrica;

abstract class NetworkTask {
    private String encoding;
    private String url;
    private byte[] payload;
    /**
     * Starts at 1, and only setPayload changes it, to 2, so 2 means a body was attached.
     */
    private int state = 1;
    private int responseCode;
    private byte[] response;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public abstract boolean prepareRequest();

    public abstract boolean handleResponse();

    public int getState() {
        return state;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        state = 2;
        this.payload = payload;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public byte[] getResponse() {
        return response;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}
