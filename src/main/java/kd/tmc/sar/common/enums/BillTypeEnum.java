/*
 * Lists the four debt bill types by entity key and display name; the keys are the same four
 * strings the query-field builder and service factory switch on.
 */
package kd.tmc.sar.common.enums;

/**
 * 债务单据类型：值为单据标识
 */
public enum BillTypeEnum {
    CFM_LOANBILL("cfm_loanbill", "借款单"),
    CFM_LOANBILL_BOND("cfm_loanbill_bond", "债券发行"),
    CDM_PAYABLEBILL("cdm_payablebill", "应付票据"),
    LC_LETTERCREDIT("lc_lettercredit", "信用证");

    private final String value;
    private final String name;

    BillTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Linear scan over the constants comparing keys exactly; an unknown or null value returns null
     * instead of throwing.
     */
    public static String getNameByValue(String value) {
        for (BillTypeEnum billType : values()) {
            if (billType.value.equals(value)) {
                return billType.name;
            }
        }
        return null;
    }
}
