/*
 * Holds one debt detail record and its source entries as plain mutable data. Each IDebtBillService
 * returns these beans from queryBizData, and ReportFundOrgDebtQueryDataService.genDebtDetailBill
 * copies every property into a new sar_debtdetail record. Each EntryEntity becomes one
 * src_entryentity row of that record. Nothing here validates, converts or defaults a value, so
 * every field stays null until a setter fills it.
 */
package kd.tmc.sar.business.opservice.debt;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class DebtDetailBillBean {
    /**
     * Id of the fund org. genDebtDetailBill writes it to fundorg, the same field that
     * deleteSaveBill filters on with the report org setting's primary key.
     */
    private Long fundOrg;
    /**
     * Written to bizdate. It is separate from startDate and endDate, which go to
     * reportperiod_startdate and reportperiod_enddate.
     */
    private Date bizDate;
    private Date startDate;
    private Date endDate;
    /**
     * billType through currentExpireDate are copied unchanged into the lowercase fields of the
     * same name on the new record, for example debtBillNo to debtbillno; no value is checked here.
     */
    private String billType;
    private String debtBillNo;
    private Long debtType;
    private Long debtOrg;
    private Long upCurrency;
    private BigDecimal debtCapitalAmt;
    private String creditorText;
    private BigDecimal debtInterestRate;
    private Date debtBizData;
    private Date expireDate;
    private BigDecimal currentExpireAmt;
    private Date currentExpireDate;
    /**
     * Must be non-null, even if empty, before the bean reaches genDebtDetailBill, because that
     * method loops over it without a null check; each element becomes one src_entryentity row.
     */
    private List<EntryEntity> srcEntryEntity;

    /**
     * One source document behind the debt record. genDebtDetailBill maps each property to the src_
     * field with the same suffix, for example srcBillNo to src_billno, and getStatusTs later
     * gathers those src_billno values from submitted or audited details.
     */
    public static class EntryEntity {
        /**单据类型*/
        private String srcBillType;
        /**源单单号billno*/
        private String srcBillNo;
        /**债务人*/
        private String srcDebtor;
        /**币种*/
        private Long srcCurrency;
        /**金额*/
        private BigDecimal srcAmount;
        /**债权人*/
        private String srcCreditor;
        /**起息日*/
        private Date srcStartDate;
        /**到期日*/
        private Date srcEndDate;

        public String getSrcBillType() {
            return srcBillType;
        }

        public void setSrcBillType(String srcBillType) {
            this.srcBillType = srcBillType;
        }

        public String getSrcBillNo() {
            return srcBillNo;
        }

        public void setSrcBillNo(String srcBillNo) {
            this.srcBillNo = srcBillNo;
        }

        public String getSrcDebtor() {
            return srcDebtor;
        }

        public void setSrcDebtor(String srcDebtor) {
            this.srcDebtor = srcDebtor;
        }

        public Long getSrcCurrency() {
            return srcCurrency;
        }

        public void setSrcCurrency(Long srcCurrency) {
            this.srcCurrency = srcCurrency;
        }

        public BigDecimal getSrcAmount() {
            return srcAmount;
        }

        public void setSrcAmount(BigDecimal srcAmount) {
            this.srcAmount = srcAmount;
        }

        public String getSrcCreditor() {
            return srcCreditor;
        }

        public void setSrcCreditor(String srcCreditor) {
            this.srcCreditor = srcCreditor;
        }

        public Date getSrcStartDate() {
            return srcStartDate;
        }

        public void setSrcStartDate(Date srcStartDate) {
            this.srcStartDate = srcStartDate;
        }

        public Date getSrcEndDate() {
            return srcEndDate;
        }

        public void setSrcEndDate(Date srcEndDate) {
            this.srcEndDate = srcEndDate;
        }
    }

    public Long getFundOrg() {
        return fundOrg;
    }

    public void setFundOrg(Long fundOrg) {
        this.fundOrg = fundOrg;
    }

    /**
     * Declared with the fully qualified java.util.Date, which is the same type as the imported
     * Date used by the other accessors.
     */
    public java.util.Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(java.util.Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getDebtBillNo() {
        return debtBillNo;
    }

    public void setDebtBillNo(String debtBillNo) {
        this.debtBillNo = debtBillNo;
    }

    public Long getDebtType() {
        return debtType;
    }

    public void setDebtType(Long debtType) {
        this.debtType = debtType;
    }

    public Long getDebtOrg() {
        return debtOrg;
    }

    public void setDebtOrg(Long debtOrg) {
        this.debtOrg = debtOrg;
    }

    public Long getUpCurrency() {
        return upCurrency;
    }

    public void setUpCurrency(Long upCurrency) {
        this.upCurrency = upCurrency;
    }

    public BigDecimal getDebtCapitalAmt() {
        return debtCapitalAmt;
    }

    public void setDebtCapitalAmt(BigDecimal debtCapitalAmt) {
        this.debtCapitalAmt = debtCapitalAmt;
    }

    public String getCreditorText() {
        return creditorText;
    }

    public void setCreditorText(String creditorText) {
        this.creditorText = creditorText;
    }

    public BigDecimal getDebtInterestRate() {
        return debtInterestRate;
    }

    public void setDebtInterestRate(BigDecimal debtInterestRate) {
        this.debtInterestRate = debtInterestRate;
    }

    public Date getDebtBizData() {
        return debtBizData;
    }

    public void setDebtBizData(Date debtBizData) {
        this.debtBizData = debtBizData;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public BigDecimal getCurrentExpireAmt() {
        return currentExpireAmt;
    }

    public void setCurrentExpireAmt(BigDecimal currentExpireAmt) {
        this.currentExpireAmt = currentExpireAmt;
    }

    public Date getCurrentExpireDate() {
        return currentExpireDate;
    }

    public void setCurrentExpireDate(Date currentExpireDate) {
        this.currentExpireDate = currentExpireDate;
    }

    /**
     * Returns the stored list itself, so adding to the returned list changes this bean's entries.
     */
    public List<EntryEntity> getSrcEntryEntity() {
        return srcEntryEntity;
    }

    /**
     * Stores the given reference without copying, so later changes to the caller's list show
     * through in this bean.
     */
    public void setSrcEntryEntity(List<EntryEntity> srcEntryEntity) {
        this.srcEntryEntity = srcEntryEntity;
    }
}
