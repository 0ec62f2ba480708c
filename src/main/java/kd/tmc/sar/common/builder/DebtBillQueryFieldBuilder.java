/*
 * Maps each of four debt bill type keys to the field names that a query reads from that bill, so
 * loans, bonds, payable drafts and letters of credit can be read through one set of getters.
 * Instances come only from the static factory, which picks a fixed set of names per type; each
 * object is immutable and holds nothing but those names.
 */
package kd.tmc.sar.common.builder;

/**
 * 各类债务单据的取数字段
 */
public class DebtBillQueryFieldBuilder {

    /**
     * Each field holds the name of a field on the source bill, not a value from it.
     */
    private final String billNo;
    private final String org;
    private final String company;
    private final String currency;
    private final String debtCapitalAmt;
    private final String creditor;
    private final String debtInterestRate;
    private final String bizData;
    private final String expireDate;
    private final String currentExpireDate;
    private final String currentExpireAmt;

    /**
     * Private so that the factory's fixed mappings are the only instances; the argument order
     * matches the field declarations.
     */
    private DebtBillQueryFieldBuilder(String billNo, String org, String company, String currency, String debtCapitalAmt,
                                      String creditor, String debtInterestRate, String bizData, String expireDate,
                                      String currentExpireDate, String currentExpireAmt) {
        this.billNo = billNo;
        this.org = org;
        this.company = company;
        this.currency = currency;
        this.debtCapitalAmt = debtCapitalAmt;
        this.creditor = creditor;
        this.debtInterestRate = debtInterestRate;
        this.bizData = bizData;
        this.expireDate = expireDate;
        this.currentExpireDate = currentExpireDate;
        this.currentExpireAmt = currentExpireAmt;
    }

    /**
     * Loans and bond issues share one mapping, with org used for both organisation and company.
     * The draft mapping points both expiry getters at draftbillexpiredate, and both capital and
     * current-expiry amount at amount; the letter-of-credit mapping reuses amount for the
     * current-expiry amount. The interest-rate name is an empty string for every type, and so are
     * both current-expiry names for loans and bonds. A null billType makes the string switch throw
     * NullPointerException; any other unlisted key throws IllegalArgumentException.
     */
    public static DebtBillQueryFieldBuilder getDebtBillQueryFieldObj(String billType) {
        switch (billType) {
            case "cfm_loanbill":
            case "cfm_loanbill_bond":
                return new DebtBillQueryFieldBuilder("billno", "org", "org", "currency", "drawamount", "textcreditor",
                        "", "bizdate", "expiredate", "", "");
            case "cdm_payablebill":
                return new DebtBillQueryFieldBuilder("billno", "drawerorg", "drawercompany", "currency", "amount", "receivername",
                        "", "issuedate", "draftbillexpiredate", "draftbillexpiredate", "amount");
            case "lc_lettercredit":
                return new DebtBillQueryFieldBuilder("billno", "org", "org", "currency", "amount", "benefiter",
                        "", "bizdate", "expiredate", "", "amount");
            default:
                throw new IllegalArgumentException("unknown debt bill type: " + billType);
        }
    }

    public String getBillNo() {
        return billNo;
    }

    public String getOrg() {
        return org;
    }

    public String getCompany() {
        return company;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDebtCapitalAmt() {
        return debtCapitalAmt;
    }

    public String getCreditor() {
        return creditor;
    }

    public String getDebtInterestRate() {
        return debtInterestRate;
    }

    public String getBizData() {
        return bizData;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public String getCurrentExpireDate() {
        return currentExpireDate;
    }

    public String getCurrentExpireAmt() {
        return currentExpireAmt;
    }
}
