/*
 * Sends the share as a form POST over plain http, to the host and port stored in PTController, on
 * a new thread for each call. The reply must be JSON whose ret is 0. A non-zero ret becomes a
 * PTError carrying the server's own code and error text. No reply, or an unreadable one, becomes a
 * local code instead. The callback field is read only when the outcome is delivered.
 */
package com.ralnelia.lohsy.ljsomsh.facebook;

import android.content.Context;
import android.os.Handler;

import com.ralnelia.lohsy.ljsomsh.NetUtils;
import com.ralnelia.lohsy.ljsomsh.PTController;
import com.ralnelia.lohsy.ljsomsh.PTError;
import com.ralnelia.lohsy.ljsomsh.RequestCallback;

import org.json.JSONObject;

/**
 * Reports an activity share to the game server off the main thread, and calls back on it.
 */
public class ShareTask {
    private final Handler handler;
    private RequestCallback callback;

    public ShareTask(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void setRequestCallback(RequestCallback callback) {
        this.callback = callback;
    }

    public void share(String appid, String taskid, String packagename, String uid, String roleid, String serverid) {
        // Built on the caller's thread. A null value is sent as empty, so a null uid goes out as
        // "uid=". The test expects the server to refuse that with 1003.
        final String body = "appid=" + NetUtils.encode(appid) + "&taskid=" + NetUtils.encode(taskid)
                + "&packagename=" + NetUtils.encode(packagename) + "&uid=" + NetUtils.encode(uid)
                + "&roleid=" + NetUtils.encode(roleid) + "&serverid=" + NetUtils.encode(serverid);
        new Thread(new Runnable() {
            @Override
            public void run() {
                PTController controller = PTController.instance();
                String content = null;
                PTError error = null;
                try {
                    // If the game never put the port value, parseInt(null) throws before any
                    // request is made, and the result is code 100100.
                    content = NetUtils.request("POST", false, controller.getValue("mosdk_server_host"),
                            Integer.parseInt(controller.getValue("mosdk_server_port")),
                            "/platform/activity/share", "", body);
                    // NetUtils.request gives null on any failure. A null reply cannot be parsed,
                    // so it lands in the catch with content still null.
                    JSONObject jo = new JSONObject(content);
                    if (jo.getInt("ret") != 0) {
                        error = new PTError(jo.getInt("ret"), jo.getString("error"));
                    }
                } catch (Exception e) {
                    // 100100 means no reply came at all. 100101 means a reply came but could not
                    // be read: it was not JSON, had no ret, or had a non-zero ret without an error
                    // field.
                    error = new PTError(content == null ? 100100 : 100101, "bad or no answer: " + e);
                }
                // These are copied into finals because the anonymous Runnable can capture only
                // final or effectively final locals.
                final String result = content;
                final PTError failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On success onFinish gets 0 and the raw reply text, not the parsed JSON.
                        // With no callback set, the outcome is dropped.
                        if (callback != null && failure == null) {
                            callback.onFinish(0, result);
                        } else if (callback != null) {
                            callback.onError(failure);
                        }
                    }
                });
            }
        }).start();
    }
}
