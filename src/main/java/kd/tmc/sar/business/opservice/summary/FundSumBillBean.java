/*
 * Holds the inputs and computed totals for one fund summary bill as plain mutable properties. The
 * first group identifies the reporting organisation, the bill status, the query date, the currency
 * and the content. The four totals (trade amount, large-trade count, converted amount and balance)
 * are set separately by the caller. Nothing is computed or checked here.
 */
package kd.tmc.sar.business.opservice.summary;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Every field starts as null, including the Integer count and the BigDecimal totals. Summing into
 * a total or unboxing the count before it is set throws a NullPointerException.
 */
public class FundSumBillBean {

    /**
     * The bean holds a reference to the record itself, so changes made through this reference
     * affect the same record.
     */
    private DynamicObject reportOrgSet;
    /**
     * Set independently of reportOrgSet. Nothing here keeps the two consistent.
     */
    private Long reportOrgId;
    private DynamicObject org;
    private String billStatusParam;
    /**
     * The setter keeps the caller's Date reference, so changing that Date later changes what
     * getQueryDate returns.
     */
    private Date queryDate;
    private Long transCurrency;
    private String reportContent;
    /* 交易总金额 */
    private BigDecimal sumTradeAmount;
    /* 大额交易笔数 */
    private Integer largeTradeNum;
    /* 折算总金额 */
    private BigDecimal sumConvertAmt;
    /* 资金总余额 */
    private BigDecimal sumBalanceAmount;

    public DynamicObject getReportOrgSet() {
        return reportOrgSet;
    }

    public void setReportOrgSet(DynamicObject reportOrgSet) {
        this.reportOrgSet = reportOrgSet;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public String getBillStatusParam() {
        return billStatusParam;
    }

    public void setBillStatusParam(String billStatusParam) {
        this.billStatusParam = billStatusParam;
    }

    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    public Long getTransCurrency() {
        return transCurrency;
    }

    public void setTransCurrency(Long transCurrency) {
        this.transCurrency = transCurrency;
    }

    public String getReportContent() {
        return reportContent;
    }

    public void setReportContent(String reportContent) {
        this.reportContent = reportContent;
    }

    public BigDecimal getSumTradeAmount() {
        return sumTradeAmount;
    }

    public void setSumTradeAmount(BigDecimal sumTradeAmount) {
        this.sumTradeAmount = sumTradeAmount;
    }

    public Integer getLargeTradeNum() {
        return largeTradeNum;
    }

    public void setLargeTradeNum(Integer largeTradeNum) {
        this.largeTradeNum = largeTradeNum;
    }

    public BigDecimal getSumConvertAmt() {
        return sumConvertAmt;
    }

    public void setSumConvertAmt(BigDecimal sumConvertAmt) {
        this.sumConvertAmt = sumConvertAmt;
    }

    public BigDecimal getSumBalanceAmount() {
        return sumBalanceAmount;
    }

    public void setSumBalanceAmount(BigDecimal sumBalanceAmount) {
        this.sumBalanceAmount = sumBalanceAmount;
    }
}
