package com.xd.sdk.trafficcontrol.common;

/**
 * An answer outside the HTTP 200–399 range, with the body the server sent.
 */
public class ServerError extends Exception {
    private final String body;
    private final int code;

    public ServerError(String body, int code) {
        super("HTTP " + code + ": " + body);
        this.body = body;
        this.code = code;
    }

    public String getBody() {
        return body;
    }

    public int getCode() {
        return code;
    }
}
