/*
 * ShareTask calls exactly one of these two methods per request, on the main thread.
 */
package com.ralnelia.lohsy.ljsomsh;

public interface RequestCallback {
    void onFinish(int code, Object result);

    void onError(PTError error);
}
