/*
 * Screens audited letter-of-credit bills into debt records for a large-fund report and describes
 * each one that passes. The screening is the same in billF7Evt and queryBizData. It converts each
 * bill's amount into a target currency and keeps bills at or above a threshold. Both the currency
 * and the threshold come from amtByOrg, chosen by the bill's matched debt type. billF7Evt turns
 * the kept ids into one id filter. queryBizData loads the kept bills and passes each to
 * dynamicObjectToBean to build a DebtDetailBillBean. billCloseCallBack writes one chosen bill into
 * a form model, much as dynamicObjectToBean fills a bean.
 */
package kd.tmc.sar.business.service.debt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.sar.business.opservice.debt.DebtDetailBillBean;
import kd.tmc.sar.common.builder.DebtBillQueryFieldBuilder;
import kd.tmc.sar.common.enums.BillTypeEnum;
import kd.tmc.sar.common.helper.LargeFundQueryHelper;
import kd.tmc.sar.common.helper.LargeFundUseMatchHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>信用证</p>
 *
 */
public class LcLetterCreditService implements IDebtBillService {

    /**
     * Only queryBizData logs: the filter, the row counts, the kept ids and the finished beans.
     */
    private static final Log LOGGER = LogFactory.getLog(LcLetterCreditService.class);

    /**
     * Appends exactly one QFilter to the caller's qFilters list, restricting id to the bills that
     * pass the threshold, and returns nothing else.
     */
    @Override
    public void billF7Evt(DynamicObject fundOrg, Date reportEndDate, Set<Long> orgSet, Set<String> statusTs, Map<Long, Pair<Long, BigDecimal>> amtByOrg, boolean offInternalLoan, Set<String> unitTextSet, List<QFilter> qFilters) {

        // Normalised report end, used only as the upper bound on modifytime.
        Date reportEndTime = DateUtils.getDataFormat(reportEndDate, false);

        Set<Long> filterIds = new HashSet<>();
        // Key 999L holds the default target currency and threshold and must be present, or getKey
        // fails. Each bill starts from it; it stays for bills whose debt type has no entry of its
        // own in amtByOrg.
        Pair<Long, BigDecimal> pair = amtByOrg.get(LargeFundQueryHelper.DEFAULT_KEY);
        Long upCurrency = pair.getKey();
        // The configured amount is scaled by Constants.TEN_THOUSAND before comparison, so
        // thresholds in amtByOrg are held in that larger unit.
        BigDecimal threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);


        // Only audited bills of the given orgs are considered.
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("org", "in", orgSet);
        // With offInternalLoan set, bills whose beneficiary type is bos_org are dropped, and so
        // are bills whose free-text beneficiary appears in unitTextSet.
        if (offInternalLoan) {
            qFilter.and("benefitertype", "!=", "bos_org");
            qFilter.and("benefiterother", "not in", unitTextSet);
        }
        // A bill modified after the report end, or already repealed or closed, is left out.
        qFilter.and("modifytime", "<=", reportEndTime).and("creditstatus", "not in", Arrays.asList("done_repeal", "done_close"));
        // Bill numbers in statusTs are excluded outright.
        qFilter.and("billno", "not in", statusTs);

        // Only id, org, currency and amount are read in the loop below; the full row set is also
        // handed to the debt-type matcher.
        DynamicObjectCollection lcBills = QueryServiceHelper.query("lc_lettercredit", "id, benefitertype, org, creditstatus, bizdate, applydate, creditno, remark, currency, amount", qFilter.toArray());
        // This maps bill id to its matched debt type. A bill with no match keeps the 999 default
        // currency and threshold.
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult("lc_lettercredit", lcBills);

        for (DynamicObject lcBill : lcBills) {
            // Resetting to the default on every pass matters: without it, an unmatched bill would
            // inherit the previous bill's overriding currency and threshold.
            upCurrency = pair.getKey();
            threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);
            DynamicObject debtType = matchResult.get(lcBill.getLong("id"));
            if (debtType != null) {
                // A debt type that is matched but not configured in amtByOrg leaves the default
                // currency and threshold in place.
                Pair<Long, BigDecimal> decimalPair = amtByOrg.get(debtType.getLong("id"));
                if (decimalPair != null) {
                    upCurrency = decimalPair.getKey();
                    threshold = decimalPair.getValue().multiply(Constants.TEN_THOUSAND);
                }
            }
            Long currency = lcBill.getLong("currency");
            // Rate from the bill's currency to the chosen target currency, looked up with the
            // bill's own org.
            BigDecimal rate = LargeFundQueryHelper.getRate(currency, upCurrency, lcBill.getLong("org"));
            BigDecimal srcAmt = lcBill.getBigDecimal("amount");
            // Only a converted amount below the threshold is skipped, so a bill equal to it is
            // kept. For example, with a threshold of 1,000,000, an amount of 150,000 at rate 7
            // gives 1,050,000, which is kept. compareTo ignores scale, so setScale(20) only rounds
            // the product.
            BigDecimal convertAmt = srcAmt.multiply(rate).setScale(20, RoundingMode.HALF_UP);
            if (convertAmt.compareTo(threshold) < 0) {
                continue;
            }
            filterIds.add(lcBill.getLong("id"));
        }

        // If no bill passes, the filter still goes in, with an empty id set.
        qFilters.add(new QFilter("id", "in", filterIds));

    }

    /**
     * Fills the form model from one selected bill of billType, reading its field names from the
     * DebtBillQueryFieldBuilder for that type. The model must already hold the report period dates
     * and fundorg.
     */
    @Override
    public void billCloseCallBack(String billType, DynamicObject resultData, IDataModel model) {

        DebtBillQueryFieldBuilder debtBillQueryFieldObj = DebtBillQueryFieldBuilder.getDebtBillQueryFieldObj(billType);

        // Start is normalised with true and end with false; together they bound the expiry window
        // checked against arrivals below.
        Date reportStartTime = DateUtils.getDataFormat((Date) model.getValue("reportperiod_startdate"), true);
        Date reportEndTime = DateUtils.getDataFormat((Date) model.getValue("reportperiod_enddate"), false);
        DynamicObject fundOrg = (DynamicObject) model.getValue("fundorg");

        // 1、设置“来源单据”值
        model.setValue("debtbillno", resultData.getString(debtBillQueryFieldObj.getBillNo()));

        // 2、设置“债务类型”值
        long debtType = 0L;
        // The single bill is wrapped in a collection so the batch matcher can be reused; its
        // result is keyed by bill id.
        DynamicObjectCollection resultDatas = new DynamicObjectCollection();
        resultDatas.add(resultData);
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult(billType, resultDatas);
        long id = resultData.getLong("id");
        DynamicObject billResult = matchResult.get(id);
        // With no match, debttype is written as 0.
        if (billResult != null) {
            debtType = billResult.getLong("id");
        }
        model.setValue("debttype", debtType);

        // 3、设置“债务企业”值
        model.setValue("debtorg", resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()));

        // 4、设置“债务本金”值
        DynamicObject fundThresholdInfo = LargeFundQueryHelper.getFundThresholdInfo(fundOrg);
        BigDecimal srcDebtCapitalAmt = resultData.getBigDecimal(debtBillQueryFieldObj.getDebtCapitalAmt());
        Long srcCurrency = resultData.getDynamicObject(debtBillQueryFieldObj.getCurrency()).getLong("id");
        // The target currency here is the fund org threshold info's currency, not the
        // per-debt-type currency used in screening. A bill whose debt type has its own currency
        // can therefore be converted differently here than in queryBizData.
        BigDecimal rate = LargeFundQueryHelper.getRate(srcCurrency, fundThresholdInfo.getLong("currency"), resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getLong("id"));
        // The product is stored unrounded.
        model.setValue("debtcapitalamt", srcDebtCapitalAmt.multiply(rate));

        // 5、设置“债权人”值
        model.setValue("creditortext", resultData.getString(debtBillQueryFieldObj.getCreditor()));

        // 6、设置“债务利率”值
        model.setValue("debtinterestrate", EmptyUtil.isEmpty(debtBillQueryFieldObj.getDebtInterestRate())? 0 : resultData.getBigDecimal(debtBillQueryFieldObj.getDebtInterestRate()));

        // 7、设置“债务起始日”值
        model.setValue("debtbizdata", resultData.getDate(debtBillQueryFieldObj.getBizData()));

        // 8、设置“到期日”值
        model.setValue("expiredate", resultData.getDate(debtBillQueryFieldObj.getExpireDate()));

        // These stay zero and null when no arrival falls in the report period.
        BigDecimal notRepayAmtSum = BigDecimal.ZERO;
        Date minRepaymentDate = null;
        // When the builder's creditor field is empty, benefiterother is used instead. resultData
        // must therefore carry that field.
        if (EmptyUtil.isEmpty(resultData.getString(debtBillQueryFieldObj.getCreditor()))) {
            model.setValue("creditortext", resultData.getString("benefiterother"));
        }

        // 查询对应的到单数据，到期日为空时取到单到期日
        QFilter arrivalFilter = new QFilter("lettercredit", "=", resultData.getLong("id"));
        // Arrivals of this letter of credit, excluding those whose status is arrival_register.
        arrivalFilter.and("arrivalstatus", "!=", "arrival_register");
        DynamicObjectCollection arrivalBills = QueryServiceHelper.query("lc_arrival", "id, arrivalamount, endpaydate", arrivalFilter.toArray());
        for (DynamicObject arrivalBill : arrivalBills) {
            // When the bill has no expiry of its own, every arrival overwrites expiredate. The
            // field ends with the last arrival's endpaydate, and each arrival is then compared
            // with its own date. When the bill has an expiry, only arrivals ending on that same
            // day can count.
            if (EmptyUtil.isEmpty(resultData.getDate(debtBillQueryFieldObj.getExpireDate()))) {
                model.setValue("expiredate", arrivalBill.getDate("endpaydate"));
            }
            // The expiry is read back from the model, so it reflects any overwrite just made.
            Date endPayDate = (Date) model.getValue("expiredate");
            // The start bound is inclusive, so an expiry on the period's first day is counted as
            // due in the period.
            if (DateUtils.isSameDay(endPayDate, arrivalBill.getDate("endpaydate"))
                    && !reportStartTime.after(endPayDate) && reportEndTime.after(endPayDate)) {
                // In the form, the due amount comes from the bill's current-expire field. Each
                // matching arrival replaces the value rather than adding to it; the earliest date
                // is kept.
                notRepayAmtSum = resultData.getBigDecimal(debtBillQueryFieldObj.getCurrentExpireAmt());
                // When the bill has its own expiry, every qualifying date falls on that one day,
                // so the minimum is simply that date.
                if (minRepaymentDate == null || endPayDate.before(minRepaymentDate)) {
                    minRepaymentDate = endPayDate;
                }
            }
        }
        // The due amount uses the same rate as the principal.
        notRepayAmtSum = notRepayAmtSum.multiply(rate);
        model.setValue("currentexpireamt", notRepayAmtSum);
        model.setValue("currentexpiredate", minRepaymentDate);

        // 13、设置“来源单据列表”值
        model.setValue("src_billtype", BillTypeEnum.getNameByValue(billType), 0);
        model.setValue("src_billno", resultData.getString(debtBillQueryFieldObj.getBillNo()), 0);
        model.setValue("src_debtor", resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getString("name"), 0);
        model.setValue("src_currency", srcCurrency, 0);
        model.setValue("src_amount", srcDebtCapitalAmt, 0);
        model.setValue("src_creditor", resultData.getString(debtBillQueryFieldObj.getCreditor()), 0);
        model.setValue("src_startdate", resultData.getDate(debtBillQueryFieldObj.getBizData()), 0);
        model.setValue("src_enddate", resultData.getDate(debtBillQueryFieldObj.getExpireDate()), 0);
    }

    /**
     * Runs the same screening as billF7Evt, but maps each kept id to the currency used in its
     * check. It then loads the kept bills and converts each through dynamicObjectToBean. dateMap
     * must hold reportperiod_enddate here, and the bizdate and period dates read later.
     */
    @Override
    public List<DebtDetailBillBean> queryBizData(DynamicObject reportOrgSet, Set<String> statusTs, Set<Long> orgSet, Map<Long, Pair<Long, BigDecimal>> amtByOrg, boolean offInternalLoan, Set<String> unitTextSet, Map<String, Date> dateMap) {
        List<DebtDetailBillBean> debtDetailBillBeanList = new ArrayList<>(16);

        Date reportEndTime = DateUtils.getDataFormat(dateMap.get("reportperiod_enddate"), false);

        // Bill id to the target currency chosen for it, so each bean is converted into the same
        // currency that admitted the bill.
        Map<Long, Long> filterIds = new HashMap<>();
        Pair<Long, BigDecimal> pair = amtByOrg.get(LargeFundQueryHelper.DEFAULT_KEY);
        Long upCurrency = pair.getKey();
        BigDecimal threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);


        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("org", "in", orgSet);
        if (offInternalLoan) {
            qFilter.and("benefitertype", "!=", "bos_org");
            qFilter.and("benefiterother", "not in", unitTextSet);
        }
        qFilter.and("modifytime", "<=", reportEndTime).and("creditstatus", "not in", Arrays.asList("done_repeal", "done_close"));
        qFilter.and("billno", "not in", statusTs);

        LOGGER.info("DebtDetail.lc_lettercredit.filter: {}", qFilter.toString());

        // This wider field list feeds the screening loop and the matcher. The beans themselves are
        // built from the fully loaded objects below.
        DynamicObjectCollection lcBills = QueryServiceHelper.query("lc_lettercredit", "id, billno, benefitertype, org, org.number, org.name, creditapplyno, bank.number, bank.name, bizcontactor.name, datasources," +
                        "creditstatus, bizdate, applydate, creditno, remark, currency, currency.number, currency.name, amount, guarantee,isnationalcard, isforward, credittype.name," +
                        " applycountry.name, benefitcountry.name, noticebank, cargodesc,billstatus, creator.name, negotiatingdate, createtime, modifier.name, auditor.name",
                qFilter.toArray());

        LOGGER.info("DebtDetail.lc_lettercredit.lcBillSize: {}", lcBills.size());


        // Computed once on the query rows and reused when building the beans, looked up by id.
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult("lc_lettercredit", lcBills);

        for (DynamicObject lcBill : lcBills) {
            upCurrency = pair.getKey();
            threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);
            DynamicObject debtType = matchResult.get(lcBill.getLong("id"));
            if (debtType != null) {
                Pair<Long, BigDecimal> decimalPair = amtByOrg.get(debtType.getLong("id"));
                if (decimalPair != null) {
                    upCurrency = decimalPair.getKey();
                    threshold = decimalPair.getValue().multiply(Constants.TEN_THOUSAND);
                }
            }
            Long currency = lcBill.getLong("currency");
            BigDecimal rate = LargeFundQueryHelper.getRate(currency, upCurrency, lcBill.getLong("org"));
            BigDecimal srcAmt = lcBill.getBigDecimal("amount");
            BigDecimal convertAmt = srcAmt.multiply(rate).setScale(20, RoundingMode.HALF_UP);
            if (convertAmt.compareTo(threshold) < 0) {
                continue;
            }
            filterIds.put(lcBill.getLong("id"), upCurrency);
        }

        LOGGER.info("DebtDetail.lc_lettercredit.filterIds: {}", filterIds.toString());

        // Full entities are loaded because dynamicObjectToBean reads the builder's fields and the
        // entity type name from each object.
        DynamicObject[] bizDataList = TmcDataServiceHelper.load(filterIds.keySet().toArray(), EntityMetadataCache.getDataEntityType("lc_lettercredit"));

        LOGGER.info("DebtDetail.lc_lettercredit.bizDataListSize: {}", bizDataList.length);

        for (DynamicObject bizData : bizDataList) {
            DynamicObject debtType = matchResult.get(bizData.getLong("id"));
            // The currency passed here is the one used for this bill's threshold check; an
            // unmatched bill's debt type is recorded as 0.
            debtDetailBillBeanList.add(dynamicObjectToBean(reportOrgSet, bizData, debtType, filterIds.get(bizData.getLong("id")), dateMap));
        }

        // The whole bean list is serialised into the log.
        LOGGER.info("DebtDetail.lc_lettercredit.beanList: {}", SerializationUtils.toJsonString(debtDetailBillBeanList));

        return debtDetailBillBeanList;
    }

    /**
     * Builds one bean from a loaded bill, converting amounts into the upCurrency passed in. The
     * bill type comes from the entity's own type name, which selects the field builder.
     */
    @Override
    public DebtDetailBillBean dynamicObjectToBean(DynamicObject reportOrgSet, DynamicObject resultData, DynamicObject debtType, Long upCurrency, Map<String, Date> dateMap) {
        String billType = resultData.getDataEntityType().getName();
        DebtBillQueryFieldBuilder debtBillQueryFieldObj = DebtBillQueryFieldBuilder.getDebtBillQueryFieldObj(billType);
        DebtDetailBillBean bean = new DebtDetailBillBean();

        // 1、设置“业务单据类型”值
        bean.setBillType(billType);
        // Recorded so a reader knows which currency the bean's converted amounts are in.
        bean.setUpCurrency(upCurrency);
        bean.setFundOrg(reportOrgSet.getLong("id"));
        // The business date comes from dateMap, not from the bill.
        bean.setBizDate(dateMap.get("bizdate"));

        // 2、设置“报告期初”值
        Date reportStartTime = DateUtils.getDataFormat(dateMap.get("reportperiod_startdate"), true);
        // Normalised bounds for the expiry check; the bean itself stores the raw period dates.
        Date reportEndTime = DateUtils.getDataFormat(dateMap.get("reportperiod_enddate"), false);
        bean.setStartDate(dateMap.get("reportperiod_startdate"));

        // 3、设置“报告期末”值
        bean.setEndDate(dateMap.get("reportperiod_enddate"));

        // 4、设置“债务单据编号”值
        bean.setDebtBillNo(resultData.getString(debtBillQueryFieldObj.getBillNo()));

        // 5、设置“债务类型”值
        bean.setDebtType(debtType == null ? 0L : debtType.getLong("id"));

        // 6、设置“债务企业”值
        bean.setDebtOrg(resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getLong("id"));

        // 7、设置“债务本金”值
        BigDecimal srcDebtCapitalAmt = resultData.getBigDecimal(debtBillQueryFieldObj.getDebtCapitalAmt());
        // The source currency is read through the builder's currency field and converted with the
        // bill's org.
        Long srcCurrency = resultData.getDynamicObject(debtBillQueryFieldObj.getCurrency()).getLong("id");
        BigDecimal rate = LargeFundQueryHelper.getRate(srcCurrency, upCurrency, resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getLong("id"));
        // Stored unrounded, like the form callback.
        bean.setDebtCapitalAmt(srcDebtCapitalAmt.multiply(rate));

        // 8、设置“债权人”值
        bean.setCreditorText(resultData.getString(debtBillQueryFieldObj.getCreditor()));

        // 9、设置“债务利率”值
        bean.setDebtInterestRate(EmptyUtil.isEmpty(debtBillQueryFieldObj.getDebtInterestRate())? BigDecimal.ZERO : resultData.getBigDecimal(debtBillQueryFieldObj.getDebtInterestRate())); // 默认值为0

        // 10、设置“债务起始日”值
        bean.setDebtBizData(resultData.getDate(debtBillQueryFieldObj.getBizData()));

        // 11、设置“债务结束日”值
        bean.setExpireDate(resultData.getDate(debtBillQueryFieldObj.getExpireDate()));

        // 12、设置“当期到期金额”、“当期到期日”值
        BigDecimal notRepayAmtSum = BigDecimal.ZERO;
        Date minRepaymentDate = null;
        // Same creditor fallback to benefiterother as in the form callback.
        if (EmptyUtil.isEmpty(resultData.getString(debtBillQueryFieldObj.getCreditor()))) {
            bean.setCreditorText(resultData.getString("benefiterother"));
        }

        // 查询对应的到单数据，到期日为空时取到单到期日
        QFilter arrivalFilter = new QFilter("lettercredit", "=", resultData.getLong("id"));
        // Same arrival selection as in billCloseCallBack.
        arrivalFilter.and("arrivalstatus", "!=", "arrival_register");
        DynamicObjectCollection arrivalBills = QueryServiceHelper.query("lc_arrival", "id, arrivalamount, endpaydate", arrivalFilter.toArray());
        for (DynamicObject arrivalBill : arrivalBills) {
            // As in the callback, with no bill expiry the bean's expiry is overwritten by each
            // arrival and keeps the last one's endpaydate.
            if (EmptyUtil.isEmpty(resultData.getDate(debtBillQueryFieldObj.getExpireDate()))) {
                bean.setExpireDate(arrivalBill.getDate("endpaydate"));
            }
            Date endPayDate = bean.getExpireDate();
            // The window runs from the start of the first day to the end of the last.
            if (DateUtils.isSameDay(endPayDate, arrivalBill.getDate("endpaydate"))
                    && !reportStartTime.after(endPayDate) && reportEndTime.after(endPayDate)) {
                // Here the due amount is the arrival amount, which differs from the form callback.
                // The matching arrivals are summed and the earliest date is kept.
                notRepayAmtSum = notRepayAmtSum.add(arrivalBill.getBigDecimal("arrivalamount"));
                if (minRepaymentDate == null || endPayDate.before(minRepaymentDate)) {
                    minRepaymentDate = endPayDate;
                }
            }
        }
        // Converted at the principal's rate into upCurrency.
        notRepayAmtSum = notRepayAmtSum.multiply(rate);
        bean.setCurrentExpireAmt(notRepayAmtSum);
        bean.setCurrentExpireDate(minRepaymentDate);


        // 13、设置“来源单据列表”值
        DebtDetailBillBean.EntryEntity entryEntity = new DebtDetailBillBean.EntryEntity();
        // The single source entry keeps the bill's original currency and amount, unconverted.
        entryEntity.setSrcBillType(BillTypeEnum.getNameByValue(billType));
        entryEntity.setSrcBillNo(resultData.getString(debtBillQueryFieldObj.getBillNo()));
        entryEntity.setSrcDebtor(resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getString("name"));
        entryEntity.setSrcCurrency(srcCurrency);
        entryEntity.setSrcAmount(srcDebtCapitalAmt);
        entryEntity.setSrcCreditor(resultData.getString(debtBillQueryFieldObj.getCreditor()));
        entryEntity.setSrcStartDate(resultData.getDate(debtBillQueryFieldObj.getBizData()));
        entryEntity.setSrcEndDate(resultData.getDate(debtBillQueryFieldObj.getExpireDate()));

        // The list always holds just this one entry.
        List<DebtDetailBillBean.EntryEntity> entryEntities = new ArrayList<>();
        entryEntities.add(entryEntity);
        bean.setSrcEntryEntity(entryEntities);

        return bean;
    }
}
