/*
 * Holds app settings read from a key-value map: display names, screen direction, language and
 * marketing area, with their integer codes declared as constants. The constructor pulls each key
 * through the base class helpers. It passes language and area through the two sanitize methods, so
 * the stored values are limited to declared codes. toMap writes the same five keys the constructor
 * reads, so a map produced by toMap can rebuild an instance with the same values.
 */
package com.telnorel.publishsdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 应用信息配置。
 */
public final class YGAppInfo extends YGEntityBase {
    /** 竖屏。 */
    public static final int DIRECTION_PORTRAIT = 1;
    /** 横屏。 */
    public static final int DIRECTION_LANDSCAPE = 0;
    /** 自动适配屏幕方向。 */
    public static final int DIRECTION_AUTOMATIC = -1;

    /** 简体中文。 */
    public static final int LANGUAGE_SIMPLIFIED_CHINESE = 0;
    /** 繁体中文。 */
    public static final int LANGUAGE_TRADITIONAL_CHINESE = 1;
    /** 英语。 */
    public static final int LANGUAGE_ENGLISH = 2;
    /** 泰语。 */
    public static final int LANGUAGE_THAI = 3;
    /** 韩语。 */
    public static final int LANGUAGE_KOREAN = 4;
    /** 法语。 */
    public static final int LANGUAGE_FRANCE = 5;
    /** 德语。 */
    public static final int LANGUAGE_GERMANY = 6;
    /** 西班牙语。 */
    public static final int LANGUAGE_SPAIN = 7;
    /** 印尼语。 */
    public static final int LANGUAGE_INDONESIA = 8;
    /** 自动选择语言。 */
    public static final int LANGUAGE_AUTOMATIC = -1;
    /** 中国大陆。 */
    public static final int MARKETING_AREA_CHINA = 0;
    /** 中国港澳台。 */
    public static final int MARKETING_AREA_HONGKONG_MACAO_TAIWAN = 1;
    /** 韩国。 */
    public static final int MARKETING_AREA_KOREA = 2;
    /** 东南亚。 */
    public static final int MARKETING_AREA_SOUTH_EAST_ASIA = 3;
    /** 北美。 */
    public static final int MARKETING_AREA_NORTH_AMERICA = 4;
    /** Daliangshan 地区。 */
    public static final int MARKETING_AREA_DALIANGSHAN = 100;
    /** Fengzhicun 地区。 */
    public static final int MARKETING_AREA_FENGZHICUN = 101;
    /** Sakura 地区。 */
    public static final int MARKETING_AREA_SAKURA = 102;

    /**
     * Fields are set only in the constructor; the class offers getters but no setters.
     */
    private String name;
    private String shortName;
    /**
     * Stored as read, with DIRECTION_LANDSCAPE (0) when the key is absent; unlike language and
     * area it is not checked against the declared constants.
     */
    private int direction;
    private int language;
    private int marketingArea;

    public YGAppInfo(Map<String, ?> origin) {
        super(origin);
        this.name = optString(origin, "name");
        this.shortName = optString(origin, "shortName");
        this.direction = optInt(origin, "direction", DIRECTION_LANDSCAPE);
        // An absent key gives -1, which passes the sanitize check unchanged.
        this.language = sanitizeLanguage(optInt(origin, "language", LANGUAGE_AUTOMATIC));
        // Example: marketingArea 100 is kept, while 99 matches no constant and is stored as 0; an
        // absent key defaults to 0 directly.
        this.marketingArea = sanitizeMarketingArea(optInt(origin, "marketingArea", MARKETING_AREA_CHINA));
    }

    public int getDirection() {
        return direction;
    }

    /**
     * Always one of the ten declared language codes, because the constructor sanitizes the value
     * before storing it.
     */
    public int getLanguage() {
        return language;
    }

    public int getMarketingArea() {
        return marketingArea;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    @Override
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, so serialized output lists the keys in the order
        // written here.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("name", name);
        map.put("shortName", shortName);
        map.put("direction", direction);
        map.put("language", language);
        map.put("marketingArea", marketingArea);
        return map;
    }

    // ==================== 内部工具 ====================

    private static int sanitizeLanguage(int value) {
        // Keeps only the declared codes, -1 through 8. Any other code, e.g. 9, becomes
        // LANGUAGE_AUTOMATIC.
        if (value == LANGUAGE_AUTOMATIC
                || value == LANGUAGE_SIMPLIFIED_CHINESE
                || value == LANGUAGE_TRADITIONAL_CHINESE
                || value == LANGUAGE_ENGLISH
                || value == LANGUAGE_THAI
                || value == LANGUAGE_KOREAN
                || value == LANGUAGE_FRANCE
                || value == LANGUAGE_GERMANY
                || value == LANGUAGE_SPAIN
                || value == LANGUAGE_INDONESIA) {
            return value;
        }
        return LANGUAGE_AUTOMATIC;
    }

    /**
     * Follows the same pattern as sanitizeLanguage but with a different fallback: undeclared codes
     * map to a concrete area rather than to an automatic value.
     */
    private static int sanitizeMarketingArea(int value) {
        // Keeps only the declared areas, 0 through 4 and 100 to 102. Any other code becomes
        // MARKETING_AREA_CHINA.
        if (value == MARKETING_AREA_CHINA
                || value == MARKETING_AREA_HONGKONG_MACAO_TAIWAN
                || value == MARKETING_AREA_KOREA
                || value == MARKETING_AREA_SOUTH_EAST_ASIA
                || value == MARKETING_AREA_NORTH_AMERICA
                || value == MARKETING_AREA_DALIANGSHAN
                || value == MARKETING_AREA_FENGZHICUN
                || value == MARKETING_AREA_SAKURA) {
            return value;
        }
        return MARKETING_AREA_CHINA;
    }
}
