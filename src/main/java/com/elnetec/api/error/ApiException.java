package com.elnetec.api.error;

/**
 * An error answered by the chat backend: the server's error code and its message.
 */
public class ApiException extends Exception {

    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ApiException(String message) {
        this(-1, message);
    }

    public int getCode() {
        return code;
    }
}
