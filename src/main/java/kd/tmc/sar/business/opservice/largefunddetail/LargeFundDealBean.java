/*
 * Holds the values for one large-fund record as plain mutable properties, with no logic beyond
 * getters, setters and toString. The unprefixed fields describe the record as a whole, and the
 * fields prefixed with "e" form a second group of per-entry values. Callers fill an instance
 * through the setters and read it back through the getters. No field is checked or defaulted here:
 * every reference-typed field stays null until set, and combineGen starts as false.
 */
package kd.tmc.sar.business.opservice.largefunddetail;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Not thread-safe. An instance is meant to be filled and read by one caller.
 */
public class LargeFundDealBean {

    /**
     * Id values are boxed Longs, so each getter can return null. Unboxing one into a long before
     * it is set throws a NullPointerException.
     */
    private Long fundOrg;
    private Long org;
    /**
     * This is a primitive, so unlike the other fields it can never be null and reads false until
     * set.
     */
    private boolean combineGen;
    /**
     * The setter stores the caller's Date reference as is. Changing that Date object later also
     * changes what getTradeDate returns.
     */
    private Date tradeDate;
    private Long upCurrency;
    private String direction;
    /**
     * BigDecimal values keep the scale the caller gives them. Two amounts that differ only in
     * scale, such as 100 and 100.00, are not equal under equals.
     */
    private BigDecimal convertamt;
    private BigDecimal thresholdamt;
    private String oppunitType;
    private Long oppUnit;
    private String oppunitText;
    private Long funuse;
    private String resource;
    private String remark;
    private String combineVal;

    /**
     * The e-prefixed accessors are named geteCurrency and seteCurrency, so JavaBeans introspection
     * derives the property name eCurrency. Renaming them to getECurrency would change the derived
     * name to ECurrency and break any lookup by the current name.
     */
    private Long eCurrency;
    private BigDecimal eDetailamt;
    private BigDecimal eRate;
    private String eAgreedquotation;
    private BigDecimal eDiscountamt;
    private String eSource;
    private String eScrbillno;
    private String eDesc;

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getCombineVal() {
        return combineVal;
    }

    public void setCombineVal(String combineVal) {
        this.combineVal = combineVal;
    }

    public Long getFundOrg() {
        return fundOrg;
    }

    public void setFundOrg(Long fundOrg) {
        this.fundOrg = fundOrg;
    }

    public boolean isCombineGen() {
        return combineGen;
    }

    public void setCombineGen(boolean combineGen) {
        this.combineGen = combineGen;
    }

    public Date getTradeDate() {
        return tradeDate;
    }

    public void setTradeDate(Date tradeDate) {
        this.tradeDate = tradeDate;
    }

    public Long getUpCurrency() {
        return upCurrency;
    }

    public void setUpCurrency(Long upCurrency) {
        this.upCurrency = upCurrency;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public BigDecimal getConvertamt() {
        return convertamt;
    }

    public void setConvertamt(BigDecimal convertamt) {
        this.convertamt = convertamt;
    }

    public BigDecimal getThresholdamt() {
        return thresholdamt;
    }

    public void setThresholdamt(BigDecimal thresholdamt) {
        this.thresholdamt = thresholdamt;
    }

    public String getOppunitType() {
        return oppunitType;
    }

    public void setOppunitType(String oppunitType) {
        this.oppunitType = oppunitType;
    }

    public Long getOppUnit() {
        return oppUnit;
    }

    public void setOppUnit(Long oppUnit) {
        this.oppUnit = oppUnit;
    }

    public String getOppunitText() {
        return oppunitText;
    }

    public void setOppunitText(String oppunitText) {
        this.oppunitText = oppunitText;
    }

    public Long getFunuse() {
        return funuse;
    }

    public void setFunuse(Long funuse) {
        this.funuse = funuse;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long geteCurrency() {
        return eCurrency;
    }

    public void seteCurrency(Long eCurrency) {
        this.eCurrency = eCurrency;
    }

    public BigDecimal geteDetailamt() {
        return eDetailamt;
    }

    public void seteDetailamt(BigDecimal eDetailamt) {
        this.eDetailamt = eDetailamt;
    }

    public BigDecimal geteRate() {
        return eRate;
    }

    public void seteRate(BigDecimal eRate) {
        this.eRate = eRate;
    }

    public String geteAgreedquotation() {
        return eAgreedquotation;
    }

    public void seteAgreedquotation(String eAgreedquotation) {
        this.eAgreedquotation = eAgreedquotation;
    }

    public BigDecimal geteDiscountamt() {
        return eDiscountamt;
    }

    public void seteDiscountamt(BigDecimal eDiscountamt) {
        this.eDiscountamt = eDiscountamt;
    }

    public String geteSource() {
        return eSource;
    }

    public void seteSource(String eSource) {
        this.eSource = eSource;
    }

    public String geteScrbillno() {
        return eScrbillno;
    }

    public void seteScrbillno(String eScrbillno) {
        this.eScrbillno = eScrbillno;
    }

    public String geteDesc() {
        return eDesc;
    }

    public void seteDesc(String eDesc) {
        this.eDesc = eDesc;
    }

    /**
     * Builds a one-line dump in a fixed field order. String fields are wrapped in single quotes
     * and other values are appended bare, so a null prints as null. The org field is not included
     * in this output.
     */
    @Override
    public String toString() {
        return "LargeFundDealBean{" +
                "fundOrg=" + fundOrg +
                ", combineGen=" + combineGen +
                ", tradeDate=" + tradeDate +
                ", upCurrency=" + upCurrency +
                ", direction='" + direction + '\'' +
                ", convertamt=" + convertamt +
                ", thresholdamt=" + thresholdamt +
                ", oppunitType='" + oppunitType + '\'' +
                ", oppUnit=" + oppUnit +
                ", oppunitText='" + oppunitText + '\'' +
                ", funuse=" + funuse +
                ", resource='" + resource + '\'' +
                ", remark='" + remark + '\'' +
                ", combineVal='" + combineVal + '\'' +
                ", eCurrency=" + eCurrency +
                ", eDetailamt=" + eDetailamt +
                ", eRate=" + eRate +
                ", eAgreedquotation='" + eAgreedquotation + '\'' +
                ", eDiscountamt=" + eDiscountamt +
                ", eSource='" + eSource + '\'' +
                ", eScrbillno='" + eScrbillno + '\'' +
                ", eDesc='" + eDesc + '\'' +
                '}';
    }
}
