/*
 * Selects audited bond loan bills that count as large debts for a fund report and turns them into
 * report data. For each bond, the draw amount is converted into a threshold currency and compared
 * with a threshold scaled by ten thousand. The currency and threshold come from the bond's matched
 * debt type or from the default entry of amtByOrg. A bond is kept only while its audited
 * repayments up to the report end total less than its draw amount. billF7Evt turns the kept ids
 * into a filter; queryBizData builds one bean each through dynamicObjectToBean; billCloseCallBack
 * fills a form model with the same derived values.
 */
package kd.tmc.sar.business.service.debt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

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
 * Bond-specific implementation of IDebtBillService. Its only fields are static constants, so its
 * methods share no state and can be called in any order.
 */
public class CfmLoanBillBondService implements IDebtBillService {

    private static final Log LOGGER = LogFactory.getLog(CfmLoanBillBondService.class);

    /**
     * Columns for billF7Evt's bond query. The loop reads id, org, currency and drawamount, and the
     * whole rows are also handed to LargeFundUseMatchHelper.getDebtMatchResult.
     */
    private static final String QUERY_SET = "id, billno, org, bizdate, accountbank, currency, drawamount, latestrate, sourcebillid, description, bitbackinfo, textcreditor";

    /**
     * Narrows an F7 selection list to bonds that reach their threshold and are not yet fully
     * repaid by appending one id filter to the caller's qFilters. amtByOrg must hold an entry
     * under LargeFundQueryHelper.DEFAULT_KEY, or reading it throws a NullPointerException. The
     * result depends only on orgSet, statusTs, reportEndDate and amtByOrg.
     */
    @Override
    public void billF7Evt(DynamicObject fundOrg, Date reportEndDate, Set<Long> orgSet, Set<String> statusTs, Map<Long, Pair<Long, BigDecimal>> amtByOrg, boolean offInternalLoan, Set<String> unitTextSet, List<QFilter> qFilters) {
        Date reportEndTime = DateUtils.getDataFormat(reportEndDate, false);

        Set<Long> filterIds = new HashSet<>();

        Pair<Long, BigDecimal> pair = amtByOrg.get(LargeFundQueryHelper.DEFAULT_KEY);
        Long upCurrency = pair.getKey();
        // The configured amount is multiplied by Constants.TEN_THOUSAND. A configured 500 with
        // that constant at 10000 gives a threshold of 5,000,000.
        BigDecimal threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);

        // 获取有效的债券清单
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("org", "in", orgSet);
        qFilter.and("loantype", "=", "bond");
        qFilter.and("billno", "not in", statusTs);
        // Audited bond bills of the given orgs, leaving out any bill whose number is listed in
        // statusTs.
        DynamicObjectCollection bondBills = QueryServiceHelper.query("cfm_loanbill_bond", QUERY_SET, qFilter.toArray());
        // 匹配债务类型，匹配到的类型使用其对应的币种和阈值
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult("cfm_loanbill_bond", bondBills);
        for (DynamicObject bondBill : bondBills) {
            // Reset to the default for every bond, so an override chosen for the previous bond
            // does not carry over to this one.
            upCurrency = pair.getKey();
            threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);
            // A bond with no matched type, or with a type that has no amtByOrg entry, keeps the
            // default pair.
            DynamicObject debtType = matchResult.get(bondBill.getLong("id"));
            if(debtType!=null){
                Pair<Long, BigDecimal> decimalPair = amtByOrg.get(debtType.getLong("id"));
                if(decimalPair!=null){
                    upCurrency = decimalPair.getKey();
                    threshold = decimalPair.getValue().multiply(Constants.TEN_THOUSAND);
                }
            }

            Long currency = bondBill.getLong("currency");
            BigDecimal rate = LargeFundQueryHelper.getRate(currency, upCurrency, bondBill.getLong("org"));
            BigDecimal srcAmt = bondBill.getBigDecimal("drawamount");
            // The draw amount is converted to the threshold currency with the rate for the bond's
            // org, then rounded half up to 20 places. For example, 3,000,000 at rate 7.1 gives
            // 21,300,000, which passes a threshold of 20,000,000 but is skipped against
            // 25,000,000.
            BigDecimal convertAmt = srcAmt.multiply(rate).setScale(20, RoundingMode.HALF_UP);
            // Only a smaller amount is skipped, so a converted amount exactly at the threshold is
            // kept.
            if (convertAmt.compareTo(threshold) < 0) {
                continue;
            }
            // 统计还款情况
            DynamicObjectCollection repaymentBills = QueryServiceHelper.query("cfm_repaymentbill", "id, loans.e_loanbill, loans.e_repayamount",
                    new QFilter[]{new QFilter("loans.e_loanbill", "=", bondBill.getLong("id")), new QFilter("bizdate", "<=", reportEndTime), new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())});

            // One repayment query runs per bond that passed the threshold. It sums audited
            // repayment entries that point at this bond and are dated up to the normalized report
            // end.
            BigDecimal repayAmt = BigDecimal.ZERO;
            for (DynamicObject repaymentBill : repaymentBills) {
                repayAmt = repayAmt.add(repaymentBill.getBigDecimal("loans.e_repayamount"));
            }

            BigDecimal drawAmount = bondBill.getBigDecimal("drawamount");
            // Repaid and drawn amounts are compared in the bond's own currency, not the converted
            // one. A draw of 1,000 with 400 repaid is kept; with 1,000 or more repaid it is
            // dropped as settled.
            if (repayAmt.compareTo(drawAmount) < 0) {
                filterIds.add(bondBill.getLong("id"));
            }
        }

        // Exactly one filter is appended per call, built from the ids that passed both checks. The
        // caller's other filters are left as they are.
        qFilters.add(new QFilter("id", "in", filterIds));
    }

    /**
     * Fills the debt fields of the form model from the bill picked in the F7 list, using field
     * names that DebtBillQueryFieldBuilder supplies for billType. Amounts are converted to the
     * currency in the fund org's threshold info, not to a per-debt-type currency. The src_ fields
     * are written into entry row 0.
     */
    @Override
    public void billCloseCallBack(String billType, DynamicObject resultData, IDataModel model) {
        DebtBillQueryFieldBuilder debtBillQueryFieldObj = DebtBillQueryFieldBuilder.getDebtBillQueryFieldObj(billType);

        Date reportStartTime = DateUtils.getDataFormat((Date) model.getValue("reportperiod_startdate"), true);
        Date reportEndTime = DateUtils.getDataFormat((Date) model.getValue("reportperiod_enddate"), false);
        DynamicObject fundOrg = (DynamicObject) model.getValue("fundorg");

        model.setValue("debtbillno", resultData.getString(debtBillQueryFieldObj.getBillNo()));
        // Stays 0 when the bill matches no debt type.
        long debtType = 0;
        DynamicObjectCollection resultDatas = new DynamicObjectCollection();
        resultDatas.add(resultData);
        // The matcher takes a collection, so the single picked bill is wrapped in one.
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult(billType, resultDatas);
        long id = resultData.getLong("id");
        DynamicObject billResult = matchResult.get(id);
        if (billResult != null) {
            debtType = billResult.getLong("id");
        }
        model.setValue("debttype", debtType);
        model.setValue("debtorg", resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()));
        DynamicObject fundThresholdInfo = LargeFundQueryHelper.getFundThresholdInfo(fundOrg);
        BigDecimal srcDebtCapitalAmt = resultData.getBigDecimal(debtBillQueryFieldObj.getDebtCapitalAmt());
        Long srcCurrency = resultData.getDynamicObject(debtBillQueryFieldObj.getCurrency()).getLong("id");
        // This one rate, from the source currency to the fund threshold currency, is reused for
        // both the capital amount and the due amount below.
        BigDecimal rate = LargeFundQueryHelper.getRate(srcCurrency, fundThresholdInfo.getLong("currency"), resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getLong("id"));
        model.setValue("debtcapitalamt", srcDebtCapitalAmt.multiply(rate));
        // Overwritten by the largest investor's name further down, so the builder's creditor field
        // does not stay in creditortext.
        model.setValue("creditortext", resultData.getString(debtBillQueryFieldObj.getCreditor()));
        model.setValue("debtinterestrate", getLatestRate(resultData));
        model.setValue("debtbizdata", resultData.getDate(debtBillQueryFieldObj.getBizData()));
        model.setValue("expiredate", resultData.getDate(debtBillQueryFieldObj.getExpireDate()));

        BigDecimal notRepayAmtSum = BigDecimal.ZERO;
        Date minRepaymentDate = null;

        DynamicObjectCollection investorEntry = resultData.getDynamicObjectCollection("investor_entry");
        BigDecimal maxInvestAmount = BigDecimal.ZERO;
        String investorName = "";
        // Picks the investor with the largest amount. The strict comparison keeps the first of
        // equal amounts, so amounts 100, 300, 300 select the second row. With no rows, or only
        // non-positive amounts, the name stays empty.
        for (DynamicObject investor : investorEntry) {
            BigDecimal eInvestAmount = investor.getBigDecimal("e_investamount");
            if (eInvestAmount.compareTo(maxInvestAmount) > 0) {
                maxInvestAmount = eInvestAmount;
                investorName = investor.getString("e_investorname");
            }
        }
        model.setValue("creditortext", investorName);

        DynamicObjectCollection repayPlanEntry = resultData.getDynamicObjectCollection("repayplan_entry");
        for (DynamicObject repayPlan : repayPlanEntry) {
            Date exRepaymentDate = repayPlan.getDate("exrepaymentdate");
            // Only plan rows inside the period add to the due amount. The earliest such
            // date becomes the current expiry date, which stays null when no row qualifies.
            if (!reportStartTime.after(exRepaymentDate) && reportEndTime.after(exRepaymentDate)) {
                // The end bound is exclusive, so a plan dated exactly at the normalized report end
                // is left out.
                notRepayAmtSum = notRepayAmtSum.add(repayPlan.getBigDecimal("enotrepayamount"));
                if (minRepaymentDate == null) {
                    minRepaymentDate = exRepaymentDate;
                } else {
                    if (exRepaymentDate.before(minRepaymentDate)) {
                        minRepaymentDate = exRepaymentDate;
                    }
                }
            }
        }
        // The due sum is converted with the same rate as the capital amount, so 2,000 due at rate
        // 7 is stored as 14,000.
        notRepayAmtSum = notRepayAmtSum.multiply(rate);
        model.setValue("currentexpireamt", notRepayAmtSum);
        model.setValue("currentexpiredate", minRepaymentDate);

        model.setValue("src_billtype", BillTypeEnum.getNameByValue(billType), 0);
        model.setValue("src_billno", resultData.getString(debtBillQueryFieldObj.getBillNo()), 0);
        model.setValue("src_debtor", resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getString("name"), 0);
        model.setValue("src_currency", srcCurrency, 0);
        model.setValue("src_amount", srcDebtCapitalAmt, 0);
        model.setValue("src_creditor", investorName, 0);
        model.setValue("src_startdate", resultData.getDate(debtBillQueryFieldObj.getBizData()), 0);
        model.setValue("src_enddate", resultData.getDate(debtBillQueryFieldObj.getExpireDate()), 0);
    }

    /**
     * Builds report beans for bonds that reach their threshold and are still not fully repaid,
     * with the same selection rules as billF7Evt. dateMap must supply reportperiod_enddate here,
     * plus reportperiod_startdate and bizdate for dynamicObjectToBean. The beans are built from
     * bills reloaded by id, not from the query rows.
     */
    @Override
    public List<DebtDetailBillBean> queryBizData(DynamicObject reportOrgSet, Set<String> statusTs, Set<Long> orgSet, Map<Long, Pair<Long, BigDecimal>> amtByOrg, boolean offInternalLoan, Set<String> unitTextSet, Map<String, Date> dateMap) {
        List<DebtDetailBillBean> debtDetailBillBeanList = new ArrayList<>(16);

        Date reportEndTime = DateUtils.getDataFormat(dateMap.get("reportperiod_enddate"), false);

        // Maps each kept bond id to the currency its threshold was checked in, so the bean's
        // amounts are converted into that same currency.
        Map<Long, Long> filterIds = new HashMap<>();

        // The entry under key 999 supplies each bond's starting target currency and the threshold
        // in units of ten thousand. A matched debt type that has its own entry in the map replaces
        // both values for that bond.
        Pair<Long, BigDecimal> pair = amtByOrg.get(LargeFundQueryHelper.DEFAULT_KEY);
        Long upCurrency = pair.getKey();
        BigDecimal threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);

        // 获取有效的债券清单
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("org", "in", orgSet);
        qFilter.and("loantype", "=", "bond");
        qFilter.and("billno", "not in", statusTs);
        LOGGER.info("DebtDetail.cfm_loanbill_bond.filter: {}", qFilter.toString());
        DynamicObjectCollection bondBills = QueryServiceHelper.query("cfm_loanbill_bond",
                "id," +
                        " billno," +
                        " org," +
                        " org.number," +
                        " org.name," +
                        " bizdate," +
                        " accountbank," +
                        " currency," +
                        " currency.number," +
                        " currency.name," +
                        " drawamount," +
                        "bondtype," +
                        " latestrate," +
                        " sourcebillid," +
                        " description," +
                        " bitbackinfo," +
                        " textcreditor," +
                        " amount," +
                        " startintdate," +
                        " term," +
                        " expiredate," +
                        "drawway," +
                        " publishprice," +
                        " ticketamt," +
                        " interesttype," +
                        " repaymentway," +
                        " accountbank.number," +
                        " accountbank.name," +
                        " guaranteeway," +
                        " region," +
                        "billstatus," +
                        " creator.name," +
                        " createtime," +
                        " modifier.name," +
                        " auditor.name",
                qFilter.toArray());
        LOGGER.info("DebtDetail.cfm_loanbill_bond.bondIdsSize: {}", bondBills.size());
        // 匹配债务类型，匹配到的类型使用其对应的币种和阈值
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult("cfm_loanbill_bond", bondBills);
        for (DynamicObject bondBill : bondBills) {
            // Reset per bond, so the previous bond's override does not carry over.
            upCurrency = pair.getKey();
            threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);
            DynamicObject debtType = matchResult.get(bondBill.getLong("id"));
            // The override applies only when the bond matched a debt type and that type has an
            // entry in amtByOrg. Otherwise the bond keeps the 999 default.
            if(debtType!=null){
                Pair<Long, BigDecimal> decimalPair = amtByOrg.get(debtType.getLong("id"));
                if(decimalPair!=null){
                    upCurrency = decimalPair.getKey();
                    threshold = decimalPair.getValue().multiply(Constants.TEN_THOUSAND);
                }
            }

            Long currency = bondBill.getLong("currency");
            BigDecimal rate = LargeFundQueryHelper.getRate(currency, upCurrency, bondBill.getLong("org"));
            BigDecimal srcAmt = bondBill.getBigDecimal("drawamount");
            // Rounded half up to 20 places before the comparison. A converted amount equal to the
            // threshold is kept.
            BigDecimal convertAmt = srcAmt.multiply(rate).setScale(20, RoundingMode.HALF_UP);
            if (convertAmt.compareTo(threshold) < 0) {
                continue;
            }

            // 统计还款情况
            DynamicObjectCollection repaymentBills = QueryServiceHelper.query("cfm_repaymentbill", "id, loans.e_loanbill, loans.e_repayamount",
                    new QFilter[]{new QFilter("loans.e_loanbill", "=", bondBill.getLong("id")), new QFilter("bizdate", "<=", reportEndTime), new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())});

            // The repaid total is read from each repayment row's loan entry amount. Its rows are
            // already limited to this bond's audited repayments dated on or before the normalized
            // report end.
            BigDecimal repayAmt = BigDecimal.ZERO;
            for (DynamicObject repaymentBill : repaymentBills) {
                repayAmt = repayAmt.add(repaymentBill.getBigDecimal("loans.e_repayamount"));
            }

            BigDecimal drawAmount = bondBill.getBigDecimal("drawamount");
            // Compared in the bond's own currency. A bond whose repayments reach its draw amount
            // is dropped as settled.
            if (repayAmt.compareTo(drawAmount) < 0) {
                filterIds.put(bondBill.getLong("id"), upCurrency);
            }
        }
        LOGGER.info("DebtDetail.cfm_loanbill_bond.filterIds: {}", filterIds.toString());
        // Only the ids that passed both the threshold check and the repayment check are fully
        // loaded into beans. Each is passed the currency used for its own threshold check.
        DynamicObject[] bizDataList = TmcDataServiceHelper.load(filterIds.keySet().toArray(), EntityMetadataCache.getDataEntityType("cfm_loanbill_bond"));
        LOGGER.info("DebtDetail.cfm_loanbill_bond.bizDataListSize: {}", bizDataList.length);
        for (DynamicObject bizData : bizDataList) {
            // The debt type is looked up again by id in the same match result that chose the
            // threshold.
            DynamicObject debtType = matchResult.get(bizData.getLong("id"));
            debtDetailBillBeanList.add(dynamicObjectToBean(reportOrgSet, bizData, debtType, filterIds.get(bizData.getLong("id")), dateMap));
        }
        LOGGER.info("DebtDetail.cfm_loanbill_bond.beanList: {}", SerializationUtils.toJsonString(debtDetailBillBeanList));
        return debtDetailBillBeanList;
    }

    /**
     * Converts one loaded debt bill into a report bean with a single source entry row. Amounts are
     * converted from the bill's currency into upCurrency with one rate, and debt type 0 stands for
     * no match. The creditor text is set first from the builder's field and then replaced by the
     * largest investor's name.
     */
    @Override
    public DebtDetailBillBean dynamicObjectToBean(DynamicObject reportOrgSet, DynamicObject resultData, DynamicObject debtType, Long upCurrency, Map<String, Date> dateMap) {
        String billType = resultData.getDataEntityType().getName();

        DebtBillQueryFieldBuilder debtBillQueryFieldObj = DebtBillQueryFieldBuilder.getDebtBillQueryFieldObj(billType);

        DebtDetailBillBean bean = new DebtDetailBillBean();

        bean.setBillType(billType);
        bean.setUpCurrency(upCurrency);
        bean.setFundOrg(reportOrgSet.getLong("id"));
        bean.setBizDate(dateMap.get("bizdate"));

        // The raw period dates go to the bean, while these normalized forms bound the repayment
        // plan window.
        Date reportStartTime = DateUtils.getDataFormat(dateMap.get("reportperiod_startdate"), true);
        Date reportEndTime = DateUtils.getDataFormat(dateMap.get("reportperiod_enddate"), false);

        bean.setStartDate(dateMap.get("reportperiod_startdate"));
        bean.setEndDate(dateMap.get("reportperiod_enddate"));

        bean.setDebtBillNo(resultData.getString(debtBillQueryFieldObj.getBillNo()));
        bean.setDebtType(debtType == null ? 0L : debtType.getLong("id"));
        bean.setDebtOrg(resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getLong("id"));
        BigDecimal srcDebtCapitalAmt = resultData.getBigDecimal(debtBillQueryFieldObj.getDebtCapitalAmt());
        Long srcCurrency = resultData.getDynamicObject(debtBillQueryFieldObj.getCurrency()).getLong("id");
        BigDecimal rate = LargeFundQueryHelper.getRate(srcCurrency, upCurrency, resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getLong("id"));
        bean.setDebtCapitalAmt(srcDebtCapitalAmt.multiply(rate));
        bean.setCreditorText(resultData.getString(debtBillQueryFieldObj.getCreditor()));
        bean.setDebtInterestRate(getLatestRate(resultData));
        bean.setDebtBizData(resultData.getDate(debtBillQueryFieldObj.getBizData()));
        bean.setExpireDate(resultData.getDate(debtBillQueryFieldObj.getExpireDate()));

        BigDecimal notRepayAmtSum = BigDecimal.ZERO;
        Date minRepaymentDate = null;

        DynamicObjectCollection investorEntry = resultData.getDynamicObjectCollection("investor_entry");
        BigDecimal maxInvestAmount = BigDecimal.ZERO;
        String investorName = "";
        // Keeps the first of equal largest amounts. An empty entry, or only non-positive amounts,
        // leaves the name empty.
        for (DynamicObject investor : investorEntry) {
            BigDecimal eInvestAmount = investor.getBigDecimal("e_investamount");
            if (eInvestAmount.compareTo(maxInvestAmount) > 0) {
                maxInvestAmount = eInvestAmount;
                investorName = investor.getString("e_investorname");
            }
        }
        bean.setCreditorText(investorName);

        DynamicObjectCollection repayPlanEntry = resultData.getDynamicObjectCollection("repayplan_entry");
        for (DynamicObject repayPlan : repayPlanEntry) {
            Date exRepaymentDate = repayPlan.getDate("exrepaymentdate");
            // The start bound is inclusive, so a planned repayment at midnight on the period's
            // first day is counted as due in the period.
            if (!reportStartTime.after(exRepaymentDate) && reportEndTime.after(exRepaymentDate)) {
                // The end bound is exclusive. For example, plans of 500 and 300 inside the period
                // and 200 after it give a due sum of 800, dated at the earlier of the two inside
                // dates.
                notRepayAmtSum = notRepayAmtSum.add(repayPlan.getBigDecimal("enotrepayamount"));
                if (minRepaymentDate == null) {
                    minRepaymentDate = exRepaymentDate;
                } else {
                    if (exRepaymentDate.before(minRepaymentDate)) {
                        minRepaymentDate = exRepaymentDate;
                    }
                }
            }
        }
        // Converted with the same rate as the capital amount, so both header amounts share one
        // currency.
        notRepayAmtSum = notRepayAmtSum.multiply(rate);
        bean.setCurrentExpireAmt(notRepayAmtSum);
        bean.setCurrentExpireDate(minRepaymentDate);

        DebtDetailBillBean.EntryEntity entryEntity = new DebtDetailBillBean.EntryEntity();

        // The entry row keeps the unconverted source amount and currency beside the converted
        // header amounts.
        entryEntity.setSrcBillType(BillTypeEnum.getNameByValue(billType));
        entryEntity.setSrcBillNo(resultData.getString(debtBillQueryFieldObj.getBillNo()));
        entryEntity.setSrcDebtor(resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getString("name"));
        entryEntity.setSrcCurrency(srcCurrency);
        entryEntity.setSrcAmount(srcDebtCapitalAmt);
        entryEntity.setSrcCreditor(investorName);
        entryEntity.setSrcStartDate(resultData.getDate(debtBillQueryFieldObj.getBizData()));
        entryEntity.setSrcEndDate(resultData.getDate(debtBillQueryFieldObj.getExpireDate()));

        List<DebtDetailBillBean.EntryEntity> entryEntities = new ArrayList<>();
        entryEntities.add(entryEntity);

        bean.setSrcEntryEntity(entryEntities);

        return bean;
    }

    /**
     * Returns the yearly rate of the latest rate adjustment that is already effective, read from
     * cfm_loanbill by the bill's id. A bill with drawtype closeout, or with no effective
     * adjustment, yields zero.
     */
    private BigDecimal getLatestRate(DynamicObject resultData) {

        Long id = resultData.getLong("id");
        QFilter qfilter = new QFilter("id", "=", id)
                .and("drawtype", "!=", "closeout")
                .and("rateadjust_entry.ra_effectdate", "<=", DateUtils.getCurrentDate());

        // Each returned row is one rate adjustment entry of the bill, so the same id can appear
        // several times.
        DynamicObjectCollection queryDatas = QueryServiceHelper.query("cfm_loanbill"
                , "id,rateadjust_entry.ra_effectdate,rateadjust_entry.ra_yearrate"
                , qfilter.toArray());
        // 同一单据保留生效日期最晚的利率调整记录
        Map<Long, DynamicObject> idObjMap = queryDatas.stream()
                .collect(Collectors.toMap(o -> o.getLong("id")
                        , Function.identity()
                        , (a, b) -> a.getDate("rateadjust_entry.ra_effectdate").compareTo(b.getDate("rateadjust_entry.ra_effectdate")) >= 0 ? a : b));
        // On equal effective dates the merge keeps the row met first. For example, adjustments of
        // 3.5 and then 3.2, both already effective, give 3.2.
        DynamicObject rateObj = idObjMap.get(id);
        if (EmptyUtil.isNoEmpty(rateObj)) {
            return rateObj.getBigDecimal("rateadjust_entry.ra_yearrate");
        }

        // Zero when the query returns no row for this id.
        return BigDecimal.ZERO;
    }
}
