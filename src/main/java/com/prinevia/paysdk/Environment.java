/*
 * Single-constant enum pairing an integer code with a base server address; BaseRequest reads that
 * address when it loads and again in init().
 */
package com.prinevia.paysdk;

/**
 * Server environment. The code is compared with the "environment" value of a channel, and the
 * server address is where BaseRequest sends its requests.
 */
public enum Environment {
    LIVE(1, "https://pay.prinevia.example");

    private int code;
    private String serverUrl;

    private Environment(int code, String serverUrl) {
        this.code = code;
        this.serverUrl = serverUrl;
    }

    public int getCode() {
        return code;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
