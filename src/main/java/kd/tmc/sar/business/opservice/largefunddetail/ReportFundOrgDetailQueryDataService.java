/*
 * Builds large-fund detail bills for one report date from bank transaction details, bank journals
 * and receipt and payment bills. process reads the operation variables and the large-fund
 * parameter set, then handles each reporting-org setting in turn: it deletes that setting's saved
 * bills for the date, works out which sources and amount fields to query, and calls queryBizData.
 * queryBizData filters the source records and passes them to initLargeFundDealBean, which converts
 * amounts into the base currency and applies thresholds. genFundDetailBill then either groups and
 * sums the resulting beans (merge) or keeps one bill per source bill number, deletes matching
 * saved bills, builds new ones through buildLargeFundDeal, saves them and may audit them. The
 * fields merge, offInternal and unitTextSet are filled in process and read by the later calls, and
 * successCount carries the created-bill count to onReturnOperation.
 */
package kd.tmc.sar.business.opservice.largefunddetail;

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
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.sar.common.builder.LargeFundQueryFieldBuilder;
import kd.tmc.sar.common.enums.LargeDirectionEnum;
import kd.tmc.sar.common.enums.TradeDateEnum;
import kd.tmc.sar.common.helper.LargeFundQueryHelper;
import kd.tmc.sar.common.helper.LargeFundUseMatchHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Runs over reporting-org setting records, and keeps per-run state in instance fields, so process
 * must run before the helpers that read those fields.
 */
public class ReportFundOrgDetailQueryDataService extends AbstractTmcBizOppService {
    private static final Log LOGGER = LogFactory.getLog(ReportFundOrgDetailQueryDataService.class);

    /**
     * When true, bills under the threshold are still collected, and the threshold is applied to
     * each group's summed amount in genFundDetailBill instead of to each bill.
     */
    private boolean merge;
    /**
     * When true, queryBizData excludes records whose counterparty unit text is in unitTextSet,
     * after adding the bank names from getBankRoll to that set.
     */
    private boolean offInternal;
    /**
     * Replaced in process by the unit texts of the parameter's other-unit entries, and added to by
     * queryBizData when offInternal is set.
     */
    private Set<String> unitTextSet = new HashSet<>(16);
    // 返回页面提示信息
    private int successCount = 0;

    @Override
    public List<String> getSelector() {
        // Extends the base selector with the reporting-setting fields, including those process
        // reads: org, collect, the collection-org entries, reportcontent, applyall, source and the
        // account entries with their account and source.
        List<String> selector = super.getSelector();
        selector.add("org");
        selector.add("insystem");
        selector.add("reportcontent");
        selector.add("applyall");
        selector.add("source");
        selector.add("accountentity");
        selector.add("accountentity.a_account");
        selector.add("accountentity.a_source");
        selector.add("collect");
        selector.add("collectionorgentity");
        selector.add("collectionorgentity.seq");
        selector.add("collectionorgentity.c_org");

        return selector;
    }

    /**
     * Reads the date and status settings, loads the shared parameters and the already-reported
     * source numbers, collects beans from every setting, and builds all bills in one
     * genFundDetailBill call at the end.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {

        // The report date starts as the current date, so it is used when neither date variable is
        // given.
        Date queryDate = DateUtils.getCurrentDate();
        Map<String, String> opVariMap = getOperationVariable();
        String queryDateSetStr = opVariMap.get("tradeDate");
        if (EmptyUtil.isNoEmpty(queryDateSetStr)) {
            queryDate = DateUtils.stringToDate(queryDateSetStr, "yyyy-MM-dd");
        }

        // querydate_param
        String queryDateParam = opVariMap.get("querydate_param");
        // This check comes after the tradeDate override, so a querydate_param of yesterday wins
        // even when tradeDate is also supplied.
        if (EmptyUtil.isNoEmpty(queryDateParam) && TradeDateEnum.YESTERDAY.getValue().equals(queryDateParam)) {
            queryDate = DateUtils.getLastDay(DateUtils.getCurrentDate(), 1);
        }

        // An empty status defaults to audit, which makes genFundDetailBill save the bills as
        // submitted and then run the audit operation on them.
        String billStatusParam = opVariMap.get("billstatus_param");
        if (EmptyUtil.isEmpty(billStatusParam)) {
            billStatusParam = BillStatusEnum.AUDIT.getValue();
        }
        // These fields must be set before queryBizData and initLargeFundDealBean run, since both
        // read them.
        DynamicObject largeParamSet = LargeFundQueryHelper.getLargeParamSet();
        this.offInternal = largeParamSet.getBoolean("offinternal");
        this.merge = largeParamSet.getBoolean("merge");
        DynamicObjectCollection otherUnitSetEntities = largeParamSet.getDynamicObjectCollection("otherunitsetentity");
        this.unitTextSet = otherUnitSetEntities.stream().map(d -> d.getString("unittext")).collect(Collectors.toSet());

        // Fetched once per run and shared by every setting, so a source bill already in a
        // submitted or audited detail for this date is skipped by all settings.
        Set<String> statusTs = this.getStatusTs(queryDate);

        // 收集查询数据
        List<LargeFundDealBean> largeFundDealBeanList = new ArrayList<>(dataEntities.length);

        for (DynamicObject reportOrgSet : dataEntities) {
            // A setting without an org is skipped entirely: its saved bills are not deleted and
            // nothing is queried for it.
            if (reportOrgSet.getDynamicObject("org") == null) {
                continue;
            }
            // Saved bills of this setting for the report date are removed before regeneration,
            // while submitted and audited ones stay, and their source numbers are kept out of the
            // queries through statusTs.
            QFilter deleteFilter = new QFilter("bizdate", "=", queryDate);
            deleteFilter.and("fundorg", "=", reportOrgSet.getPkValue());
            deleteFilter.and("billstatus", "=", BillStatusEnum.SAVE.getValue());
            DeleteServiceHelper.delete("mon_largefunddetail", deleteFilter.toArray());

            // The setting's own org always comes first, and the collection-circle orgs are added
            // only when collect is ticked; all of them feed the org "in" filter.
            List<DynamicObject> orgs = new ArrayList<>(16);
            orgs.add(reportOrgSet.getDynamicObject("org"));
            if (reportOrgSet.getBoolean("collect")) {
                // 勾选了是否选择资金圈信息
                DynamicObjectCollection cOrgEntities = reportOrgSet.getDynamicObjectCollection("collectionorgentity");
                orgs.addAll(cOrgEntities.stream().map(c -> c.getDynamicObject("c_org")).collect(Collectors.toList()));
            }
            String reportContent = reportOrgSet.getString("reportcontent");

            // 获取大额资金阈值
            // K:资金用途ID（999L为默认）,V:<本位币，阈值>
            Map<Long, Pair<Long, BigDecimal>> amtByOrg = LargeFundQueryHelper.getFundThresholdAmtByOrg(reportOrgSet);
            // With applyall, one source taken from the setting covers every account, and 0L is
            // passed in place of an account id.
            if (reportOrgSet.getBoolean("applyall")) {
                // 应用于所有来源，配置一个业务资项
                String queryResource = reportOrgSet.getString("source");
                // 查询资项列表, K:来源,V:K对应金额字段
                Map<String, String> resourceListBySet = this.getResourceAmtPropBySet(reportContent, queryResource);
                for (Map.Entry<String, String> entry : resourceListBySet.entrySet()) {
                    String resource = entry.getKey();
                    String amtFields = entry.getValue();
                    largeFundDealBeanList.addAll(this.queryBizData(reportOrgSet, orgs, queryDate, resource, amtFields, amtByOrg, statusTs, 0L));
                }
            } else {
                // Otherwise each account entry names its own source and bank account, so one
                // source can be queried several times, once per account, each time filtered by
                // that account's id.
                for (DynamicObject entry : reportOrgSet.getDynamicObjectCollection("accountentity")) {
                    String queryResource = entry.getString("a_source");
                    DynamicObject aAccount = entry.getDynamicObject("a_account");
                    Map<String, String> resourceListBySet = this.getResourceAmtPropBySet(reportContent, queryResource);
                    for (Map.Entry<String, String> sourceEntry : resourceListBySet.entrySet()) {
                        String resource = sourceEntry.getKey();
                        String amtFields = sourceEntry.getValue();
                        largeFundDealBeanList.addAll(this.queryBizData(reportOrgSet, orgs, queryDate, resource, amtFields, amtByOrg, statusTs, aAccount.getLong("id")));
                    }
                }
            }
        }

        // Stored so onReturnOperation can report the number of bills built in this run.
        this.successCount = this.genFundDetailBill(largeFundDealBeanList, billStatusParam);
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        // The count is shown only on a successful operation and is then reset to zero, so a later
        // run on the same instance starts from zero.
        if (getOperationResult().isSuccess() && EmptyUtil.isNoEmpty(this.successCount)) {
            e.setMessage(this.successCount + "");
            this.successCount = 0;
        }
    }

    /**
     * Builds one filter over the source entity: orgs in the list, trade date within bounds derived
     * from the report date, a non-blank source bill number, optionally the bank account, paid
     * status for receipt and payment bills, a positive amount in the queried direction, optional
     * counterparty exclusion and exclusion of already reported source numbers. No rows gives an
     * empty list; otherwise the rows and the same filter go to initLargeFundDealBean.
     */
    private List<LargeFundDealBean> queryBizData(DynamicObject reportOrgSet, List<DynamicObject> orgs, Date queryDate, String resource, String amtFields, Map<Long, Pair<Long, BigDecimal>> amtByOrg, Set<String> statusTs, Long acctBankId) {
        LargeFundQueryFieldBuilder fundQueryFieldObj = LargeFundQueryFieldBuilder.getFundQueryFieldObj(resource);
        List<Object> orgIds = orgs.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // Both a single space and an empty string are excluded, because rows without a source bill
        // number could not be matched against statusTs or used for grouping later.
        QFilter filter = new QFilter(fundQueryFieldObj.getOrg(), "in", orgIds)
                .and(fundQueryFieldObj.getTradeDate(), ">=", DateUtils.getDataFormat(queryDate, true))
                .and(fundQueryFieldObj.getTradeDate(), "<=", DateUtils.getDataFormat(queryDate, false))
                // 关联的业务单据唯一标识不能为空
                .and(new QFilter(fundQueryFieldObj.getSrcbillno(), "!=", " ")
                        .and(fundQueryFieldObj.getSrcbillno(), "!=", ""));
        // The account filter is added only when the id is not empty.
        if (EmptyUtil.isNoEmpty(acctBankId)) {
            filter.and(new QFilter(fundQueryFieldObj.getAcctBank(), "=", acctBankId));
        }
        String entityName = fundQueryFieldObj.getEntityName();
        // Only the receipt and payment bill entities get the paid-status condition; bank details
        // and journals are not filtered by status.
        if ("cas_recbill".equals(entityName) || "cas_paybill".equals(entityName)) {
            // 收付款单只取已付款状态
            filter.and("billstatus", "=", BillStatusEnum.PAYED.getValue());
        }
        // 报表内容direct
        String amtFieldsDirect = this.getDirect(amtFields, fundQueryFieldObj);
        QFilter inCurrencyFilter;
        // Example: pay keeps rows with payment amount above zero; with all, a row passes when
        // either amount is above zero.
        if ("pay".equals(amtFieldsDirect)) {
            inCurrencyFilter = new QFilter(fundQueryFieldObj.getPayAmt(), ">", 0);
        } else if ("rec".equals(amtFieldsDirect)) {
            inCurrencyFilter = new QFilter(fundQueryFieldObj.getRecAmt(), ">", 0);
        } else {
            inCurrencyFilter = new QFilter(fundQueryFieldObj.getRecAmt(), ">", 0)
                    .or(fundQueryFieldObj.getPayAmt(), ">", 0);
        }
        filter.and(inCurrencyFilter);

        // 抵消内部数据时，排除对方单位为银行及参数中设置的单位
        if (this.offInternal) {
            // The bank names are added to the shared field set on each call, so the exclusion
            // covers both the configured units and the banks.
            this.unitTextSet.addAll(LargeFundQueryHelper.getBankRoll());
            filter.and(new QFilter(fundQueryFieldObj.getOppUnit(), "not in", this.unitTextSet));
        }

        LOGGER.info("FundDetail: statusTs:{}", statusTs);
        // 过滤已提交、已审核的大额明细中已有的来源单据
        if (EmptyUtil.isNoEmpty(statusTs) && statusTs.size() > 0) {
            // Source numbers already in submitted or audited details for the date are left out, so
            // they are not reported twice.
            filter.and(new QFilter(fundQueryFieldObj.getSrcbillno(), "not in", statusTs));
        }

        // 查询数据
        LOGGER.info("FundDetail: bizDataFilter:{}", filter.toString());
        // The selected columns depend on the amount fields, so a combined debit and credit query
        // reads both amount columns.
        DynamicObjectCollection resultDatas = QueryServiceHelper.query(entityName,
                LargeFundQueryFieldBuilder.getbizBillQueryFileds(fundQueryFieldObj, amtFields), filter.toArray());
        if (resultDatas.size() == 0) {
            return new ArrayList<>(10);
        }
        LOGGER.info("FundDetail: resultDatas:" + resultDatas.size());
        // The filter is handed on so the fund-use match query reads exactly the same records.
        return this.initLargeFundDealBean(fundQueryFieldObj, resultDatas, amtFieldsDirect, resource, reportOrgSet, amtByOrg, queryDate, filter);
    }

    /**
     * 将查询结果转换为大额资金处理数据
     */
    private List<LargeFundDealBean> initLargeFundDealBean(LargeFundQueryFieldBuilder fundQueryFieldObj, DynamicObjectCollection resultDatas, String amtFieldsDirect, String resource, DynamicObject reportOrgSet, Map<Long, Pair<Long, BigDecimal>> amtByOrg, Date queryDate, QFilter consumeFilter) {
        // Each row gets a fund use, base currency and threshold, defaulting to the entry under
        // DEFAULT_KEY, which must be present in amtByOrg.
        long funduse = 0L;
        List<LargeFundDealBean> largeFundDealBeanList = new ArrayList<>(resultDatas.size());
        Pair<Long, BigDecimal> pair = amtByOrg.get(LargeFundQueryHelper.DEFAULT_KEY);
        // 本位币
        long upCurrency = pair.getKey();
        //万元
        BigDecimal threshold = pair.getValue();
        // The threshold is held in units of ten thousand, so a value of 50 becomes 500000 in the
        // base currency.
        BigDecimal threshold10K = threshold.multiply(Constants.TEN_THOUSAND);

        // 查询使用用途匹配所需数据
        String entityName = fundQueryFieldObj.getEntityName();
        String bizBillSelectFields = LargeFundQueryFieldBuilder.getBizBillSelectFields(entityName);
        LOGGER.info("bizBillSelectFields:{}", bizBillSelectFields);
        // Matches rows to fund uses: the match result is keyed by source row id, and each matched
        // object's id is the fund-use id, which is also used as the key into amtByOrg.
        DynamicObjectCollection matchData = QueryServiceHelper.query(entityName, bizBillSelectFields, consumeFilter.toArray());
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getMatchResult(entityName, matchData);
        for (DynamicObject resultData : resultDatas) {
            // Each bill starts from no fund use and the default currency and threshold.
            funduse = 0L;
            upCurrency = pair.getKey();
            threshold10K = pair.getValue().multiply(Constants.TEN_THOUSAND);
            long id = resultData.getLong("id");
            DynamicObject billResult = matchResult.get(id);
            if (billResult != null) {
                Pair<Long, BigDecimal> decimalPair = amtByOrg.get(billResult.getLong("id"));
                // A matched bill takes its fund use, and that use's own currency and threshold
                // when it has them.
                funduse = billResult.getLong("id");
                if (decimalPair != null) {
                    LOGGER.info("FundDetail: decimalPair:{}", decimalPair.toString());
                    upCurrency = decimalPair.getKey();
                    threshold = decimalPair.getValue();
                    threshold10K = threshold.multiply(Constants.TEN_THOUSAND);
                }
            }

            // The row's own currency is compared later with the base currency to decide whether a
            // rate is recorded.
            long currency = resultData.getLong(fundQueryFieldObj.getCurrency());
            // 获取方向
            String direct = this.getBillRealDirect(resultData, fundQueryFieldObj, amtFieldsDirect);
            BigDecimal billBalance;
            // With both directions, the payment amount is used when present, otherwise the receipt
            // amount; for example, an empty payment and a receipt of 800 give 800.
            if (LargeDirectionEnum.ALL.getValue().equals(amtFieldsDirect)) {
                billBalance = EmptyUtil.isNoEmpty(resultData.getBigDecimal(fundQueryFieldObj.getPayAmt())) ? resultData.getBigDecimal(fundQueryFieldObj.getPayAmt()) : resultData.getBigDecimal(fundQueryFieldObj.getRecAmt());
            } else if (LargeDirectionEnum.PAY.getValue().equals(amtFieldsDirect)) {
                billBalance = resultData.getBigDecimal(fundQueryFieldObj.getPayAmt());
            } else {
                billBalance = resultData.getBigDecimal(fundQueryFieldObj.getRecAmt());
            }
            //汇率换算，转换本位币
            BigDecimal rate = LargeFundQueryHelper.getRate(currency, upCurrency, resultData.getLong(fundQueryFieldObj.getOrg()));
            // Converts into the base currency at scale 20; for example, 100 at a rate of 7.1
            // becomes 710.
            BigDecimal billAmt = billBalance.multiply(rate).setScale(20, RoundingMode.HALF_UP);
            // With merge on, every row is kept here, whatever its size, because the threshold is
            // checked later on the summed group.
            if (!this.merge) {
                // 不归集时，单笔金额未达阈值则跳过
                if (billAmt.compareTo(threshold10K) < 0) {
                    continue;
                }
            }

            // The bean records the threshold in base units and the counterparty as free text of
            // type fbd_other, so merged groups compare by unit text.
            LargeFundDealBean fundDealBean = new LargeFundDealBean();
            fundDealBean.setFundOrg(reportOrgSet.getLong("id"));
            fundDealBean.setOrg(resultData.getLong(fundQueryFieldObj.getOrg()));
            fundDealBean.setTradeDate(queryDate);
            fundDealBean.setUpCurrency(upCurrency);
            fundDealBean.setCombineGen(this.merge);
            fundDealBean.setThresholdamt(threshold10K);
            fundDealBean.setDirection(direct);
            fundDealBean.setOppunitType("fbd_other");
            fundDealBean.setOppunitText(resultData.getString(fundQueryFieldObj.getOppUnit()));
            // 匹配到的使用用途
            fundDealBean.setFunuse(funduse);
            fundDealBean.seteCurrency(currency);
            fundDealBean.seteDetailamt(billBalance);
            // In the same currency the rate is 1 and the original amount is the converted amount;
            // otherwise the rate and the converted amount from above are stored.
            if (currency == upCurrency) {
                fundDealBean.seteRate(BigDecimal.ONE);
                fundDealBean.seteAgreedquotation("0");
                fundDealBean.seteDiscountamt(billBalance);
            } else {
                fundDealBean.seteRate(rate);
                fundDealBean.seteAgreedquotation("0");
                fundDealBean.seteDiscountamt(billAmt);
            }
            fundDealBean.seteSource(resource);
            fundDealBean.seteScrbillno(resultData.getString(fundQueryFieldObj.getSrcbillno()));
            fundDealBean.seteDesc(resultData.getString(fundQueryFieldObj.getRemark()));
            largeFundDealBeanList.add(fundDealBean);
        }

        return largeFundDealBeanList;
    }

    /**
     * Decides the direction stored on a bill: receipt bills always give rec, bank details and
     * journals queried for both directions give rec when the receipt amount is non-empty and pay
     * otherwise, and any other entity, payment bills included, gives pay.
     */
    private String getBillRealDirect(DynamicObject resultData, LargeFundQueryFieldBuilder fundQueryFieldObj,
                                     String amtFieldsDirect) {
        String entityName = fundQueryFieldObj.getEntityName();
        switch (entityName) {
            case "cas_recbill":
                // 收款单 方向写死 rec
                return "rec";
            case "bei_transdetail":
            case "cas_bankjournal":
                // bei_transdetail +bankjournal单据原始单据里面有付 有收
                if ("all".equals(amtFieldsDirect)) {
                    // A row queried for both directions is judged by its receipt amount alone, so
                    // a row with both amounts set counts as rec.
                    if (EmptyUtil.isNoEmpty(resultData.getBigDecimal(fundQueryFieldObj.getRecAmt()))) {
                        return "rec";
                    }
                    return "pay";
                }
                // When a single direction was queried, that direction is used as it stands.
                return amtFieldsDirect;
            default:
                return "pay";
        }
    }


    // 根据金额字段判断收付方向，银行日记账与其他来源的借贷方向相反
    private String getDirect(String direction, LargeFundQueryFieldBuilder fundQueryFieldObj) {
        // Example: debitamount on cas_bankjournal gives rec, while on a bank detail it gives pay;
        // the combined "debitamount,creditamount" matches no case and gives all.
        String entityName = fundQueryFieldObj.getEntityName();
        switch (direction) {
            case "actpayamt":
                return "pay";
            case "actrecamt":
                return "rec";
            case "debitamount":
                if ("cas_bankjournal".equals(entityName)) {
                    // 银行日记账：借方是收
                    return "rec";
                }
                // 其他来源：借方是付
                return "pay";
            case "creditamount":
                if ("cas_bankjournal".equals(entityName)) {
                    // 银行日记账：贷方是付
                    return "pay";
                }
                // 其他来源：贷方是收
                return "rec";
            default:
                // 多个金额字段时为all
                return "all";
        }
    }

    /**
     * Maps the report content and the chosen source to source keys and their amount fields. For
     * example, all with rpbill gives two entries, paybill with actpayamt and recbill with
     * actrecamt. A content or source matching no case yields an empty map, so nothing is queried
     * for it.
     */
    private Map<String, String> getResourceAmtPropBySet(String reportContent, String queryResource) {
        Map<String, String> result = new HashMap<>();
        // Bank details record a payment as a debit, while bank journals record it as a credit, so
        // the same content picks opposite fields for the two sources.
        switch (reportContent) {
            case "pay":
                switch (queryResource) {
                    case "online":
                        result.put("transdetail", "debitamount");
                        break;
                    case "bankjournal":
                        result.put("bankjournal", "creditamount");
                        break;
                    case "rpbill":
                        result.put("paybill", "actpayamt");
                        break;
                }
                break;
            case "rec":
                switch (queryResource) {
                    case "online":
                        result.put("transdetail", "creditamount");
                        break;
                    case "bankjournal":
                        result.put("bankjournal", "debitamount");
                        break;
                    case "rpbill":
                        result.put("recbill", "actrecamt");
                        break;
                }
                break;
            case "all":
                switch (queryResource) {
                    case "online":
                        result.put("transdetail", "debitamount,creditamount");
                        break;
                    case "bankjournal":
                        result.put("bankjournal", "debitamount,creditamount");
                        break;
                    case "rpbill":
                        result.put("paybill", "actpayamt");
                        result.put("recbill", "actrecamt");
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * Turns the collected beans into bills and returns the number of bills built, not the number
     * of entries; an empty list returns 0 without deleting or saving anything.
     */
    private int genFundDetailBill(List<LargeFundDealBean> largeFundDealBeans, String billStatusParam) {
        if (largeFundDealBeans.size() == 0) {
            return 0;
        }
        List<DynamicObject> saveFundDeal = new ArrayList<>(largeFundDealBeans.size());
        // 归集
        if (merge) {
            // 按组织、交易日期、方向、对方单位、使用用途分组
            for (LargeFundDealBean bean : largeFundDealBeans) {
                // The group key joins org, trade date, direction, counterparty text and fund use;
                // beans that differ in any of these, for example two fund uses, form separate
                // groups and separate bills.
                bean.setCombineVal(bean.getOrg() + "" + bean.getTradeDate() + bean.getDirection() + bean.getOppunitText() + bean.getFunuse());
            }
            Map<String, List<LargeFundDealBean>> collect = largeFundDealBeans.stream().collect(Collectors.groupingBy(LargeFundDealBean::getCombineVal));
            Set<String> removeKey = new HashSet<>(16);
            for (Map.Entry<String, List<LargeFundDealBean>> entry : collect.entrySet()) {
                List<LargeFundDealBean> value = entry.getValue();
                if (value.size() == 0) {
                    continue;
                }

                // Sums the converted amounts and compares them with the first bean's threshold.
                // For example, with a threshold of 500000, amounts of 300000 and 250000 sum to
                // 550000 and the group is kept, while a lone 300000 is dropped.
                BigDecimal sumAmt = BigDecimal.ZERO;
                for (LargeFundDealBean largeFundDealBean : value) {
                    sumAmt = sumAmt.add(largeFundDealBean.geteDiscountamt());
                }
                // 未达到阈值
                if (sumAmt.compareTo(value.get(0).getThresholdamt()) < 0) {
                    //remove map 中数值
                    removeKey.add(entry.getKey());
                }
            }
            // Removing through the key-set view also removes the entries from the map, so only
            // groups at or above their threshold remain.
            collect.keySet().removeAll(removeKey);

            // If every group is under its threshold, no bill is deleted or created.
            if (EmptyUtil.isEmpty(collect)) {
                return 0;
            }

            // Saved details are deleted group by group, only where every field matches the same
            // kept group.
            for (List<LargeFundDealBean> group : collect.values()) {
                // The delete condition is built from the group's first bean, since every bean in a
                // group shares the fields in the key.
                LargeFundDealBean fundDealBean = group.get(0);
                QFilter qFilter = new QFilter("entryentity.e_org", "=", fundDealBean.getOrg());
                qFilter.and("bizdate", "=", fundDealBean.getTradeDate());
                qFilter.and("direction", "=", fundDealBean.getDirection());
                qFilter.and("oppunittext", "=", fundDealBean.getOppunitText());
                qFilter.and("funuse", "=", fundDealBean.getFunuse());
                qFilter.and("billstatus", "=", BillStatusEnum.SAVE.getValue());
                //先删除，后新增
                DeleteServiceHelper.delete("mon_largefunddetail", qFilter.toArray());
            }

            // Each kept group becomes one bill whose entries are the group's beans.
            for (Map.Entry<String, List<LargeFundDealBean>> listEntry : collect.entrySet()) {
                this.buildLargeFundDeal(listEntry.getValue(), saveFundDeal, billStatusParam);
            }
        } else {
            // Without merge, beans sharing a source bill number land in one bill, and saved bills
            // holding any of these numbers in an entry are deleted first.
            Map<String, List<LargeFundDealBean>> collect = largeFundDealBeans.stream().collect(Collectors.groupingBy(LargeFundDealBean::geteScrbillno));
            Set<String> billnos = collect.keySet();
            QFilter qFilter = new QFilter("entryentity.e_scrbillno", "in", billnos);
            qFilter.and("billstatus", "=", BillStatusEnum.SAVE.getValue());
            DeleteServiceHelper.delete("mon_largefunddetail", qFilter.toArray());
            for (Map.Entry<String, List<LargeFundDealBean>> listEntry : collect.entrySet()) {
                this.buildLargeFundDeal(listEntry.getValue(), saveFundDeal, billStatusParam);
            }
        }

        // Saving gives each new bill its primary key, and those keys are then collected for the
        // audit call.
        if (EmptyUtil.isNoEmpty(saveFundDeal)) {
            TmcDataServiceHelper.save(saveFundDeal.toArray(new DynamicObject[]{}));
            Object[] ids = saveFundDeal.stream().map(DataEntityBase::getPkValue).toArray();
            // Auditing runs only when the requested status is audit; the bills are already saved
            // as submitted by buildLargeFundDeal.
            if (BillStatusEnum.AUDIT.getValue().equals(billStatusParam)) {
                // 执行审核操作
                TmcOperateServiceHelper.execOperate("audit", "mon_largefunddetail", ids, OperateOption.create());
            }
        }
        // The count is the number of header bills, so a merged bill with three entries counts as
        // one.
        return saveFundDeal.size();
    }

    /**
     * Fills the header from the first bean, sets combinegen only when more than one bean is given,
     * adds one entry per bean with seq starting at 1, and sets convertamt to the sum of the
     * entries' converted amounts. The status is saved when the requested status is save, and
     * submitted otherwise.
     */
    private void buildLargeFundDeal(List<LargeFundDealBean> largeFundDealBeanList, List<DynamicObject> saveFundDeal, String billStatusParam) {
        LargeFundDealBean fundDealBean = largeFundDealBeanList.get(0);
        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("mon_largefunddetail");
        // The bill number comes from the coding rule for the entity, generated against this new
        // object.
        newDynamicObject.set("billno", CodeRuleHelper.generateNumber("mon_largefunddetail", newDynamicObject, "", ""));
        newDynamicObject.set("billstatus", BillStatusEnum.SAVE.getValue().equals(billStatusParam) ? billStatusParam : BillStatusEnum.SUBMIT.getValue());
        newDynamicObject.set("creator", RequestContext.get().getCurrUserId());
        newDynamicObject.set("createtime", TimeServiceHelper.now());

        newDynamicObject.set("fundorg", fundDealBean.getFundOrg());
        newDynamicObject.set("bizdate", fundDealBean.getTradeDate());
        newDynamicObject.set("upcurrency", fundDealBean.getUpCurrency());
        // New bills start waiting for upload, and the source value is fixed to "1" further down.
        newDynamicObject.set("upstatus", "waitup");
        //是否为归集生成
        newDynamicObject.set("combinegen", largeFundDealBeanList.size() > 1);
        newDynamicObject.set("direction", fundDealBean.getDirection());
        newDynamicObject.set("thresholdamt", fundDealBean.getThresholdamt());


        newDynamicObject.set("oppunittype", fundDealBean.getOppunitType());
        // 对方单位
        newDynamicObject.set("oppunit", fundDealBean.getOppUnit());
        newDynamicObject.set("oppunittext", fundDealBean.getOppunitText());
        newDynamicObject.set("funuse", fundDealBean.getFunuse());
        // 数据来源
        newDynamicObject.set("source", "1");

        DynamicObjectCollection entryentity = newDynamicObject.getDynamicObjectCollection("entryentity");
        // Accumulates converted amounts, so for entries of 300000 and 250000 the header amount is
        // 550000.
        BigDecimal convertamt = BigDecimal.ZERO;
        int index = 1;
        for (LargeFundDealBean entity : largeFundDealBeanList) {
            DynamicObject dynamicObject = entryentity.addNew();
            dynamicObject.set("seq", index++);
            dynamicObject.set("e_org", entity.getOrg());
            dynamicObject.set("e_currency", entity.geteCurrency());
            //累计折算本位币金额
            BigDecimal decimal = entity.geteDiscountamt();
            convertamt = convertamt.add(decimal);
            dynamicObject.set("e_detailamt", entity.geteDetailamt());
            dynamicObject.set("e_rate", entity.geteRate());
            dynamicObject.set("e_agreedquotation", entity.geteAgreedquotation());
            dynamicObject.set("e_discountamt", entity.geteDiscountamt());
            dynamicObject.set("e_source", entity.geteSource());
            dynamicObject.set("e_scrbillno", entity.geteScrbillno());
            dynamicObject.set("e_desc", entity.geteDesc());
        }
        //设置主表金额
        newDynamicObject.set("convertamt", convertamt);
        // The object is only collected here; genFundDetailBill saves every collected object in one
        // call.
        saveFundDeal.add(newDynamicObject);
    }

    /**
     * Returns the source bill numbers in submitted or audited detail entries for the date, with
     * empty numbers removed and duplicates merged by the set.
     */
    private Set<String> getStatusTs(Date queryDate) {
        // 查询当天已提交、已审核的大额明细中的来源单据号
        QFilter billStatusFilter = new QFilter("bizdate", "=", queryDate);
        // Saved bills are left out, because process and genFundDetailBill delete and rebuild
        // those.
        billStatusFilter.and(new QFilter("billstatus", "in", Arrays.asList(BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue())));
        DynamicObjectCollection query = QueryServiceHelper.query("mon_largefunddetail", "entryentity.e_scrbillno", billStatusFilter.toArray());
        return query.stream().filter(o -> EmptyUtil.isNoEmpty(o.getString("entryentity.e_scrbillno"))).map(d -> d.getString("entryentity.e_scrbillno")).collect(Collectors.toSet());
    }

}
