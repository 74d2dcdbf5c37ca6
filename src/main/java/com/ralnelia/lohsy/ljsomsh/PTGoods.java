/*
 * Immutable product listing, built once from ten positional constructor arguments and read only
 * through getters.
 */
package com.ralnelia.lohsy.ljsomsh;

/**
 * A product that the game sells, as the product server lists it.
 */
public class PTGoods {
    private final String name;
    private final String channel;
    private final String locale;
    private final String title;
    private final String description;
    /**
     * The price is kept as the text given, such as "0.99" or "30", and is not parsed.
     */
    private final String price;
    private final String currencyCode;
    private final String currencySymbol;
    /**
     * A whole number with no fraction. In GameServerClientTest the 0.99 listing is expected to
     * carry 990000, which is the price times one million.
     */
    private final long priceMillion;
    private final String productId;

    /**
     * Nine of the ten parameters are Strings, so swapping two of them still compiles. Callers must
     * keep this exact order: name, channel, locale, title, description, price, currency code,
     * currency symbol, priceMillion, product id.
     */
    public PTGoods(String name, String channel, String locale, String title, String description,
            String price, String currencyCode, String currencySymbol, long priceMillion, String productId) {
        this.name = name;
        this.channel = channel;
        this.locale = locale;
        this.title = title;
        this.description = description;
        this.price = price;
        this.currencyCode = currencyCode;
        this.currencySymbol = currencySymbol;
        this.priceMillion = priceMillion;
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public String getChannel() {
        return channel;
    }

    public String getLocale() {
        return locale;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public long getPriceMillion() {
        return priceMillion;
    }

    public String getProductId() {
        return productId;
    }
}
