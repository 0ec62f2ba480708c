/*
 * Report status codes for waiting, succeeded and failed; the constant UPSUCESS maps to the code
 * "upsuccess".
 */
package kd.tmc.sar.common.enums;

/**
 * 上报状态
 */
public enum UpStatusEnum {
    WAITUP("waitup"), UPSUCESS("upsuccess"), UPFAIL("upfail");

    private final String value;

    UpStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
