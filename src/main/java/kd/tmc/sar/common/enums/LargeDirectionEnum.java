/*
 * Two direction options, ALL and PAY, each exposing its stored string code through getValue.
 */
package kd.tmc.sar.common.enums;

/**
 * 收支方向
 */
public enum LargeDirectionEnum {
    ALL("all"), PAY("pay");

    private final String value;

    LargeDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
