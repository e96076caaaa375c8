/*
 * Parses the order-creation reply from raw JSON. The title comes from the response object, while
 * order number, server id, product id and the sdk block are read only when the reply succeeds and
 * carries data. On failure every string stays empty and the sdk JSON stays null.
 */
package com.telnorel.publishsdk.model;

import org.json.JSONObject;

/**
 * 下单回执。
 */
public final class YGPayOrder extends YGResponseEntity {

    /** 订单已关闭。 */
    public static final int PAY_CLOSED = 30010;

    private String orderId = "";
    private String sign = "";
    private String productId = "";
    private String customServerId = "";
    private String wpu = "";
    private String uow = "";
    private String title = "";
    private JSONObject jsonSdk;

    public YGPayOrder(String rawJson) {
        super(rawJson);
        JSONObject response = getResponse();
        JSONObject data = getJsonData();
        if (response != null) {
            title = response.optString("title", "");
        }
        if (isSuccess() && data != null) {
            orderId = data.optString("orderno", "");
            customServerId = data.optString("sid", "");
            productId = data.optString("productId", "");
            jsonSdk = data.optJSONObject("sdk");
            if (jsonSdk != null) {
                sign = jsonSdk.optString("sign", "");
                // productId is first taken from data and then overridden by sdk.product_id when
                // present. For example, data "p1" with sdk "p2" gives "p2"; with no product_id in
                // sdk it stays "p1".
                productId = jsonSdk.optString("product_id", productId);
                wpu = jsonSdk.optString("wpu", "");
                uow = jsonSdk.optString("uow", "");
            }
        }
    }

    public String getCustomServerId() {
        return customServerId;
    }

    public JSONObject getJsonSDK() {
        return copyJson(jsonSdk);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getSign() {
        return sign;
    }

    public String getTitle() {
        return title;
    }

    public String getUow() {
        return uow;
    }

    public String getWpu() {
        return wpu;
    }
}
