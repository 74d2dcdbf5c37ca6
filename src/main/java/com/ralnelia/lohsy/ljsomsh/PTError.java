/*
 * Immutable code and message pair handed to RequestCallback.onError. toString prints both, for
 * example PTError{code=1003, message=...}.
 */
package com.ralnelia.lohsy.ljsomsh;

public class PTError {
    private final int code;
    private final String message;

    public PTError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "PTError{code=" + code + ", message=" + message + "}";
    }
}
