/*
 * Picks out audited payable drafts that might count as large debts and reports them three ways: as
 * an extra id filter for a selection list (billF7Evt), as a list of DebtDetailBillBean objects
 * (queryBizData, which passes each bill to dynamicObjectToBean), and as field values written into
 * a form model for one chosen bill (billCloseCallBack). A draft qualifies when it is audited,
 * drawn by one of the given orgs, has one of two settlement types and is not in the excluded
 * numbers. Its amount, converted into the threshold currency, must reach the threshold. No audited
 * payoff trade bill dated on or before the report end may reference it. The two query methods pick
 * each bill's threshold the same way: the entry under LargeFundQueryHelper.DEFAULT_KEY, unless the
 * matched debt type has its own entry in amtByOrg.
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
 * Keeps no state apart from the static logger; each call builds its own filters and results from
 * its arguments.
 */
public class CdmPayableBillService implements IDebtBillService {

    private static final Log LOGGER = LogFactory.getLog(CdmPayableBillService.class);

    /**
     * Adds an id-in filter to the caller's qFilters list, naming every qualifying bill, and
     * returns nothing. fundOrg is not read.
     */
    @Override
    public void billF7Evt(DynamicObject fundOrg, Date reportEndDate, Set<Long> orgSet, Set<String> statusTs, Map<Long, Pair<Long, BigDecimal>> amtByOrg, boolean offInternalLoan, Set<String> unitTextSet, List<QFilter> qFilters) {
        // Normalised with the false flag, the same form billCloseCallBack uses for the period end;
        // it is the inclusive upper bound on the trade bill bizdate below.
        Date reportEndTime = DateUtils.getDataFormat(reportEndDate, false);
        Set<Long> filterIds = new HashSet<>();

        // amtByOrg must hold a DEFAULT_KEY entry, or getKey throws a NullPointerException.
        Pair<Long, BigDecimal> pair = amtByOrg.get(LargeFundQueryHelper.DEFAULT_KEY);
        Long upCurrency = pair.getKey();
        // The stored threshold is multiplied by Constants.TEN_THOUSAND, so amtByOrg values are
        // kept in that larger unit.
        BigDecimal threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);

        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("drawercompany", "in", orgSet);
        qFilter.and("draftbilltype.settlementtype", "in", Arrays.asList("5", "6"));
        // With offInternalLoan set, bills whose payee type is bos_org are dropped, and so are
        // bills whose receiver name is in unitTextSet.
        if (offInternalLoan) {
            qFilter.and("payeetype", "!=", "bos_org");
            qFilter.and("receivername", "not in", unitTextSet);
        }
        // statusTs holds bill numbers that are left out of the query.
        qFilter.and("billno", "not in", statusTs);
        DynamicObjectCollection payableBills = QueryServiceHelper.query("cdm_payablebill", "id, draftbilltype, company, billno, bizdate, currency, amount, drawercompany, receivername, payeetype, acceptdate", qFilter.toArray());
        // Maps each bill id to its matched debt type; a bill with no match is absent from the map.
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult("cdm_payablebill", payableBills);
        for (DynamicObject payableBill : payableBills) {
            // The default is restored on every pass so that one bill's debt-type override does not
            // carry over to the next bill.
            upCurrency = pair.getKey();
            threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);
            DynamicObject debtType = matchResult.get(payableBill.getLong("id"));

            if (debtType != null) {
                // When the bill matches a debt type that has its own entry in amtByOrg, that
                // entry's currency and threshold replace the 999 default for this bill.
                Pair<Long, BigDecimal> decimalPair = amtByOrg.get(debtType.getLong("id"));
                if (decimalPair != null) {
                    upCurrency = decimalPair.getKey();
                    threshold = decimalPair.getValue().multiply(Constants.TEN_THOUSAND);
                }
            }

            Long currency = payableBill.getLong("currency");
            BigDecimal rate = LargeFundQueryHelper.getRate(currency, upCurrency, payableBill.getLong("company"));

            BigDecimal srcAmt = payableBill.getBigDecimal("amount");
            // The rate comes from the bill's own company. Example: amount 1000000 at rate 0.14
            // gives 140000 at scale 20. Only amounts below the threshold are skipped, so an amount
            // equal to it is kept.
            BigDecimal convertAmt = srcAmt.multiply(rate).setScale(20, RoundingMode.HALF_UP);

            if (convertAmt.compareTo(threshold) < 0) {
                continue;
            }

            // One query runs per bill that passes the threshold. The bill is kept only when no
            // audited trade bill with tradetype payoff, dated on or before the report end, lists
            // it in its entries.
            QFilter draftTradeBillFilter = new QFilter("tradetype", "=", "payoff");
            draftTradeBillFilter.and("bizdate", "<=", reportEndTime);
            draftTradeBillFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            draftTradeBillFilter.and("entrys.draftbill.id", "=", payableBill.getLong("id"));

            DynamicObjectCollection draftTradeBillIds = QueryServiceHelper.query("cdm_drafttradebill", "id", draftTradeBillFilter.toArray());
            if (EmptyUtil.isEmpty(draftTradeBillIds)) {
                filterIds.add(payableBill.getLong("id"));
            }
        }

        // Changes the caller's list in place; the ids collected above become a single
        // in-condition.
        qFilters.add(new QFilter("id", "in", filterIds));

    }

    @Override
    public void billCloseCallBack(String billType, DynamicObject resultData, IDataModel model) {
        DebtBillQueryFieldBuilder debtBillQueryFieldObj = DebtBillQueryFieldBuilder.getDebtBillQueryFieldObj(billType);
        Date reportStartTime = DateUtils.getDataFormat((Date) model.getValue("reportperiod_startdate"), true);
        Date reportEndTime = DateUtils.getDataFormat((Date) model.getValue("reportperiod_enddate"), false);
        DynamicObject fundOrg = (DynamicObject) model.getValue("fundorg");

        model.setValue("debtbillno", resultData.getString(debtBillQueryFieldObj.getBillNo()));

        // Stays 0 when the matcher finds no debt type for this bill.
        long debtType = 0L;
        DynamicObjectCollection resultDatas = new DynamicObjectCollection();
        resultDatas.add(resultData);
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult(billType, resultDatas);
        long id = resultData.getLong("id");
        DynamicObject billResult = matchResult.get(id);

        if (billResult != null) {
            debtType = billResult.getLong("id");
        }
        model.setValue("debttype", debtType);

        model.setValue("debtorg", resultData.getDynamicObject(debtBillQueryFieldObj.getCompany()));
        // 币种转换
        DynamicObject fundThresholdInfo = LargeFundQueryHelper.getFundThresholdInfo(fundOrg);
        BigDecimal srcDebtCapitalAmt = resultData.getBigDecimal(debtBillQueryFieldObj.getDebtCapitalAmt());
        Long srcCurrency = resultData.getDynamicObject(debtBillQueryFieldObj.getCurrency()).getLong("id");
        BigDecimal rate = LargeFundQueryHelper.getRate(srcCurrency, fundThresholdInfo.getLong("currency"), resultData.getDynamicObject(debtBillQueryFieldObj.getCompany()).getLong("id"));

        // The product is stored as it is, without the scale-20 rounding that the threshold checks
        // apply.
        model.setValue("debtcapitalamt", srcDebtCapitalAmt.multiply(rate));

        model.setValue("creditortext", resultData.getString(debtBillQueryFieldObj.getCreditor()));
        // When the builder names no interest-rate field for this bill type, 0 is written instead
        // of a value read from the bill.
        model.setValue("debtinterestrate", EmptyUtil.isEmpty(debtBillQueryFieldObj.getDebtInterestRate()) ? 0 : resultData.getBigDecimal(debtBillQueryFieldObj.getDebtInterestRate()));
        model.setValue("debtbizdata", resultData.getDate(debtBillQueryFieldObj.getBizData()));
        model.setValue("expiredate", resultData.getDate(debtBillQueryFieldObj.getExpireDate()));

        BigDecimal notRepayAmtSum = BigDecimal.ZERO;
        Date minRepaymentDate = null;
        Date acceptDate = resultData.getDate(debtBillQueryFieldObj.getCurrentExpireDate());
        // The current expiring amount is recorded only if the accept date falls inside the report
        // period, from the start of its first day to the end of its last day; otherwise the amount
        // stays zero and the date null.
        if (!reportStartTime.after(acceptDate) && reportEndTime.after(acceptDate)) {
            notRepayAmtSum = resultData.getBigDecimal(debtBillQueryFieldObj.getCurrentExpireAmt());
            minRepaymentDate = acceptDate;
        }
        // Outside the period the amount is zero, and it stays zero after the rate is applied.
        notRepayAmtSum = notRepayAmtSum.multiply(rate);

        model.setValue("currentexpireamt", notRepayAmtSum);
        model.setValue("currentexpiredate", minRepaymentDate);

        // Index 0 writes these source values into the first entry row.
        model.setValue("src_billtype", BillTypeEnum.getNameByValue(billType), 0);
        model.setValue("src_billno", resultData.getString(debtBillQueryFieldObj.getBillNo()), 0);
        model.setValue("src_debtor", resultData.getDynamicObject(debtBillQueryFieldObj.getCompany()).getString("name"), 0);
        model.setValue("src_currency", srcCurrency, 0);
        model.setValue("src_amount", srcDebtCapitalAmt, 0);
        model.setValue("src_creditor", resultData.getString(debtBillQueryFieldObj.getCreditor()), 0);
        model.setValue("src_startdate", resultData.getDate(debtBillQueryFieldObj.getBizData()), 0);
        model.setValue("src_enddate", resultData.getDate(debtBillQueryFieldObj.getExpireDate()), 0);
    }

    /**
     * Runs the same selection as billF7Evt, but builds a bean for each bill instead of a filter.
     * Each bean remembers the currency that its own threshold was checked in.
     */
    @Override
    public List<DebtDetailBillBean> queryBizData(DynamicObject reportOrgSet, Set<String> statusTs,
                                        Set<Long> orgSet, Map<Long, Pair<Long, BigDecimal>> amtByOrg,
                                        boolean offInternalLoan, Set<String> unitTextSet, Map<String, Date> dateMap) {
        List<DebtDetailBillBean> debtDetailBillBeanList = new ArrayList<>(16);
        Date reportEndTime = DateUtils.getDataFormat(dateMap.get("reportperiod_enddate"), false);
        // Maps each kept bill id to the threshold currency chosen for it, so that
        // dynamicObjectToBean converts into that same currency.
        Map<Long, Long> filterIds = new HashMap<>();

        Pair<Long, BigDecimal> pair = amtByOrg.get(LargeFundQueryHelper.DEFAULT_KEY);
        Long upCurrency = pair.getKey();
        BigDecimal threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);

        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("drawercompany", "in", orgSet);
        qFilter.and("draftbilltype.settlementtype", "in", Arrays.asList("5", "6"));
        if (offInternalLoan) {
            qFilter.and("payeetype", "!=", "bos_org");
            qFilter.and("receivername", "not in", unitTextSet);
        }
        qFilter.and("billno", "not in", statusTs);
        LOGGER.info("DebtDetail.cdm_payablebill.filter: {}", qFilter.toString());

        DynamicObjectCollection payableBills = QueryServiceHelper.query("cdm_payablebill", "id, draftbilltype, company, company.number, company.name, billno, bizdate, currency, currency.number, currency.name, amount, drawercompany, drawercompany.number, drawercompany.name, drawerorg, drawerorg.number, drawerorg.name, receivername, payeetype, acceptdate, billstatus, creator.name, createtime, modifier.name, auditor.name", qFilter.toArray());
        LOGGER.info("DebtDetail.cdm_payablebill.billIdsSize: {}", payableBills.size());


        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult("cdm_payablebill", payableBills);
        for (DynamicObject payableBill : payableBills) {
            upCurrency = pair.getKey();
            threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);
            DynamicObject debtType = matchResult.get(payableBill.getLong("id"));

            if (debtType != null) {
                Pair<Long, BigDecimal> decimalPair = amtByOrg.get(debtType.getLong("id"));
                if (decimalPair != null) {
                    upCurrency = decimalPair.getKey();
                    threshold = decimalPair.getValue().multiply(Constants.TEN_THOUSAND);
                }
            }

            Long currency = payableBill.getLong("currency");
            BigDecimal rate = LargeFundQueryHelper.getRate(currency, upCurrency, payableBill.getLong("company"));

            BigDecimal srcAmt = payableBill.getBigDecimal("amount");
            BigDecimal convertAmt = srcAmt.multiply(rate).setScale(20, RoundingMode.HALF_UP);

            if (convertAmt.compareTo(threshold) < 0) {
                continue;
            }

            QFilter draftTradeBillFilter = new QFilter("tradetype", "=", "payoff");
            draftTradeBillFilter.and("bizdate", "<=", reportEndTime);
            draftTradeBillFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            draftTradeBillFilter.and("entrys.draftbill.id", "=", payableBill.getLong("id"));

            DynamicObjectCollection draftTradeBillIds = QueryServiceHelper.query("cdm_drafttradebill", "id", draftTradeBillFilter.toArray());
            if (EmptyUtil.isEmpty(draftTradeBillIds)) {
                // upCurrency here is whichever value this pass chose, the default or the debt-type
                // override.
                filterIds.put(payableBill.getLong("id"), upCurrency);
            }
        }

        LOGGER.info("DebtDetail.cdm_payablebill.filterIds: {}", filterIds.toString());

        // Loads the full bills by id so that the builder's field names resolve, including the
        // reference fields that dynamicObjectToBean reads with getDynamicObject.
        DynamicObject[] bizDataList = TmcDataServiceHelper.load(filterIds.keySet().toArray(), EntityMetadataCache.getDataEntityType("cdm_payablebill"));
        LOGGER.info("DebtDetail.cdm_payablebill.bizDataListSize: {}", bizDataList.length);
        for (DynamicObject bizData : bizDataList) {
            DynamicObject debtType = matchResult.get(bizData.getLong("id"));
            // debtType comes from the match result and may be null; dynamicObjectToBean then
            // records the type as 0. The currency is the one used for this bill's threshold check.
            debtDetailBillBeanList.add(dynamicObjectToBean(reportOrgSet, bizData, debtType, filterIds.get(bizData.getLong("id")), dateMap));
        }

        LOGGER.info("DebtDetail.cdm_payablebill.beanList: {}", SerializationUtils.toJsonString(debtDetailBillBeanList));
        return debtDetailBillBeanList;
    }

    @Override
    public DebtDetailBillBean dynamicObjectToBean(DynamicObject reportOrgSet, DynamicObject resultData,
                                                  DynamicObject debtType, Long upCurrency ,Map<String, Date> dateMap) {
        // The entity name selects the field-name builder, so the same code reads any bill type
        // that the builder supports.
        String billType = resultData.getDataEntityType().getName();
        DebtBillQueryFieldBuilder debtBillQueryFieldObj = DebtBillQueryFieldBuilder.getDebtBillQueryFieldObj(billType);

        DebtDetailBillBean bean = new DebtDetailBillBean();
        bean.setBillType(billType);
        bean.setUpCurrency(upCurrency);
        bean.setFundOrg(reportOrgSet.getLong("id"));
        bean.setBizDate(dateMap.get("bizdate"));

        // The normalised dates are used only for the period check; the bean stores the raw period
        // dates from dateMap.
        Date reportStartTime = DateUtils.getDataFormat(dateMap.get("reportperiod_startdate"), true);
        Date reportEndTime = DateUtils.getDataFormat(dateMap.get("reportperiod_enddate"), false);

        bean.setStartDate(dateMap.get("reportperiod_startdate"));
        bean.setEndDate(dateMap.get("reportperiod_enddate"));
        bean.setDebtBillNo(resultData.getString(debtBillQueryFieldObj.getBillNo()));
        bean.setDebtType(debtType == null ? 0L : debtType.getLong("id"));

        DynamicObject drawCompany = resultData.getDynamicObject(debtBillQueryFieldObj.getCompany());
        DynamicObject drawOrg = resultData.getDynamicObject(debtBillQueryFieldObj.getOrg());
        Long drawId = null;
        String drawName = null;
        // The company is preferred and the org is the fallback. If both are empty, drawId and
        // drawName stay null, and the null drawId is passed to getRate as the company.
        if (EmptyUtil.isNoEmpty(drawCompany)) {
            drawId = drawCompany.getLong("id");
            drawName = drawCompany.getString("name");
        } else if (EmptyUtil.isNoEmpty(drawOrg)) {
            drawId = drawOrg.getLong("id");
            drawName = drawOrg.getString("name");
        }
        bean.setDebtOrg(drawId);

        // 币种转换
        BigDecimal srcDebtCapitalAmt = resultData.getBigDecimal(debtBillQueryFieldObj.getDebtCapitalAmt());
        Long srcCurrency = resultData.getDynamicObject(debtBillQueryFieldObj.getCurrency()).getLong("id");
        // Converts into the caller's upCurrency, which queryBizData passes as the currency this
        // bill's threshold was checked in.
        BigDecimal rate = LargeFundQueryHelper.getRate(srcCurrency, upCurrency, drawId);

        bean.setDebtCapitalAmt(srcDebtCapitalAmt.multiply(rate));

        bean.setCreditorText(resultData.getString(debtBillQueryFieldObj.getCreditor()));
        bean.setDebtInterestRate(EmptyUtil.isEmpty(debtBillQueryFieldObj.getDebtInterestRate()) ? BigDecimal.ZERO : resultData.getBigDecimal(debtBillQueryFieldObj.getDebtInterestRate()));
        bean.setDebtBizData(resultData.getDate(debtBillQueryFieldObj.getBizData()));
        bean.setExpireDate(resultData.getDate(debtBillQueryFieldObj.getExpireDate()));

        BigDecimal notRepayAmtSum = BigDecimal.ZERO;
        Date minRepaymentDate = null;
        Date acceptDate = resultData.getDate(debtBillQueryFieldObj.getCurrentExpireDate());
        // The same inside-the-period rule as in billCloseCallBack applies to the current
        // expiring amount.
        if (!reportStartTime.after(acceptDate) && reportEndTime.after(acceptDate)) {
            notRepayAmtSum = resultData.getBigDecimal(debtBillQueryFieldObj.getCurrentExpireAmt());
            minRepaymentDate = acceptDate;
        }
        // The same rate applies to both converted amounts, so they stay in one currency.
        notRepayAmtSum = notRepayAmtSum.multiply(rate);

        bean.setCurrentExpireAmt(notRepayAmtSum);
        bean.setCurrentExpireDate(minRepaymentDate);

        // Each bean gets exactly one source entry, holding the unconverted amount and the original
        // currency.
        DebtDetailBillBean.EntryEntity entryEntity = new DebtDetailBillBean.EntryEntity();
        entryEntity.setSrcBillType(BillTypeEnum.getNameByValue(billType));
        entryEntity.setSrcBillNo(resultData.getString(debtBillQueryFieldObj.getBillNo()));
        entryEntity.setSrcDebtor(drawName);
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

}
