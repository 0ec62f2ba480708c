/*
 * Selects audited, non-bond loan bills that are big enough for the debt report and not fully
 * repaid by the report end date, then turns them into report data. billF7Evt and queryBizData
 * apply the same selection. billF7Evt hands back the matching ids as a filter for a picker, while
 * queryBizData loads the full bills and maps each one through dynamicObjectToBean.
 * billCloseCallBack writes one picked bill onto a report model, and dynamicObjectToBean builds the
 * same values into a bean. Both of those sum the unpaid repayment plans due in the report period
 * and take the interest rate from getLatestRate. Each bill's reporting currency and threshold come
 * from amtByOrg: the default entry, or the entry keyed by the bill's matched debt type id.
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

public class CfmLoanBillService implements IDebtBillService {
    /**
     * Used only by queryBizData, to log the filter, the row counts, the selected ids and the final
     * beans.
     */
    private static final Log LOGGER = LogFactory.getLog(CfmLoanBillService.class);
    /**
     * Field list for billF7Evt's loan bill query. The loop reads only id, org, currency and
     * drawamount, but the whole collection is also passed to
     * LargeFundUseMatchHelper.getDebtMatchResult.
     */
    private final static String QUERY_SET = "id, billno, org, bizdate, accountbank, currency, drawamount, latestrate, " +
            "sourcebillid, description, bitbackinfo, textcreditor";

    /**
     * The result is not returned. It is appended to qFilters as one "id in" filter, which is added
     * even when no bill qualifies. amtByOrg must hold an entry under
     * LargeFundQueryHelper.DEFAULT_KEY, because that pair is dereferenced without a null check.
     */
    @Override
    public void billF7Evt(DynamicObject fundOrg, Date reportEndDate, Set<Long> orgSet, Set<String> statusTs, Map<Long, Pair<Long, BigDecimal>> amtByOrg,
                          boolean offInternalLoan, Set<String> unitTextSet, List<QFilter> qFilters) {

        // Used below as the inclusive upper bound on repayment bizdate, so repayments made after
        // the report end do not count.
        Date reportEndTime = DateUtils.getDataFormat(reportEndDate, false);
        Set<Long> filterIds = new HashSet<>();

        Pair<Long, BigDecimal> pair = amtByOrg.get(LargeFundQueryHelper.DEFAULT_KEY);
        Long upCurrency = pair.getKey();
        // Amounts in amtByOrg are scaled by Constants.TEN_THOUSAND before any comparison, so the
        // converted draw amount is compared in the same unit.
        BigDecimal threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);

        // Base selection: audited bills of the given orgs, excluding loantype bond, plus the bill
        // numbers listed in statusTs (added after the optional creditor exclusion).
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("org", "in", orgSet);
        qFilter.and("loantype", "!=", "bond");
        // The bank roll names are added to a copy of the caller's unitTextSet, so the caller's
        // set is left unchanged.
        if (offInternalLoan) {
            List<String> bankRoll = LargeFundQueryHelper.getBankRoll();
            Set<String> creditorTextSet = new HashSet<>(unitTextSet);
            creditorTextSet.addAll(bankRoll);
            qFilter.and("textcreditor", "not in", creditorTextSet);
        }
        qFilter.and("billno", "not in", statusTs);

        //查询借款单
        DynamicObjectCollection loanBills = QueryServiceHelper.query("cfm_loanbill", QUERY_SET, qFilter.toArray());

        // 查询借款匹配
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult("cfm_loanbill", loanBills);

        // Each bill starts from the 999 default. A bill whose matched debt type has its own entry
        // in amtByOrg is compared against that entry's currency and threshold instead.
        for (DynamicObject loanBill : loanBills) {
            // The currency and threshold are reset for every bill, so a debt type override picked
            // for one bill does not carry over to the next.
            upCurrency = pair.getKey();
            threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);
            DynamicObject debtType = matchResult.get(loanBill.getLong("id"));
            if (debtType != null) {
                // The override is looked up in the same map as the default, keyed by the matched
                // debt type's id. A type with no entry keeps the default pair.
                Pair<Long, BigDecimal> decimalPair = amtByOrg.get(debtType.getLong("id"));
                if (decimalPair != null) {
                    upCurrency = decimalPair.getKey();
                    threshold = decimalPair.getValue().multiply(Constants.TEN_THOUSAND);
                }
            }
            Long currency = loanBill.getLong("currency");
            // Conversion rate from the bill's currency into the chosen reporting currency, looked
            // up per the bill's org.
            BigDecimal rate = LargeFundQueryHelper.getRate(currency, upCurrency, loanBill.getLong("org"));
            BigDecimal srcAmt = loanBill.getBigDecimal("drawamount");
            // For example, drawamount 1,000 at rate 7.1 gives 7,100.000… at scale 20. A result
            // equal to the threshold passes, because only a strictly smaller value is skipped.
            BigDecimal convertAmt = srcAmt.multiply(rate).setScale(20, RoundingMode.HALF_UP);
            // 换算后金额小于阈值则跳过
            if (convertAmt.compareTo(threshold) < 0) continue;
            // 截至报表结束日的还款金额小于提款金额时保留
            DynamicObjectCollection repaymentBills = QueryServiceHelper.query("cfm_repaymentbill", "id, loans.e_loanbill, loans.e_repayamount", new QFilter[]{new QFilter("loans.e_loanbill", "=", loanBill.getLong("id")), new QFilter("bizdate", "<=", reportEndTime), new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())});
            BigDecimal repayAmt = BigDecimal.ZERO;
            for (DynamicObject repaymentBill : repaymentBills) {
                // Example: with drawamount 1,000, repayments of 400 and 600 sum to 1,000, so the
                // bill is dropped. With only 400 repaid, it is kept.
                repayAmt = repayAmt.add(repaymentBill.getBigDecimal("loans.e_repayamount"));
            }
            BigDecimal drawAmount = loanBill.getBigDecimal("drawamount");
            if (repayAmt.compareTo(drawAmount) < 0) {
                filterIds.add(loanBill.getLong("id"));
            }
        }
        // All qualifying ids go into a single filter that the caller combines with its own.
        qFilters.add(new QFilter("id", "in", filterIds));
    }

    /**
     * Fills the header fields and entry row 0 from resultData. resultData must carry id,
     * repayplan_entry and the fields that DebtBillQueryFieldBuilder names for billType.
     */
    @Override
    public void billCloseCallBack(String billType, DynamicObject resultData, IDataModel model) {
        DebtBillQueryFieldBuilder debtBillQueryFieldObj = DebtBillQueryFieldBuilder.getDebtBillQueryFieldObj(billType);
        // The start is normalised to the beginning of its day and the end to the end of its day,
        // the start then used as an inclusive bound and the end as an exclusive one.
        Date reportStartTime = DateUtils.getDataFormat((Date) model.getValue("reportperiod_startdate"), true);
        Date reportEndTime = DateUtils.getDataFormat((Date) model.getValue("reportperiod_enddate"), false);
        DynamicObject fundOrg = (DynamicObject) model.getValue("fundorg");
        // 带出单据编号
        model.setValue("debtbillno", resultData.getString(debtBillQueryFieldObj.getBillNo()));
        // Stays 0 when the bill matches no debt type, so the field is always set.
        long debtType = 0L;
        /*
         * 借款类型
         * 查询单据的借款匹配结果，如果匹配，则获取匹配到的借款类型
         */
        DynamicObjectCollection resultDatas = new DynamicObjectCollection();
        resultDatas.add(resultData);
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult(billType, resultDatas);
        long id = resultData.getLong("id");
        DynamicObject billResult = matchResult.get(id);
        if (billResult != null) {
            debtType = billResult.getLong("id");
        }
        model.setValue("debttype", debtType);
        model.setValue("debtorg", resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()));

        //获取大额备案中的货币
        DynamicObject fundThresholdInfo = LargeFundQueryHelper.getFundThresholdInfo(fundOrg);
        BigDecimal srcDebtCapitalAmt = resultData.getBigDecimal(debtBillQueryFieldObj.getDebtCapitalAmt());
        Long srcCurrency = resultData.getDynamicObject(debtBillQueryFieldObj.getCurrency()).getLong("id");
        BigDecimal rate = LargeFundQueryHelper.getRate(srcCurrency, fundThresholdInfo.getLong("currency"), resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getLong("id"));
        // The product is not rounded, so the stored amount keeps the full scale of the
        // multiplication.
        model.setValue("debtcapitalamt", srcDebtCapitalAmt.multiply(rate));
        model.setValue("creditortext", resultData.getString(debtBillQueryFieldObj.getCreditor()));
        // Runs a separate query for the bill's latest yearly rate, or zero if it has none.
        model.setValue("debtinterestrate", getLatestRate(resultData));
        model.setValue("debtbizdata", resultData.getDate(debtBillQueryFieldObj.getBizData()));
        model.setValue("expiredate", resultData.getDate(debtBillQueryFieldObj.getExpireDate()));

        // 查找还款计划
        BigDecimal notRepayAmtSum = BigDecimal.ZERO;
        Date minRepaymentDate = null;
        DynamicObjectCollection repayPlanEntry = resultData.getDynamicObjectCollection("repayplan_entry");
        for (DynamicObject repayPlan : repayPlanEntry) {
            Date exRepaymentDate = repayPlan.getDate("exrepaymentdate");
            // The start bound is inclusive and the end is the end of day, so plans dated on the
            // first or the last day of the period are included. A plan row with a null date would
            // fail here.
            if (!reportStartTime.after(exRepaymentDate) && reportEndTime.after(exRepaymentDate)) {
                notRepayAmtSum = notRepayAmtSum.add(repayPlan.getBigDecimal("enotrepayamount"));
                if (minRepaymentDate == null) {
                    minRepaymentDate = exRepaymentDate;
                } else if (exRepaymentDate.before(minRepaymentDate)) {
                    minRepaymentDate = exRepaymentDate;
                }
            }
        }
        // Converted with the same rate as the capital amount. For example, unpaid amounts of 300
        // and 200 at rate 7 give 3,500.
        notRepayAmtSum = notRepayAmtSum.multiply(rate);
        model.setValue("currentexpireamt", notRepayAmtSum);
        // Stays null when no plan row falls in the period.
        model.setValue("currentexpiredate", minRepaymentDate);
        // Entry row 0 keeps the source currency and the unconverted source amount, next to the
        // converted header values.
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
     * Uses the same selection rules as billF7Evt, then loads the full bills and converts each one
     * into a bean in the currency that its own threshold check used.
     */
    @Override
    public List<DebtDetailBillBean> queryBizData(DynamicObject reportOrgSet, Set<String> statusTs, Set<Long> orgSet, Map<Long, Pair<Long, BigDecimal>> amtByOrg, boolean offInternalLoan, Set<String> unitTextSet, Map<String, Date> dateMap) {
        // Each bean is built from the reloaded full bill, because the query below returns flat
        // rows that dynamicObjectToBean's entry reads cannot use.
        List<DebtDetailBillBean> debtDetailBillBeanList = new ArrayList<>(16);
        // dateMap must hold reportperiod_enddate. The later bean building also reads
        // reportperiod_startdate and bizdate from it.
        Date reportEndTime = DateUtils.getDataFormat(dateMap.get("reportperiod_enddate"), false);
        // Maps each selected bill id to the currency its threshold check used, so the bean built
        // later converts into that same currency.
        Map<Long, Long> filterIds = new HashMap<>();
        Pair<Long, BigDecimal> pair = amtByOrg.get(LargeFundQueryHelper.DEFAULT_KEY);
        Long upCurrency = pair.getKey();
        BigDecimal threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("org", "in", orgSet);
        qFilter.and("loantype", "!=", "bond");
        if (offInternalLoan) {
            List<String> bankRoll = LargeFundQueryHelper.getBankRoll();
            Set<String> creditorTextSet = new HashSet<>(unitTextSet);
            creditorTextSet.addAll(bankRoll);
            qFilter.and("textcreditor", "not in", creditorTextSet);
        }
        qFilter.and("billno", "not in", statusTs);
        LOGGER.info("DebtDetail.cfm_loanbill.filter: {}", qFilter.toString());
        //查询借款单
        DynamicObjectCollection loanBills = QueryServiceHelper.query("cfm_loanbill",
                "id, billno, org, org.number, org.name, bizdate, accountbank, accountbank.number, accountbank.name, repaymentway, currency,currency.number,currency.name, drawamount, amount, startintdate, term, expiredate, region, creditortype, drawway, latestrate, sourcebillid, description, bitbackinfo, textcreditor,billstatus, creator.name, createtime, modifier.name, auditor.name",
                qFilter.toArray());
        // Logs the row count before the threshold and repayment checks narrow it.
        LOGGER.info("DebtDetail.cfm_loanbill.loanBillSize: {}", loanBills.size());
        // 查询借款匹配
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult("cfm_loanbill", loanBills);

        for (DynamicObject loanBill : loanBills) {
            // The reset is repeated here so that overrides stay per bill, exactly as in billF7Evt.
            upCurrency = pair.getKey();
            threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);
            DynamicObject debtType = matchResult.get(loanBill.getLong("id"));
            if (debtType != null) {
                Pair<Long, BigDecimal> decimalPair = amtByOrg.get(debtType.getLong("id"));
                if (decimalPair != null) {
                    upCurrency = decimalPair.getKey();
                    threshold = decimalPair.getValue().multiply(Constants.TEN_THOUSAND);
                }
            }
            Long currency = loanBill.getLong("currency");
            BigDecimal rate = LargeFundQueryHelper.getRate(currency, upCurrency, loanBill.getLong("org"));
            BigDecimal srcAmt = loanBill.getBigDecimal("drawamount");
            BigDecimal convertAmt = srcAmt.multiply(rate).setScale(20, RoundingMode.HALF_UP);
            // 换算后金额小于阈值则跳过
            if (convertAmt.compareTo(threshold) < 0) continue;
            // 截至报表结束日的还款金额小于提款金额时保留
            DynamicObjectCollection repaymentBills = QueryServiceHelper.query("cfm_repaymentbill", "id, loans.e_loanbill, loans.e_repayamount", new QFilter[]{new QFilter("loans.e_loanbill", "=", loanBill.getLong("id")), new QFilter("bizdate", "<=", reportEndTime), new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())});
            BigDecimal repayAmt = BigDecimal.ZERO;
            for (DynamicObject repaymentBill : repaymentBills) {
                repayAmt = repayAmt.add(repaymentBill.getBigDecimal("loans.e_repayamount"));
            }

            BigDecimal drawAmount = loanBill.getBigDecimal("drawamount");
            if (repayAmt.compareTo(drawAmount) < 0) {
                // Keyed by bill id. The value is the currency that produced this bill's passing
                // threshold comparison.
                filterIds.put(loanBill.getLong("id"), upCurrency);
            }
        }
        LOGGER.info("DebtDetail.cfm_loanbill.filterIds: {}", filterIds.toString());
        // Reloads only the selected bills as full entities, so that entry collections such as
        // repayplan_entry are available to dynamicObjectToBean.
        DynamicObject[] bizDataList = TmcDataServiceHelper.load(filterIds.keySet().toArray(), EntityMetadataCache.getDataEntityType("cfm_loanbill"));
        LOGGER.info("DebtDetail.cfm_loanbill.bizDataListSize: {}", bizDataList.length);
        for (DynamicObject bizData : bizDataList) {
            // The ids come from loanBills, so the match result computed earlier already covers
            // each loaded bill.
            DynamicObject debtType = matchResult.get(bizData.getLong("id"));
            // Each bean reports in the currency used for that bill's own threshold check.
            debtDetailBillBeanList.add(this.dynamicObjectToBean(reportOrgSet, bizData, debtType, filterIds.get(bizData.getLong("id")), dateMap));
        }
        LOGGER.info("DebtDetail.cfm_loanbill.beanList: {}", SerializationUtils.toJsonString(debtDetailBillBeanList));
        return debtDetailBillBeanList;
    }

    /**
     * The bill type is taken from resultData's entity name, and the field names are resolved
     * through DebtBillQueryFieldBuilder. Capital and unpaid plan amounts are converted into the
     * upCurrency argument. dateMap must supply bizdate, reportperiod_startdate and
     * reportperiod_enddate.
     */
    @Override
    public DebtDetailBillBean dynamicObjectToBean(DynamicObject reportOrgSet, DynamicObject resultData, DynamicObject debtType, Long upCurrency, Map<String, Date> dateMap) {
        // 单据类型
        String billType = resultData.getDataEntityType().getName();
        DebtBillQueryFieldBuilder debtBillQueryFieldObj = DebtBillQueryFieldBuilder.getDebtBillQueryFieldObj(billType);
        DebtDetailBillBean bean = new DebtDetailBillBean();
        bean.setBillType(billType);
        bean.setUpCurrency(upCurrency);
        // 基金组织
        bean.setFundOrg(reportOrgSet.getLong("id"));
        // 业务日期
        bean.setBizDate(dateMap.get("bizdate"));
        // The normalised bounds are used only for the plan date test. The bean stores the raw
        // period dates just below.
        Date reportStartTime = DateUtils.getDataFormat(dateMap.get("reportperiod_startdate"), true);
        Date reportEndTime = DateUtils.getDataFormat(dateMap.get("reportperiod_enddate"), false);
        bean.setStartDate(dateMap.get("reportperiod_startdate"));
        bean.setEndDate(dateMap.get("reportperiod_enddate"));
        // 带出单据编号
        bean.setDebtBillNo(resultData.getString(debtBillQueryFieldObj.getBillNo()));
        // 未匹配到借款类型时为 0
        bean.setDebtType(debtType == null ? 0L : debtType.getLong("id"));
        bean.setDebtOrg(resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getLong("id"));
        BigDecimal srcDebtCapitalAmt = resultData.getBigDecimal(debtBillQueryFieldObj.getDebtCapitalAmt());
        Long srcCurrency = resultData.getDynamicObject(debtBillQueryFieldObj.getCurrency()).getLong("id");
        // One rate serves both the capital amount and the unpaid plan sum, so both land in
        // upCurrency.
        BigDecimal rate = LargeFundQueryHelper.getRate(srcCurrency, upCurrency, resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getLong("id"));
        bean.setDebtCapitalAmt(srcDebtCapitalAmt.multiply(rate));
        bean.setCreditorText(resultData.getString(debtBillQueryFieldObj.getCreditor()));
        bean.setDebtInterestRate(getLatestRate(resultData));
        bean.setDebtBizData(resultData.getDate(debtBillQueryFieldObj.getBizData()));
        bean.setExpireDate(resultData.getDate(debtBillQueryFieldObj.getExpireDate()));

        // 查找还款计划
        BigDecimal notRepayAmtSum = BigDecimal.ZERO;
        Date minRepaymentDate = null;
        DynamicObjectCollection repayPlanEntry = resultData.getDynamicObjectCollection("repayplan_entry");
        for (DynamicObject repayPlan : repayPlanEntry) {
            Date exRepaymentDate = repayPlan.getDate("exrepaymentdate");
            // This uses the same period test as in billCloseCallBack, so both paths
            // agree on which plans are due.
            if (!reportStartTime.after(exRepaymentDate) && reportEndTime.after(exRepaymentDate)) {
                notRepayAmtSum = notRepayAmtSum.add(repayPlan.getBigDecimal("enotrepayamount"));
                if (minRepaymentDate == null) {
                    minRepaymentDate = exRepaymentDate;
                } else if (exRepaymentDate.before(minRepaymentDate)) {
                    minRepaymentDate = exRepaymentDate;
                }
            }
        }
        // Example: unpaid plan amounts of 300 and 200 at rate 7 give 3,500, with no rounding.
        notRepayAmtSum = notRepayAmtSum.multiply(rate);
        bean.setCurrentExpireAmt(notRepayAmtSum);
        bean.setCurrentExpireDate(minRepaymentDate);
        // Exactly one entry row is built, holding the bill's source values in its own currency.
        DebtDetailBillBean.EntryEntity entryEntity = new DebtDetailBillBean.EntryEntity();
        entryEntity.setSrcBillType(BillTypeEnum.getNameByValue(billType));
        entryEntity.setSrcBillNo(resultData.getString(debtBillQueryFieldObj.getBillNo()));
        entryEntity.setSrcDebtor(resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getString("name"));
        entryEntity.setSrcCurrency(srcCurrency);
        entryEntity.setSrcAmount(srcDebtCapitalAmt);
        entryEntity.setSrcCreditor(resultData.getString(debtBillQueryFieldObj.getCreditor()));
        entryEntity.setSrcStartDate(resultData.getDate(debtBillQueryFieldObj.getBizData()));
        entryEntity.setSrcEndDate(resultData.getDate(debtBillQueryFieldObj.getExpireDate()));
        List<DebtDetailBillBean.EntryEntity> entryEntities = new ArrayList<>();
        entryEntities.add(entryEntity);
        bean.setSrcEntryEntity(entryEntities);
        return bean;
    }

    /**
     * 根据借款单的利率调整记录获取最新年利率
     *
     * @param resultData 单据数据
     * @return BigDecimal 最新年利率
     */
    private BigDecimal getLatestRate(DynamicObject resultData) {
        // Reads the yearly rate of the most recently effective rate adjustment, considering only
        // adjustments effective on or before the current date.
        Long id = resultData.getLong("id");
        // Bills with drawtype closeout and rate rows not yet effective are filtered out, so either
        // case yields the zero fallback.
        QFilter qfilter = new QFilter("id", "=", id).and("drawtype", "!=", "closeout").and("rateadjust_entry.ra_effectdate", "<=", DateUtils.getCurrentDate());
        DynamicObjectCollection queryDatas = QueryServiceHelper.query("cfm_loanbill", "id,rateadjust_entry.ra_effectdate,rateadjust_entry.ra_yearrate", qfilter.toArray());
        // The query returns one row per adjustment row of the bill. When ids collide, the merge
        // keeps the row with the later effect date, and on equal dates it keeps the first.
        Map<Long, DynamicObject> idObjMap = queryDatas.stream().collect(Collectors.toMap(o -> o.getLong("id"), Function.identity(),
                (a, b) -> a.getDate("rateadjust_entry.ra_effectdate").compareTo(b.getDate("rateadjust_entry.ra_effectdate")) >= 0 ? a : b));
        DynamicObject rateObj = idObjMap.get(id);
        // Falls back to zero when no row qualifies, so callers always get a non-null rate.
        if (EmptyUtil.isNoEmpty(rateObj)) {
            return rateObj.getBigDecimal("rateadjust_entry.ra_yearrate");
        } else {
            return BigDecimal.ZERO;
        }
    }
}
