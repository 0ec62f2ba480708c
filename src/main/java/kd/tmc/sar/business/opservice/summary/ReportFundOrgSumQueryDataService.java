/*
 * Builds one fund summary bill (mon_fundsumbill) per report-org setting for a single query date.
 * For each setting, process first runs the "detailquerydata" operation on mon_reportfundorg to
 * produce large-fund detail bills. It then builds a FundSumBillBean for the head org and, when
 * collect is set, for each collection org. Each bean holds the day's trade amount, the balance,
 * the large-trade count and the large-trade amount, all converted to the threshold currency
 * through LargeFundQueryHelper.getRate. genFundSumBill groups the beans by report org, saves the
 * bills and audits them when requested. process sets offInternal and unitTextSet before the query
 * methods read them, and successCount carries the saved-bill count to onReturnOperation.
 */
package kd.tmc.sar.business.opservice.summary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.sar.common.builder.LargeFundQueryFieldBuilder;
import kd.tmc.sar.common.enums.BillSourceEnum;
import kd.tmc.sar.common.enums.LargeDirectionEnum;
import kd.tmc.sar.common.enums.TradeDateEnum;
import kd.tmc.sar.common.enums.UpStatusEnum;
import kd.tmc.sar.common.helper.LargeFundQueryHelper;

/**
 * 报送主体基金归集查询后台服务类
 */
public class ReportFundOrgSumQueryDataService extends AbstractTmcBizOppService {
    private static final Log LOGGER = LogFactory.getLog(ReportFundOrgSumQueryDataService.class);

    /**
     * Fields read when looking for existing fund summary bills; billstatus decides whether a
     * setting is skipped or its saved bills are deleted.
     */
    private static final String LARGESUM_SET = "id,billno,billstatus";  // 基金归集单据
    private static final String LARGEDETAIL_SET = "id,direction,billstatus,convertamt"; // 大额资金交易明细
    private static final String BALANCE_SET = "id,company,accountbank,currency,amount"; // 单位银行账户余额
    /**
     * startperiod gives the period whose opening balances are read; a missing standardcurrency
     * makes the journal balance zero.
     */
    private static final String CAS_MGTINIT_SET = "id,startperiod,standardcurrency.id";
    /**
     * monthstart is the opening balance that queryBankJournalBalance converts per currency.
     */
    private static final String CAS_JOURNAL_BALANCE_SET = "id, currency, monthstart";
    /**
     * Debit minus credit of each bank journal row is added to the opening balance.
     */
    private static final String CAS_BANK_JOURNAL_SET = "currency.id,debitamount,creditamount";
    /**
     * Loaded from the large-fund parameter set in process; when true, queryBizData excludes the
     * counterparties held in unitTextSet.
     */
    private boolean offInternal = false;
    /**
     * Replaced in process with the parameter set's unit texts; each queryBizData call with
     * offInternal on adds the bank-roll names into this same set, so it grows during a run.
     */
    private Set<String> unitTextSet = new HashSet<>(16);
    /**
     * Written at the end of process and read and then reset to zero in onReturnOperation.
     */
    private int successCount = 0;    // 成功生成的基金归集单数

    @Override
    public List<String> getSelector() {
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

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // A tradeDate operation variable overrides today, and a querydate_param of YESTERDAY
        // overrides both because it is checked last.
        Date queryDate = DateUtils.getCurrentDate(); // 默认为交易日期：当日
        Map<String, String> opVariMap = getOperationVariable();
        String queryDateSetStr = opVariMap.get("tradeDate"); // 参数设置中的查询日期
        if (EmptyUtil.isNoEmpty(queryDateSetStr)) {
            queryDate = DateUtils.stringToDate(queryDateSetStr, "yyyy-MM-dd");
        }
        String queryDateParam = opVariMap.get("querydate_param"); // 界面设置的查询日期
        if (EmptyUtil.isNoEmpty(queryDateParam) && TradeDateEnum.YESTERDAY.getValue().equals(queryDateParam)) {
            // Yesterday is counted from the current date, not from a tradeDate variable that was
            // passed in.
            queryDate = DateUtils.getLastDay(DateUtils.getCurrentDate(), 1);
        }
        String billStatusParam = opVariMap.get("billstatus_param"); // 单据状态
        // An empty billstatus_param is treated as audit, so by default the bills are saved as
        // submitted and then audited in genFundSumBill.
        if(EmptyUtil.isEmpty(billStatusParam)){
            billStatusParam = BillStatusEnum.AUDIT.getValue(); // 默认已审核
        }

        // 大额参数设置：是否剔除内部往来及其他单位
        DynamicObject largeParamSet = LargeFundQueryHelper.getLargeParamSet();
        // getBoolean and the entry collection come from the single parameter set; they apply to
        // every org in this run.
        offInternal = largeParamSet.getBoolean("offinternal");
        DynamicObjectCollection otherUnitSetEntities = largeParamSet.getDynamicObjectCollection("otherunitsetentity");
        // Replaces the set from any earlier run on this instance before the bank-roll names are
        // added in queryBizData.
        unitTextSet = otherUnitSetEntities.stream().map(d -> d.getString("unittext")).collect(Collectors.toSet());

        List<FundSumBillBean> fundSumBillBeans = new ArrayList<>(16);
        for (DynamicObject reportOrgSet : dataEntities) {
            DynamicObject headOrg = reportOrgSet.getDynamicObject("org");
            // The checks short-circuit, so existFundSumBill, which deletes saved bills, runs only
            // for in-system settings that have a head org.
            if (reportOrgSet.getBoolean("insystem") && headOrg != null && !existFundSumBill(reportOrgSet, queryDate)) {
                /**
                 * 调用报送主体明细查询服务，生成大额资金交易明细
                 */
                OperateOption option = OperateOption.create();
                option.setVariableValue("tradeDate", DateUtils.formatString(queryDate, "yyyy-MM-dd"));
                // Detail bills for the date are produced first so that queryLargeFundDetail can
                // read them; a failed operation leaves this setting with no beans and no bill.
                OperationResult result = TmcOperateServiceHelper.execOperate("detailquerydata", "mon_reportfundorg", new Object[]{reportOrgSet.getPkValue()}, option);
                if (result.isSuccess()) {
                    LOGGER.info("FundSumBill: op_query_detail_result:{}",result.toString());
                    List<DynamicObject> orgs = new ArrayList<>(16);
                    // The head org always comes first; collection orgs are added only when collect
                    // is set, each taken from its c_org.
                    orgs.add(reportOrgSet.getDynamicObject("org"));
                    if (reportOrgSet.getBoolean("collect")) {
                        DynamicObjectCollection cOrgs = reportOrgSet.getDynamicObjectCollection("collectionorgentity");
                        orgs.addAll(cOrgs.stream().map(c -> c.getDynamicObject("c_org")).collect(Collectors.toList()));
                    }
                    for (DynamicObject org : orgs) {
                        FundSumBillBean fundSumBillBean = new FundSumBillBean();
                        fundSumBillBean.setQueryDate(queryDate);
                        // A SAVE parameter is kept; any other value, audit included, becomes
                        // SUBMIT. For example, audit gives SUBMIT here, and the bill is then
                        // audited after saving.
                        fundSumBillBean.setBillStatusParam(BillStatusEnum.SAVE.getValue().equals(billStatusParam) ? billStatusParam : BillStatusEnum.SUBMIT.getValue()); // 基金归集单生成状态：已新增或已提交，其余默认为已提交
                        fundSumBillBean.setReportOrgSet(reportOrgSet);
                        fundSumBillBean.setReportOrgId(reportOrgSet.getLong("id"));
                        fundSumBillBean.setOrg(org);
                        // The threshold currency depends only on the report-org setting, so every
                        // bean of one setting shares the same transCurrency.
                        DynamicObject fundThresholdInfo = LargeFundQueryHelper.getFundThresholdInfo(reportOrgSet);
                        Long transCurrency = fundThresholdInfo.getLong("currency");
                        fundSumBillBean.setTransCurrency(transCurrency);
                        String reportContent = reportOrgSet.getString("reportcontent");
                        fundSumBillBean.setReportContent(reportContent);

                        /**
                         * 根据当前主体查询业务交易金额和实时余额/日记账余额
                         */
                        queryTradeAndBalance(fundSumBillBean);
                        /**
                         * 根据当前主体查询已审核的大额资金交易明细，获取大额交易次数、大额交易总金额
                         */
                        queryLargeFundDetail(fundSumBillBean);
                        // Beans are collected for all settings and written together in one save.
                        fundSumBillBeans.add(fundSumBillBean);
                    }
                }
            }
        }
        /**
         * 生成并保存基金归集单
         */
        successCount = genFundSumBill(fundSumBillBeans, billStatusParam);
    }

    /**
     * 返回成功生成的基金归集单数
     */
    @Override
    public void onReturnOperation(IOperationResult operationResult) throws KDException {
        super.onReturnOperation(operationResult);
        // The count is written as the message only when the operation succeeded, and it is then
        // cleared so that a later call on this instance starts from zero.
        if (getOperationResult().isSuccess() && EmptyUtil.isNoEmpty(successCount)) {
            operationResult.setMessage(successCount+"");
            successCount = 0;
        }
    }

    /**
     * 判断是否存在已提交或已审核的基金归集单，如果存在则不再处理。已保存的基金归集单，在生成前删除。
     */
    private boolean existFundSumBill(DynamicObject reportOrgSet, Date queryDate) {
        // Matches bills of this report org whose bizdate equals the query date exactly.
        QFilter fundSumBillFilter = new QFilter("fundorg", "=", reportOrgSet.getPkValue())
                .and("bizdate", "=", queryDate);
        DynamicObjectCollection fundSumBills = QueryServiceHelper.query("mon_fundsumbill", LARGESUM_SET, fundSumBillFilter.toArray());
        List<Long> saveBillIds = new ArrayList<>(16);
        for (DynamicObject fundSumBill : fundSumBills) {
            String billStatus = fundSumBill.getString("billstatus");
            if (BillStatusEnum.SUBMIT.getValue().equals(billStatus) || BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                // Returning at the first submitted or audited bill skips the setting, and any
                // saved bills already collected are not deleted.
                return true;
            }else if(BillStatusEnum.SAVE.getValue().equals(billStatus)){
                saveBillIds.add(fundSumBill.getLong("id"));
            }
        }
        if(EmptyUtil.isNoEmpty(saveBillIds)) {
            // Saved drafts for the same date are deleted so that the bill generated later replaces
            // them.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("mon_fundsumbill"), saveBillIds.toArray());
        }
        return false;
    }

    /**
     * Fills the bean's trade and balance totals in one of two modes: with applyall, a single
     * source covers all accounts; otherwise each account entry uses its own source and account
     * filter.
     */
    private void queryTradeAndBalance(FundSumBillBean fundSumBillBean) {
        BigDecimal sumTradeAmount = BigDecimal.ZERO;
        BigDecimal sumBalanceAmount = BigDecimal.ZERO;
        DynamicObject reportOrgSet = fundSumBillBean.getReportOrgSet();
        DynamicObject org = fundSumBillBean.getOrg();
        if (reportOrgSet.getBoolean("applyall")) {
            String queryResource = reportOrgSet.getString("source");
            // 适用所有银行账户时，查询所有
            Map<String, String> resourceListBySet = getResourceAmtPropBySet(fundSumBillBean.getReportContent(), queryResource);
            for (Map.Entry<String, String> entry : resourceListBySet.entrySet()) {
                final String resource = entry.getKey();
                final String direct = entry.getValue();
                // 0L is passed in place of an account id in the applyall mode.
                BigDecimal accountAmt = queryBizData(org, fundSumBillBean.getQueryDate(), resource, direct, fundSumBillBean.getTransCurrency(), 0L);
                sumTradeAmount = sumTradeAmount.add(accountAmt);
            }
            // Only the "online" source reads the bank balance table; "bankjournal", "rpbill" or
            // any other source uses the journal balance.
            sumBalanceAmount = "online".equals(queryResource) ?
                    queryBalanceData(org, fundSumBillBean.getQueryDate(), fundSumBillBean.getTransCurrency(), 0L) :
                    queryBankJournalBalance(org, fundSumBillBean.getQueryDate(), fundSumBillBean.getTransCurrency(), 0L);
        } else {
            DynamicObjectCollection entrys = reportOrgSet.getDynamicObjectCollection("accountentity");
            for (DynamicObject entry : entrys) {
                // Each entry can use a different source, so one org's trade total can mix
                // transaction details, journals and receipt or payment bills.
                final String queryResource = entry.getString("a_source");
                final DynamicObject aAccount = entry.getDynamicObject("a_account");
                // 按账户分录的过滤条件汇总金额
                Map<String, String> resourceListBySet = getResourceAmtPropBySet(fundSumBillBean.getReportContent(), queryResource);
                for (Map.Entry<String, String> resourceEntry : resourceListBySet.entrySet()) {
                    final String resource = resourceEntry.getKey();
                    final String direct = resourceEntry.getValue();
                    BigDecimal accountAmt = queryBizData(org, fundSumBillBean.getQueryDate(), resource, direct, fundSumBillBean.getTransCurrency(), aAccount.getLong("id"));
                    sumTradeAmount = sumTradeAmount.add(accountAmt);
                }
                BigDecimal balanceAmount = "online".equals(queryResource) ?
                        queryBalanceData(org, fundSumBillBean.getQueryDate(), fundSumBillBean.getTransCurrency(), aAccount.getLong("id")) :
                        queryBankJournalBalance(org, fundSumBillBean.getQueryDate(), fundSumBillBean.getTransCurrency(), aAccount.getLong("id"));
                // Balances are added per entry, so an account listed in two entries is counted
                // twice.
                sumBalanceAmount = sumBalanceAmount.add(balanceAmount);
            }
        }
        fundSumBillBean.setSumTradeAmount(sumTradeAmount);
        fundSumBillBean.setSumBalanceAmount(sumBalanceAmount);
    }


    private BigDecimal queryBizData(DynamicObject org, Date queryDate, String resource, String direct, Long transCurrency, Long acctBankId) {
        // The builder maps the resource key to the entity and field names used in the filter and
        // the select list.
        LargeFundQueryFieldBuilder fundQueryFieldObj = LargeFundQueryFieldBuilder.getFundQueryFieldObj(resource);
        // The two getDataFormat calls bound the trade date to the query day.
        QFilter filter = new QFilter(fundQueryFieldObj.getOrg(), "=", org.getPkValue())
                .and(fundQueryFieldObj.getTradeDate(), ">=", DateUtils.getDataFormat(queryDate, true))
                .and(fundQueryFieldObj.getTradeDate(), "<=", DateUtils.getDataFormat(queryDate, false));
        if (offInternal) {
            // Counterparties that are internal or listed in the parameter set are excluded through
            // a not-in filter on the opposite-unit field.
            unitTextSet.addAll(LargeFundQueryHelper.getBankRoll());
            filter.and(new QFilter(fundQueryFieldObj.getOppUnit(), "not in", unitTextSet));
        }
        if (EmptyUtil.isNoEmpty(acctBankId)) {
            filter.and(new QFilter(fundQueryFieldObj.getAcctBank(), "=", acctBankId));
        }
        /* 付款单和收款单只取已付款状态 */
        String entityName = fundQueryFieldObj.getEntityName();
        // Receipt and payment bills count only once they are in paid status; other resources have
        // no status filter.
        if ("cas_recbill".equals(entityName) || "cas_paybill".equals(entityName)) {
            filter.and("billstatus", "=", BillStatusEnum.PAYED.getValue());
        }
        LOGGER.info("FundSumBill: queryBizData, entity:{}; filter:{}",entityName, filter.toString());
        DataSet dataSet = null;
        BigDecimal sumAmount = BigDecimal.ZERO;
        try {
            // The select list includes the amount expression from getResourceAmtPropBySet, aliased
            // as resultAmt and read back through getResultAmt.
            dataSet = QueryServiceHelper.queryDataSet("resource", entityName,
                    LargeFundQueryFieldBuilder.getbizBillQueryFileds(fundQueryFieldObj, direct),
                    filter.toArray(), null);
            // 按币种汇总金额，不同币种折算为交易币种金额
            for (Row row : dataSet) {
                BigDecimal resultAmt = row.getBigDecimal(fundQueryFieldObj.getResultAmt());
                // Zero rows are skipped before any rate lookup.
                if (resultAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // 与交易币种之间的汇率
                BigDecimal rate = LargeFundQueryHelper.getRate(row.getLong(fundQueryFieldObj.getCurrency()), transCurrency, org.getLong("id"));
                // Each row is converted on its own, for example 100 at a rate of 7 to the
                // transaction currency adds 700.
                sumAmount = sumAmount.add(resultAmt.multiply(rate));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return sumAmount;
    }

    /**
     * Sums the company's bank balance rows dated on the query day, optionally for one account,
     * each converted to the transaction currency.
     */
    private BigDecimal queryBalanceData(DynamicObject org, Date queryDate, Long transCurrency, Long acctBankId) {
        BigDecimal balanceAmt = BigDecimal.ZERO;
        QFilter balanceFilter = new QFilter("company", "=", org.getPkValue())
                .and("amount", "!=", 0)
                .and("bizdate", ">=", DateUtils.getDataFormat(queryDate, true))
                .and("bizdate", "<=", DateUtils.getDataFormat(queryDate, false));
        if (EmptyUtil.isNoEmpty(acctBankId)) {
            balanceFilter.and("accountbank", "=", acctBankId);
        }
        LOGGER.info("FundSumBill: queryBalanceData,filter:{}",balanceFilter.toString());
        DataSet dataSet = null;
        try {
            dataSet = QueryServiceHelper.queryDataSet("bei_bankbalance", "bei_bankbalance",
                    BALANCE_SET, balanceFilter.toArray(), null);
            for (Row row : dataSet) {
                BigDecimal amount = row.getBigDecimal("amount");
                if (amount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BigDecimal rate = LargeFundQueryHelper.getRate(row.getLong("currency"), transCurrency, org.getLong("id"));
                // Rows in different currencies are converted separately and then added, for
                // example 50 at a rate of 1 plus 10 at a rate of 7 gives 120.
                balanceAmt = balanceAmt.add(amount.multiply(rate));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return balanceAmt;
    }

    /**
     * 计算截至查询日的日记账余额：启用期期初余额加日记账发生额
     */
    private BigDecimal queryBankJournalBalance(DynamicObject org, Date queryDate, Long transCurrency, Long acctBankId) {
        // 余额
        BigDecimal balanceAmt = BigDecimal.ZERO;
        // Gives the journal balance as of the query day: the opening balances of the start period
        // plus every bank journal movement booked up to the end of that day.
        long orgId = org.getLong("id");

        /* 查询系统启用期间 */
        DynamicObject cashMgtInit = TmcDataServiceHelper.loadSingleFromCache("cas_cashmgtinit", CAS_MGTINIT_SET,
                new QFilter[]{new QFilter("org", "=", orgId)});
        // With no cash-management init record, or none with a standard currency, the org has no
        // journal balance and zero is returned.
        if (cashMgtInit == null || cashMgtInit.getDynamicObject("standardcurrency") == null) {
            return BigDecimal.ZERO;
        }
        long periodId = cashMgtInit.getDynamicObject("startperiod").getLong("id");
        LOGGER.info("FundSumBill.queryBankJournalBalance, periodId:{}",periodId);
        /* 获取启用期期初余额 */
        QFilter initBalanceFilter = new QFilter("org", "=", orgId).and("period", "=", periodId);
        if (EmptyUtil.isNoEmpty(acctBankId)) {
            initBalanceFilter.and("accountbank", "=", acctBankId);
        }
        // Opening balances come from the start period only; with an account id, they are limited
        // to that account.
        Map<Object, DynamicObject> initJournalBalanceMap = TmcDataServiceHelper.loadFromCache("cas_journalbalance", CAS_JOURNAL_BALANCE_SET,
                initBalanceFilter.toArray());

        /* 按币种转换期初余额 */
        for (Map.Entry<Object, DynamicObject> entry : initJournalBalanceMap.entrySet()) {
            BigDecimal monthStart = entry.getValue().getBigDecimal("monthstart");
            // Zero opening balances are skipped before the rate lookup.
            if (monthStart.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            BigDecimal rate = LargeFundQueryHelper.getRate(entry.getValue().getLong("currency.id"), transCurrency, orgId);
            balanceAmt = balanceAmt.add(monthStart.multiply(rate));
        }

        /* 查询截至查询日的银行日记账发生额，按币种折算 */
        QFilter balanceFilter = new QFilter("org", "=", orgId).and("bookdate", "<=", DateUtils.getDataFormat(queryDate, false));
        if (EmptyUtil.isNoEmpty(acctBankId)) {
            balanceFilter.and("accountbank", "=", acctBankId);
        }
        DataSet dataSet = null;
        try {
            dataSet = QueryServiceHelper.queryDataSet("journal", "cas_bankjournal", CAS_BANK_JOURNAL_SET,
                    balanceFilter.toArray(), null);
            for (Row row : dataSet) {
                // The movement is debit minus credit. For example, an opening balance of 1000 with
                // a debit of 300 and a credit of 100 at a rate of 1 gives 1200.
                BigDecimal amount = row.getBigDecimal("debitamount").subtract(row.getBigDecimal("creditamount"));
                if (amount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BigDecimal rate = LargeFundQueryHelper.getRate(row.getLong("currency.id"), transCurrency, orgId);
                balanceAmt = balanceAmt.add(amount.multiply(rate));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return balanceAmt;
    }

    private void queryLargeFundDetail(FundSumBillBean fundSumBillBean) {
        // Reads the audited large-fund details that the detail operation produced for this report
        // org, entry org and date.
        QFilter detailFilter = new QFilter("fundorg", "=", fundSumBillBean.getReportOrgSet().getPkValue())
                .and("entryentity.e_org", "=", fundSumBillBean.getOrg().getPkValue())
                .and("bizdate", "=", fundSumBillBean.getQueryDate())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // 当有设定收支方向时，数据管理中不包含其他收支方向
        if (!LargeDirectionEnum.ALL.getValue().equals(fundSumBillBean.getReportContent())) {
            // Unless the content is ALL, only details whose direction equals the report content
            // are read.
            detailFilter.and("direction", "=", fundSumBillBean.getReportContent());
        }
        Integer largeTradeNum = 0; // 大额交易
        BigDecimal sumConvertAmt = BigDecimal.ZERO;
        DataSet detailDataset = null;
        try {
            detailDataset = QueryServiceHelper.queryDataSet("largefunddetail", "mon_largefunddetail",
                    LARGEDETAIL_SET, detailFilter.toArray(), null);
            // distinct drops rows that match in all four selected fields, so repeated rows for one
            // bill are counted once.
            detailDataset = detailDataset.distinct();
            for (Row row : detailDataset) {
                BigDecimal convertAmt = row.getBigDecimal("convertamt");
                // For example, amounts of 500, 0 and -20 give a count of 1 and a sum of 500.
                if (BigDecimal.ZERO.compareTo(convertAmt) < 0) { // 非正数金额不计入大额交易次数
                    sumConvertAmt = sumConvertAmt.add(convertAmt);
                    largeTradeNum++;
                }
            }
        } finally {
            if (detailDataset != null) {
                detailDataset.close();
            }
        }
        fundSumBillBean.setLargeTradeNum(largeTradeNum);
        fundSumBillBean.setSumConvertAmt(sumConvertAmt);
    }

    /**
     * 生成基金归集单据
     */
    private int genFundSumBill(List<FundSumBillBean> fundSumBillBeans, String billStatusParam) {
        // An empty bean list saves nothing and returns 0.
        if(EmptyUtil.isEmpty(fundSumBillBeans)){
            return 0;
        }
        // 以主体作为分组字段，汇总生成单据头：交易金额、大额交易次数、大额交易金额、实时余额
        Map<Long, List<FundSumBillBean>> fundSumBillBeanMap = fundSumBillBeans.stream()
                .collect(Collectors.groupingBy(FundSumBillBean::getReportOrgId));
        List<DynamicObject> saveSumBills = new ArrayList<>(fundSumBillBeanMap.size());
        for (Map.Entry<Long, List<FundSumBillBean>> entry : fundSumBillBeanMap.entrySet()) {
            List<FundSumBillBean> value = entry.getValue();
            // The header values are taken from the first bean; every bean in a group was built
            // from the same setting and date.
            FundSumBillBean billHead = value.get(0);
            DynamicObject newDynamicObject = TmcDataServiceHelper.newDynamicObject("mon_fundsumbill");
            DynamicObject reportOrgSet = billHead.getReportOrgSet();
            newDynamicObject.set("fundorg", reportOrgSet);
            newDynamicObject.set("billstatus", billHead.getBillStatusParam()); // 单据状态取查询界面设置的单据生成状态
            newDynamicObject.set("upstatus", UpStatusEnum.WAITUP.getValue());
            newDynamicObject.set("bizdate", billHead.getQueryDate());
            newDynamicObject.set("upcurrency", billHead.getTransCurrency());
            newDynamicObject.set("direction", billHead.getReportContent());
            newDynamicObject.set("source", BillSourceEnum.SYSTEM.getValue());

            BigDecimal tradeAmt = BigDecimal.ZERO;
            Integer largeTradeNum = 0;
            BigDecimal largeTradeAmt = BigDecimal.ZERO;
            BigDecimal stockAmt = BigDecimal.ZERO; // 实时余额

            // Entry seq values come from the collection-org entry, and the head org gets 0.
            // Without collect, the map stays empty and seq is set to null.
            Map<Long, Integer> orgSeqMap = new HashMap<>();//关系：组织ID-序号
            if (reportOrgSet.getBoolean("collect")) {
                DynamicObjectCollection cOrgEntities = reportOrgSet.getDynamicObjectCollection("collectionorgentity");
                orgSeqMap.put(reportOrgSet.getDynamicObject("org").getLong("id"), 0);
                for (DynamicObject cOrgEntity : cOrgEntities) {
                    orgSeqMap.put(cOrgEntity.getDynamicObject("c_org").getLong("id"), cOrgEntity.getInt("seq"));
                }
            }

            /**
             * 生成组织的单据体：交易金额、大额交易次数、大额交易金额、实时/日中余额
             */
            DynamicObjectCollection sumDetailEntity = newDynamicObject.getDynamicObjectCollection("sumdetailentity");
            for (FundSumBillBean fundSumBillBean : value) {
                DynamicObject valueOrg = fundSumBillBean.getOrg();

                LOGGER.info("FundSumBill: org:{}; sumTradeAmount: {}; sumConvertAmt:{}; largeTradeNum:{}; sumBalanceAmount:{}", valueOrg.getString("name"),
                        fundSumBillBean.getSumTradeAmount(),fundSumBillBean.getSumConvertAmt(),fundSumBillBean.getLargeTradeNum(),fundSumBillBean.getSumBalanceAmount());

                // An org whose four figures are all zero gets no entry and adds nothing to the
                // header.
                if (fundSumBillBean.getLargeTradeNum() == 0
                    && BigDecimal.ZERO.compareTo(fundSumBillBean.getSumTradeAmount()) == 0
                    && BigDecimal.ZERO.compareTo(fundSumBillBean.getSumConvertAmt()) == 0
                    && BigDecimal.ZERO.compareTo(fundSumBillBean.getSumBalanceAmount()) == 0) {
                    continue;
                }

                DynamicObject newEntry = sumDetailEntity.addNew();
                newEntry.set("seq", orgSeqMap.get(valueOrg.getLong("id")));
                newEntry.set("s_org", fundSumBillBean.getOrg());
                newEntry.set("s_tradeamt", fundSumBillBean.getSumTradeAmount());
                newEntry.set("s_largetradenum", fundSumBillBean.getLargeTradeNum());
                newEntry.set("s_largetradeamt", fundSumBillBean.getSumConvertAmt());
                newEntry.set("s_stockamt", fundSumBillBean.getSumBalanceAmount());

                // 汇总到单据头
                tradeAmt = tradeAmt.add(fundSumBillBean.getSumTradeAmount());
                largeTradeNum += fundSumBillBean.getLargeTradeNum();
                largeTradeAmt = largeTradeAmt.add(fundSumBillBean.getSumConvertAmt());
                // Each header total is the sum of the entries that were kept.
                stockAmt = stockAmt.add(fundSumBillBean.getSumBalanceAmount()); // 集团类型的基金归集单，实时余额取组织分录实时余额之和
            }

            // 赋值：主体单据头
            if(EmptyUtil.isEmpty(sumDetailEntity)){
                continue;
            }
            newDynamicObject.set("tradeamt", tradeAmt);
            newDynamicObject.set("largetradenum", largeTradeNum);
            newDynamicObject.set("largetradeamt", largeTradeAmt);
            newDynamicObject.set("stockamt", stockAmt);
            // The bill number is generated from the filled object after the header fields are set.
            newDynamicObject.set("billno", CodeRuleHelper.generateNumber("mon_fundsumbill", newDynamicObject, "", ""));
            saveSumBills.add(newDynamicObject);
        }

        if (EmptyUtil.isNoEmpty(saveSumBills)) {
            TmcDataServiceHelper.save(saveSumBills.toArray(new DynamicObject[0]));
            Object[] ids = saveSumBills.stream().map(DataEntityBase::getPkValue).toArray();
            // An audit parameter triggers the audit operation on the saved ids; the bills were
            // saved as submitted beforehand.
            if (BillStatusEnum.AUDIT.getValue().equals(billStatusParam)) {
                TmcOperateServiceHelper.execOperate("audit", "mon_fundsumbill", ids, OperateOption.create());
            }
        }
        // Returns the number of bills saved, whatever the result of the audit.
        return saveSumBills.size();
    }

    /**
     * 根据收支方向及数据来源，返回要查询的业务单据及汇总的金额字段
     */
    private Map<String, String> getResourceAmtPropBySet(String reportContent, String queryResource) {
        // Maps a resource key to the amount expression that queryBizData selects as resultAmt; an
        // unmatched content or source leaves the map empty and the trade amount zero.
        Map<String, String> result = new HashMap<>();
        // A Java switch on a null String throws a NullPointerException, so reportContent must be
        // set.
        switch (reportContent) {
            case "pay":// 付款
                switch (queryResource) {
                    case "online": // 日中交易
                        // For transaction details, pay sums debitamount and rec sums creditamount;
                        // the journal cases use the opposite fields.
                        result.put("transdetail", "debitamount as resultAmt");
                        break;
                    case "bankjournal": //  日终日记账
                        result.put("bankjournal", "creditamount  as resultAmt ");
                        break;
                    case "rpbill": // 收付款单
                        result.put("paybill", "actpayamt  as resultAmt");
                        break;
                }
                break;
            case "rec": // 收款
                switch (queryResource) {
                    case "online": // 日中交易
                        result.put("transdetail", "creditamount  as resultAmt");
                        break;
                    case "bankjournal": // 日终日记账
                        result.put("bankjournal", "debitamount  as resultAmt");
                        break;
                    case "rpbill": // 收付款单
                        result.put("recbill", "actrecamt  as resultAmt");
                        break;
                }
                break;
            case "all": // 双向
                switch (queryResource) {
                    case "online": // 日中交易
                        // The two-way content adds credit and debit, so both sides count as trade
                        // amount.
                        result.put("transdetail", "creditamount+debitamount   as resultAmt");
                        break;
                    case "bankjournal": // 日终日记账
                        result.put("bankjournal", "creditamount+debitamount  as resultAmt");
                        break;
                    case "rpbill": // 收付款单
                        // With rpbill, both payment and receipt bills are queried, and their
                        // totals are added in queryTradeAndBalance.
                        result.put("paybill", "actpayamt  as resultAmt");
                        result.put("recbill", "actrecamt  as resultAmt");
                        break;
                }
                break;
        }
        return result;
    }
}
