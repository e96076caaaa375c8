/*
 * Validates a YGPayInfo, fills in a missing product name and description, and turns the pay info
 * into the POST parameters for an order request. validatePayInfo returns the first problem as a
 * message, or null if there is none. fillProductInfo writes the coin name, product name and
 * description back into the pay info. buildPayParams takes role and zone fields from the pay info
 * and includes the product name and description only if they are set, for example by
 * fillProductInfo. Prices are parsed as BigDecimal, and an unparseable price counts as zero.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.internal.language.LocalizedStrings;
import com.telnorel.publishsdk.model.YGAppInfo;
import com.telnorel.publishsdk.model.YGPayInfo;
import com.telnorel.publishsdk.model.YGRoleInfo;
import com.telnorel.publishsdk.model.YGUser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PayParamBuilder {

    private int calcAmount(YGPayInfo payInfo, boolean withCoinRate) {
        BigDecimal price = parsePrice(payInfo);
        BigDecimal result = withCoinRate ? price.multiply(new BigDecimal(payInfo.getCoinRate())) : price;
        // intValue truncates toward zero: price "6.5" with coin rate 10 gives 65, and without the
        // rate gives 6.
        return result.intValue();
    }

    private String formatAmount(YGPayInfo payInfo) {
        BigDecimal price = parsePrice(payInfo);
        // Rounds half up to two decimals: "6" gives "6.00", "0.125" gives "0.13", and an
        // unparseable price gives "0.00".
        return price.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private void putIfNotEmpty(Map<String, String> params, String key, String value) {
        if (value != null && value.length() > 0) {
            params.put(key, value);
        }
    }

    private String buildCoinText(YGPayInfo payInfo) {
        // Only the default product type multiplies by the coin rate; card types show the plain
        // price as their count.
        boolean withCoinRate = payInfo.getProductType() == YGPayInfo.PRODUCT_DEFAULT;
        int amount = calcAmount(payInfo, withCoinRate);
        String coinName;
        switch (payInfo.getProductType()) {
            case YGPayInfo.PRODUCT_MONTH:
                coinName = "月卡";
                // Each card branch also stores its name as the pay info's coin name, so this
                // method changes the pay info. For example, PRODUCT_MONTH with price "30" yields
                // "30" followed by that name.
                payInfo.setCoinName(coinName);
                return amount + coinName;
            case YGPayInfo.PRODUCT_WEEK:
                coinName = "周卡";
                payInfo.setCoinName(coinName);
                return amount + coinName;
            case YGPayInfo.PRODUCT_QUARTER:
                coinName = "季卡";
                payInfo.setCoinName(coinName);
                return amount + coinName;
            case YGPayInfo.PRODUCT_YEAR:
                coinName = "年卡";
                payInfo.setCoinName(coinName);
                return amount + coinName;
            case YGPayInfo.PRODUCT_TERMLESS:
                coinName = "终身卡";
                payInfo.setCoinName(coinName);
                return amount + coinName;
            case YGPayInfo.PRODUCT_OTHER:
            case YGPayInfo.PRODUCT_OTHER1:
            case YGPayInfo.PRODUCT_OTHER2:
            case YGPayInfo.PRODUCT_OTHER3:
            case YGPayInfo.PRODUCT_OTHER4:
            case YGPayInfo.PRODUCT_OTHER5:
                coinName = "礼包";
                payInfo.setCoinName(coinName);
                // Gift-pack types return just the name, without any amount.
                return coinName;
            default:
                // An empty coin name is replaced by the default and stored on the pay info before
                // the amount is prefixed.
                if (payInfo.getCoinName().length() == 0) {
                    payInfo.setCoinName("游戏币");
                }
                return amount + payInfo.getCoinName();
        }
    }

    private BigDecimal parsePrice(YGPayInfo payInfo) {
        try {
            return new BigDecimal(payInfo.getProductPrice());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    private String validateRoleFields(YGPayInfo payInfo) {
        // Checks run in a fixed order and the first failure's message is returned: roleId,
        // roleName, zoneId, zoneName, level above 0, VIP level and balance not negative.
        if (payInfo.getRoleId().length() == 0) {
            return "支付信息中roleId不能为空";
        }
        if (payInfo.getRoleName().length() == 0) {
            return "支付信息中roleName不能为空";
        }
        if (payInfo.getZoneId().length() == 0) {
            return "支付信息中zoneId不能为空";
        }
        if (payInfo.getZoneName().length() == 0) {
            return "支付信息中zoneName不能为空";
        }
        if (payInfo.getRoleLevel() <= 0) {
            return "支付信息中roleLevel必须大于0";
        }
        if (payInfo.getRoleVipLevel() < 0) {
            return "支付信息中roleVipLevel不能小于0";
        }
        if (payInfo.getBalance() < 0.0f) {
            return "支付信息中balance不能小于0";
        }
        return null;
    }

    public Map<String, String> buildPayParams(YGPayInfo payInfo, YGUser user, YGRoleInfo roleInfo) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        putIfNotEmpty(params, "uid", user == null ? "" : user.getUserId());
        putIfNotEmpty(params, "roleid", payInfo.getRoleId());
        putIfNotEmpty(params, "rolename", payInfo.getRoleName());
        // Role and zone fields come from the pay info; numeric fields are always present because
        // they are formatted from numbers.
        putIfNotEmpty(params, "level", String.valueOf(payInfo.getRoleLevel()));
        putIfNotEmpty(params, "roleVipLevel", String.valueOf(payInfo.getRoleVipLevel()));
        putIfNotEmpty(params, "psname", payInfo.getZoneName());
        putIfNotEmpty(params, "psid", payInfo.getZoneId());
        putIfNotEmpty(params, "fightValue", payInfo.getFightValue());
        putIfNotEmpty(params, "amount", formatAmount(payInfo));
        putIfNotEmpty(params, "extinfo", payInfo.getExtendInfo());
        putIfNotEmpty(params, "orderType", payInfo.getOrderType());
        putIfNotEmpty(params, "productId", payInfo.getProductId());
        putIfNotEmpty(params, "productName", payInfo.getProductName());
        putIfNotEmpty(params, "productDesc", payInfo.getProductDesc());
        // productCount is always 1, the product type is sent as both productType and paytype, and
        // productId is repeated as cp_sku.
        putIfNotEmpty(params, "productCount", String.valueOf(1));
        putIfNotEmpty(params, "productType", String.valueOf(payInfo.getProductType()));
        putIfNotEmpty(params, "paytype", String.valueOf(payInfo.getProductType()));
        putIfNotEmpty(params, "cp_sku", payInfo.getProductId());
        // sign is added directly, so the key is present even when its value is empty.
        params.put("sign", payInfo.getSign());
        return params;
    }

    public void fillProductInfo(YGPayInfo payInfo, YGAppInfo appInfo) {
        // Only blank fields are filled; the description is derived after the name, so blank name
        // and description both get generated values.
        if (payInfo.getProductName().length() == 0) {
            payInfo.setProductName(buildCoinText(payInfo));
        }
        if (payInfo.getProductDesc().length() == 0) {
            payInfo.setProductDesc("购买" + payInfo.getProductName());
        }
    }

    public String validatePayInfo(YGPayInfo payInfo, YGUser user, YGRoleInfo roleInfo) {
        if (payInfo == null) {
            return "支付信息为空";
        }
        if (user == null) {
            return LocalizedStrings.getInstance().getString("not_login_pay");
        }
        String roleError = validateRoleFields(payInfo);
        if (roleError != null) {
            return roleError;
        }
        if (payInfo.getProductId().length() == 0) {
            return "支付信息中productId不能为空";
        }
        // compareTo ignores scale, so "0", "0.00" and an unparseable price are all rejected.
        if (parsePrice(payInfo).compareTo(BigDecimal.ZERO) <= 0) {
            return "支付信息中productPrice必须大于0";
        }
        if (payInfo.getCoinRate() <= 0) {
            return "支付信息中coinRate必须大于0";
        }
        return null;
    }
}
