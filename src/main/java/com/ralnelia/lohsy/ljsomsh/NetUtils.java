/*
 * Holds the input checks and the one HTTP call that the SDK's server clients use. The four
 * validators return false for null instead of throwing, so callers can pass raw input. The encoder
 * produces form-encoded values that are joined with & into request bodies. The request method
 * blocks until the whole reply is read, so it must run off the main thread.
 */
package com.ralnelia.lohsy.ljsomsh;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class NetUtils {

    public static boolean isAccountValid(String account) {
        // matches() needs the whole string to fit, so an account must be 4 to 20 letters, digits
        // or underscores. "ab_9" passes, while "abc", "ab-c" and a 21-character name fail.
        return account != null && account.matches("[A-Za-z0-9_]{4,20}");
    }

    public static boolean isPasswordValid(String password) {
        // Any 6 to 20 non-whitespace characters are allowed, so "p@ss!1" passes and "pass 12"
        // fails on its space.
        return password != null && password.matches("\\S{6,20}");
    }

    public static boolean isEmailValid(String email) {
        // The domain needs at least one dot and a last label of two or more letters, so
        // "name@domain" and "@game.com" fail.
        return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}");
    }

    public static boolean isUidValid(String uid) {
        // Only digits, at least one, so an empty string fails; there is no length or range limit.
        return uid != null && uid.matches("\\d+");
    }

    public static String encode(String value) {
        try {
            // Form encoding turns a space into + and escapes +, / and =. For example, "a+b /="
            // becomes "a%2Bb+%2F%3D".
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every runtime to support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls the server and returns the response body, or null on any failure. A POST carries the
     * body form-encoded; the query, when not empty, goes after '?'.
     */
    public static String request(String method, boolean useHttps, String host, int port,
            String path, String query, String body) {
        HttpURLConnection conn = null;
        try {
            String file = (query == null || query.isEmpty()) ? path : path + "?" + query;
            conn = (HttpURLConnection) new URL(useHttps ? "https" : "http", host, port, file).openConnection();
            conn.setRequestMethod(method);
            if ("POST".equals(method)) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write((body == null ? "" : body).getBytes("UTF-8"));
                out.close();
            }
            // For an HTTP error status getInputStream throws, so a refused request also ends in
            // the catch and returns null, the same as a lost connection.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
            in.close();
            return data.toString("UTF-8");
        } catch (Exception e) {
            PTLog.error("request " + path + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
