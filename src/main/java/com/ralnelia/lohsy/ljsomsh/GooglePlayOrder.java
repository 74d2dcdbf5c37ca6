/*
 * Describes one purchase for the order call. The three final fields fix what is bought and by
 * whom. The order id and test flag start as null and false, and are set later through the setters.
 */
package com.ralnelia.lohsy.ljsomsh;

/**
 * A Google Play order: what the game asks to buy, and what the server answered.
 */
public class GooglePlayOrder {
    private final String appId;
    private final String uid;
    private final String productId;
    private String orderId;
    private boolean test;

    public GooglePlayOrder(String appId, String uid, String productId) {
        this.appId = appId;
        this.uid = uid;
        this.productId = productId;
    }

    public String toRequestBody() {
        // Each value goes through NetUtils.encode, so a null field is sent as an empty value
        // rather than the text "null".
        return "appId=" + NetUtils.encode(appId) + "&uid=" + NetUtils.encode(uid)
                + "&productId=" + NetUtils.encode(productId);
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public boolean isTest() {
        return test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }
}
