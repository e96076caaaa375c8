/*
 * Payment request data that extends role info with product, currency and order fields. An instance
 * can be built empty and filled through setters, built from a key-value map, or copied from
 * another instance by round-tripping through toMap, whose keys include the inherited role entries.
 * Setters replace null strings with empty ones, and setOrderType replaces null or empty input with
 * "0".
 */
package com.telnorel.publishsdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 支付信息。
 */
public final class YGPayInfo extends YGRoleInfo {

    /** 默认类型。 */
    public static final int PRODUCT_DEFAULT = 0;
    /** 月卡。 */
    public static final int PRODUCT_MONTH = 1;
    /** 周卡。 */
    public static final int PRODUCT_WEEK = 2;
    /** 季卡。 */
    public static final int PRODUCT_QUARTER = 3;
    /** 年卡。 */
    public static final int PRODUCT_YEAR = 4;
    /** 终身卡。 */
    public static final int PRODUCT_TERMLESS = 5;
    /** 其他类型。 */
    public static final int PRODUCT_OTHER = 6;
    /** 扩展类型1。 */
    public static final int PRODUCT_OTHER1 = 7;
    /** 扩展类型2。 */
    public static final int PRODUCT_OTHER2 = 8;
    /** 扩展类型3。 */
    public static final int PRODUCT_OTHER3 = 9;
    /** 扩展类型4。 */
    public static final int PRODUCT_OTHER4 = 10;
    /** 扩展类型5。 */
    public static final int PRODUCT_OTHER5 = 11;

    /**
     * String fields start empty rather than null; orderType starts as "0", the same value used
     * whenever no order type is given.
     */
    private String productId = "";
    private String productName = "";
    private String productDesc = "";
    private String productPrice = "";
    private String coinName = "";
    private String extendInfo = "";
    private String orderType = "0";
    private int productType = PRODUCT_DEFAULT;
    /**
     * coinRate is 0 by default, both here and when the map lacks the key.
     */
    private int coinRate = 0;

    public YGPayInfo() {
    }

    public YGPayInfo(YGPayInfo other) {
        // Copies by serializing other with toMap and parsing the result, so every key toMap writes
        // carries over, including the role fields from super.toMap.
        this(other == null ? null : other.toMap());
    }

    public YGPayInfo(Map<String, ?> origin) {
        super(origin);
        this.productId = optString(origin, "productId");
        this.productName = optString(origin, "productName");
        this.productDesc = optString(origin, "productDesc");
        this.productPrice = optString(origin, "productPrice");
        // productType is not checked against the PRODUCT_ constants; any integer is kept.
        this.productType = optInt(origin, "productType", PRODUCT_DEFAULT);
        this.coinRate = optInt(origin, "coinRate", 0);
        this.coinName = optString(origin, "coinName");
        this.extendInfo = optString(origin, "extendInfo");
        String orderTypeValue = optString(origin, "orderType");
        // An empty orderType from the map is replaced by "0", the same rule setOrderType applies.
        this.orderType = orderTypeValue.isEmpty() ? "0" : orderTypeValue;
    }

    public String getCoinName() {
        return coinName;
    }

    public int getCoinRate() {
        return coinRate;
    }

    public String getExtendInfo() {
        return extendInfo;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public float getProductPriceValue() {
        // Example: "6.00" returns 6.0, "" returns 0 without parsing, and "abc" throws
        // NumberFormatException, which is caught and also gives 0.
        try {
            return productPrice.isEmpty() ? 0f : Float.parseFloat(productPrice);
        } catch (Exception ignored) {
            return 0f;
        }
    }

    public int getProductType() {
        return productType;
    }

    public void setCoinName(String coinName) {
        this.coinName = coinName == null ? "" : coinName;
    }

    public void setCoinRate(int coinRate) {
        this.coinRate = coinRate;
    }

    public void setExtendInfo(String extendInfo) {
        this.extendInfo = extendInfo == null ? "" : extendInfo;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType == null || orderType.isEmpty() ? "0" : orderType;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc == null ? "" : productDesc;
    }

    public void setProductId(String productId) {
        this.productId = productId == null ? "" : productId;
    }

    public void setProductName(String productName) {
        this.productName = productName == null ? "" : productName;
    }

    public void setProductPrice(String productPrice) {
        this.productPrice = productPrice == null ? "" : productPrice;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    @Override
    public Map<String, Object> toMap() {
        // Starts from the parent map so the role keys come first, then appends the payment keys;
        // the map constructor reads these same keys back.
        Map<String, Object> map = new LinkedHashMap<String, Object>(super.toMap());
        map.put("productId", productId);
        map.put("productName", productName);
        map.put("productDesc", productDesc);
        map.put("productPrice", productPrice);
        map.put("productType", productType);
        map.put("coinRate", coinRate);
        map.put("coinName", coinName);
        map.put("extendInfo", extendInfo);
        map.put("orderType", orderType);
        return map;
    }
}
