/*
 * Enum with the single query-date option YESTERDAY, stored as the code "yesterday".
 */
package kd.tmc.sar.common.enums;

/**
 * 查询日期
 */
public enum TradeDateEnum {
    YESTERDAY("yesterday");

    private final String value;

    TradeDateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
