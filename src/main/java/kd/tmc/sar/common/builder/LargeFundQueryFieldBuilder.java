/*
 * Describes, for each of four large-fund sources, which entity to query and which of its fields
 * hold the organisation, date, bill number, bank, paid and received amounts, counterparty,
 * currency and remark. The factory builds one immutable instance per source key. fields() joins
 * those names, with id first, into the comma-separated select list that both static helpers
 * return. getBizBillSelectFields works backwards from an entity name by building each source in
 * turn and comparing entity names.
 */
package kd.tmc.sar.common.builder;

/**
 * 大额资金各数据来源的取数字段
 */
public class LargeFundQueryFieldBuilder {

    private final String entityName;
    private final String org;
    private final String tradeDate;
    private final String srcbillno;
    private final String acctBank;
    private final String payAmt;
    private final String recAmt;
    private final String oppUnit;
    private final String currency;
    private final String remark;

    private LargeFundQueryFieldBuilder(String entityName, String org, String tradeDate, String srcbillno, String acctBank,
                                       String payAmt, String recAmt, String oppUnit, String currency, String remark) {
        this.entityName = entityName;
        this.org = org;
        this.tradeDate = tradeDate;
        this.srcbillno = srcbillno;
        this.acctBank = acctBank;
        this.payAmt = payAmt;
        this.recAmt = recAmt;
        this.oppUnit = oppUnit;
        this.currency = currency;
        this.remark = remark;
    }

    /**
     * @param resource 数据来源：transdetail、bankjournal、paybill、recbill
     */
    public static LargeFundQueryFieldBuilder getFundQueryFieldObj(String resource) {
        switch (resource) {
            case "transdetail":
                // For bank transaction details the pay amount is the debit column and the receive
                // amount the credit column; the bank journal below swaps them, taking creditamount
                // as pay and debitamount as receive.
                return new LargeFundQueryFieldBuilder("bei_transdetail", "company", "bizdate", "detailid", "accountbank",
                        "debitamount", "creditamount", "oppunit", "currency", "description");
            case "bankjournal":
                return new LargeFundQueryFieldBuilder("cas_bankjournal", "org", "bookdate", "billno", "accountbank",
                        "creditamount", "debitamount", "oppunit", "currency", "description");
            case "paybill":
                // Pay and receive bills name one amount field for both the pay and receive slots,
                // so fields() lists that name twice for them.
                return new LargeFundQueryFieldBuilder("cas_paybill", "org", "paydate", "billno", "payeracctbank",
                        "actpayamt", "actpayamt", "payeename", "currency", "description");
            case "recbill":
                return new LargeFundQueryFieldBuilder("cas_recbill", "org", "bizdate", "billno", "accountbank",
                        "actrecamt", "actrecamt", "payername", "currency", "description");
            // A null resource throws NullPointerException from the string switch before this
            // branch is reached.
            default:
                throw new IllegalArgumentException("unknown large fund source: " + resource);
        }
    }

    /**
     * 业务单据查询字段：id、取数字段及金额字段
     */
    public static String getbizBillQueryFileds(LargeFundQueryFieldBuilder obj, String amtFields) {
        // amtFields is appended unchanged after the standard list; for paybill and amtFields "x"
        // the result starts "id,org,paydate,billno,payeracctbank,actpayamt,actpayamt" and ends
        // ",description,x". An empty amtFields stays an empty last element, so the string then
        // ends in a comma.
        return String.join(",", obj.fields(), amtFields);
    }

    /**
     * 资金用途匹配所需的业务单据查询字段
     */
    public static String getBizBillSelectFields(String entityName) {
        // Tries the sources in the fixed order transdetail, bankjournal, paybill, recbill and
        // returns the first whose entity name equals the argument exactly. The four entity names
        // differ, so at most one matches; a null entityName matches none and reaches the
        // exception.
        for (String resource : new String[]{"transdetail", "bankjournal", "paybill", "recbill"}) {
            LargeFundQueryFieldBuilder obj = getFundQueryFieldObj(resource);
            if (obj.entityName.equals(entityName)) {
                return obj.fields();
            }
        }
        throw new IllegalArgumentException("unknown large fund entity: " + entityName);
    }

    private String fields() {
        // Always ten names in this order, id first; a source whose pay and receive fields are the
        // same name yields a repeated column.
        return String.join(",", "id", org, tradeDate, srcbillno, acctBank, payAmt, recAmt, oppUnit, currency, remark);
    }

    public String getEntityName() {
        return entityName;
    }

    public String getOrg() {
        return org;
    }

    public String getTradeDate() {
        return tradeDate;
    }

    public String getSrcbillno() {
        return srcbillno;
    }

    public String getAcctBank() {
        return acctBank;
    }

    public String getPayAmt() {
        return payAmt;
    }

    public String getRecAmt() {
        return recAmt;
    }

    public String getOppUnit() {
        return oppUnit;
    }

    public String getCurrency() {
        return currency;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * Returns a fixed alias rather than a field of any source, the same for every instance.
     */
    public String getResultAmt() {
        return "resultAmt";
    }
}
