/*
 * Enum with one constant, SYSTEM, whose getValue returns the stored code "1".
 */
package kd.tmc.sar.common.enums;

/**
 * 数据来源
 */
public enum BillSourceEnum {
    SYSTEM("1");

    private final String value;

    BillSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
