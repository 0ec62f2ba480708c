/*
 * Builds debt detail records (sar_debtdetail) for a batch of report fund org settings on one query
 * date. process works out the date and the target status from operation variables and loads the
 * large-fund parameter set into instance fields. It then collects the source bill numbers already
 * in submitted or audited details for that date. For each qualifying setting it deletes that day's
 * drafts and asks each configured IDebtBillService for beans. genDebtDetailBill turns all beans
 * into records in one batch and may audit them, and onReturnOperation reports the count; instance
 * fields must be filled in process before queryBizData reads them.
 */
package kd.tmc.sar.business.opservice.debt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.sar.business.service.debt.IDebtBillService;
import kd.tmc.sar.common.enums.BillSourceEnum;
import kd.tmc.sar.common.enums.TradeDateEnum;
import kd.tmc.sar.common.enums.UpStatusEnum;
import kd.tmc.sar.common.helper.LargeFundHelper;
import kd.tmc.sar.common.helper.LargeFundQueryHelper;
import kd.tmc.sar.servicehelper.ServiceFactory;

import org.apache.commons.lang3.tuple.Pair;

public class ReportFundOrgDebtQueryDataService extends AbstractTmcBizOppService {

    //日志
    private static final Log LOGGER = LogFactory.getLog(ReportFundOrgDebtQueryDataService.class);

    /**
     * Set from offinternalloan in process and passed to every service call; it holds a meaningful
     * value only after process has read the parameter set.
     */
    private boolean offInternalLoan;

    /**
     * Unit texts from the other-unit entries of the parameter set; because it is a Set, repeated
     * texts collapse to one.
     */
    private Set<String> unitTextSet = new HashSet<String>(16);

    /**
     * Reporting period dates that LargeFundHelper.calPeriod computes from the query date; passed
     * unchanged to every service.
     */
    private Map<String, Date> dateMap = new HashMap<>(3);

    /**
     * Number of records generated by the last process run; onReturnOperation reports it and then
     * sets it back to 0.
     */
    private int successCount = 0;

    @Override
    public List<String> getSelector() {
        // Adds the fields that process and collectOrg read, including the collect flag and the
        // collection org entries; the whole reportOrgSet is also passed to the services, so they
        // can read the other fields listed here.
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
        selector.add("debtreportcontent");

        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {

        // The date defaults to today. A tradeDate variable in yyyy-MM-dd format replaces it, and a
        // querydate_param equal to YESTERDAY replaces both with today minus one day, so YESTERDAY
        // wins when both are set.
        Date queryDate = DateUtils.getCurrentDate();
        Map<String, String> opVariMap = getOperationVariable();
        String queryDateSetStr = opVariMap.get("tradeDate");
        if(EmptyUtil.isNoEmpty(queryDateSetStr)) {
            queryDate = DateUtils.stringToDate(queryDateSetStr,"yyyy-MM-dd");
        }
        String queryDateParam = opVariMap.get("querydate_param");
        if(EmptyUtil.isNoEmpty(queryDateParam) && TradeDateEnum.YESTERDAY.getValue().equals(queryDateParam)) { //昨日取当前日期减一天
            queryDate = DateUtils.getLastDay(DateUtils.getCurrentDate(),1);
        }
        // With no billstatus_param the value is AUDIT, so genDebtDetailBill saves the records as
        // submitted and then audits them.
        String billStatusParam = opVariMap.get("billstatus_param");
        if(EmptyUtil.isEmpty(billStatusParam)) {
            billStatusParam = BillStatusEnum.AUDIT.getValue();
        }
        DynamicObject largeParamSet = LargeFundQueryHelper.getLargeParamSet();
        offInternalLoan = largeParamSet.getBoolean("offinternalloan");
        DynamicObjectCollection otherUnitSetEntities = largeParamSet.getDynamicObjectCollection("otherunitsetentity");
        /** 内往对象 */
        unitTextSet = otherUnitSetEntities.stream().map(d -> d.getString("unittext"))
                .collect(Collectors.toSet());
        LOGGER.info("DebtDetail.unitTextSet: {}",unitTextSet);
        // Computed once for the query date across all fund orgs, before any draft is deleted, and
        // shared by every service call.
        Set<String> statusTs = getStatusTs(queryDate);
        LOGGER.info("DebtDetail.statusTs: {}",statusTs);
        dateMap = LargeFundHelper.calPeriod(queryDate, largeParamSet);
        LOGGER.info("DebtDetail.dateMap: {}",dateMap);
        List<DebtDetailBillBean> debtDetailBillBeanList = new ArrayList<>(16);
        for(DynamicObject reportOrgSet: dataEntities) {
            //集团/组织
            DynamicObject headOrg = reportOrgSet.getDynamicObject("org");
            //获取内容sar_debtreportcontent 类型数组
            List<IDebtBillService> debtReportContent = getDebtReportContent(reportOrgSet);
            // A setting is used only if insystem is true, an org is set and at least one bill type
            // is configured; other settings produce nothing and keep their drafts.
            if(reportOrgSet.getBoolean("insystem") && headOrg != null && !EmptyUtil.isEmpty(debtReportContent)) {
                //删除暂存单据
                deleteSaveBill(reportOrgSet, queryDate);
                List<DebtDetailBillBean> billResults = queryBizData(reportOrgSet, debtReportContent, statusTs);
                debtDetailBillBeanList.addAll(billResults);
            }
        }
        // Generation runs once, after every setting has been queried, so all new records are saved
        // in one batch.
        successCount = genDebtDetailBill(debtDetailBillBeanList, billStatusParam);

    }

    /**
     * 重写父类方法
     */
    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        // The count becomes the result message only when the whole operation succeeded; after that
        // the count is reset.
        if (getOperationResult().isSuccess() && EmptyUtil.isNoEmpty(successCount)) {
            e.setMessage(successCount + "");
            successCount = 0;
        }
    }

    /**
     * 查询当日暂存数据，并删除
     */
    private void deleteSaveBill(DynamicObject reportOrgSet, Date queryDate) {
        // Deletes only drafts (SAVE status) whose bizdate equals the query date and whose fundorg
        // equals this setting's id; submitted and audited records are kept.
        QFilter deleteFilter = new QFilter("bizdate", "=", queryDate);
        deleteFilter.and("fundorg", "=", reportOrgSet.getPkValue());
        deleteFilter.and("billstatus", "=", BillStatusEnum.SAVE.getValue());
        DeleteServiceHelper.delete("sar_debtdetail", deleteFilter.toArray());
    }


    /**
     * 查询当前日期提交和审核的债务单据
     */
    private Set<String> getStatusTs(Date queryDate) {
        QFilter billStatusFilter = new QFilter("bizdate", "=", queryDate);
        billStatusFilter.and(new QFilter("billstatus", "in", Arrays.asList(BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue())));
        DynamicObjectCollection query = QueryServiceHelper.query("sar_debtdetail",
                "src_entryentity.src_billno", billStatusFilter.toArray());
        // Rows with an empty src_billno are dropped, so the set holds only non-blank bill numbers.
        return query.stream()
            .filter(o -> EmptyUtil.isNoEmpty(o.getString("src_entryentity.src_billno")))
            .map(d -> d.getString("src_entryentity.src_billno"))
            .collect(Collectors.toSet());
    }

    /**
     * 获取债务核算单勾选的单据
     */
    private List<IDebtBillService> getDebtReportContent(DynamicObject reportOrgSet) {
        List<IDebtBillService> billTypes = new ArrayList<>(4);
        // debtreportcontent holds comma-separated service keys, and blank pieces are skipped, so
        // "a,,b" gives two lookups; if a lookup returns null, the null is added as is and
        // queryBizData passes over it.
        String content = reportOrgSet.getString("debtreportcontent");
        if(EmptyUtil.isNoEmpty(content)) {
            String[] splits = content.split(",");
            for(String split : splits) {
                if(EmptyUtil.isNoEmpty(split))
                    billTypes.add((IDebtBillService) ServiceFactory.getService(split));
            }
        }
        return billTypes;
    }


    /**
     * 债务信息核算抽取单据数据
     */
    private List<DebtDetailBillBean> queryBizData(DynamicObject reportOrgSet, List<IDebtBillService> debtReportContent, Set<String> statusTs) {
        // 查询集团组织
        Set<Long> orgSet = collectOrg(reportOrgSet);
        // 按组织查询债务金额
        Map<Long, Pair<Long, BigDecimal>> amtByOrg = LargeFundQueryHelper.getDebtAmtByOrg(reportOrgSet);
        List<DebtDetailBillBean> debtDetailBillBeanList= new ArrayList<>(16);
        for(IDebtBillService service : debtReportContent) {
            if(null != service) {
                // Every service receives the same org set, the same debt amounts by org and the
                // instance fields filled in process; results are appended in the configured order.
                List<DebtDetailBillBean> billResults = service.queryBizData(reportOrgSet, statusTs, orgSet, amtByOrg,offInternalLoan, unitTextSet, dateMap);
                debtDetailBillBeanList.addAll(billResults);
            }
        }
        return debtDetailBillBeanList;
    }



    /**
     * Returns the head org id plus, when collect is set, every c_org id from the collection
     * entries; duplicates collapse, so head 100 with entries 100 and 200 gives {100, 200}. The
     * head org must be non-null, which process checks before this is called.
     */
    public static Set<Long> collectOrg(DynamicObject reportOrgSet) {
        DynamicObject org = reportOrgSet.getDynamicObject("org");
        Set<Long> orgSet = new HashSet<>(16);
        orgSet.add(org.getLong("id"));
        if(reportOrgSet.getBoolean("collect")) {
            DynamicObjectCollection cOrgEntities = reportOrgSet.getDynamicObjectCollection("collectionorgentity");
            for(DynamicObject cOrg : cOrgEntities) {
                orgSet.add(cOrg.getDynamicObject("c_org").getLong("id"));
            }
        }
        return orgSet;
    }

    /**
     * 生成债务核算对象单据
     */
    private int genDebtDetailBill(List<DebtDetailBillBean> debtDetailBillBeanList ,String billStatusParam){
        // An empty bean list saves nothing and returns 0.
        if(EmptyUtil.isEmpty(debtDetailBillBeanList))
            return 0 ;
        //获取保存对象的List<DynamicObject>集合
        List<DynamicObject> saveDebtDetailBillList = debtDetailBillBeanList.stream().map(bean -> {
            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("sar_debtdetail");
            // The bill number comes from the code rule for sar_debtdetail and is generated for
            // each record before the save.
            newDynamicObject.set("billno", CodeRuleHelper.generateNumber("sar_debtdetail", newDynamicObject, "", ""));
            // SAVE keeps the records as drafts. SUBMIT or AUDIT stores them as SUBMIT, and AUDIT
            // also triggers the audit below.
            newDynamicObject.set("billstatus", BillStatusEnum.SAVE.getValue().equals(billStatusParam) ? billStatusParam : BillStatusEnum.SUBMIT.getValue());
            newDynamicObject.set("fundorg", bean.getFundOrg());
            newDynamicObject.set("bizdate", bean.getBizDate());
            newDynamicObject.set("reportperiod_startdate", bean.getStartDate());
            newDynamicObject.set("reportperiod_enddate", bean.getEndDate());
            // New records always start as waiting for upload; the upload services later set them
            // to success or back to waiting.
            newDynamicObject.set("upstatus", UpStatusEnum.WAITUP.getValue());
            //债务信息
            newDynamicObject.set("billtype", bean.getBillType());
            newDynamicObject.set("debtbillno", bean.getDebtBillNo());
            newDynamicObject.set("debttype", bean.getDebtType());
            newDynamicObject.set("debtorg", bean.getDebtOrg());
            newDynamicObject.set("upcurrency", bean.getUpCurrency());
            newDynamicObject.set("debtcapitalamt", bean.getDebtCapitalAmt());
            newDynamicObject.set("creditortext", bean.getCreditorText());
            newDynamicObject.set("debtinterestrate", bean.getDebtInterestRate());
            newDynamicObject.set("debtbizdata", bean.getDebtBizData());
            newDynamicObject.set("expiredate", bean.getExpireDate());
            newDynamicObject.set("currentexpireamt", bean.getCurrentExpireAmt());
            newDynamicObject.set("currentexpiredate", bean.getCurrentExpireDate());
            newDynamicObject.set("isrepay", "1");

            //设置系统产生
            newDynamicObject.set("source", BillSourceEnum.SYSTEM.getValue());

            DynamicObjectCollection srcEntryEntity = newDynamicObject.getDynamicObjectCollection("src_entryentity");
            List<DebtDetailBillBean.EntryEntity> beanSrcEntryEntity = bean.getSrcEntryEntity();
                // Requires a non-null list; each entry adds one src_entryentity row, with values
                // copied as given.
                for(DebtDetailBillBean.EntryEntity beanSrcEntity: beanSrcEntryEntity) {
                    DynamicObject newSrcDynamicObject = srcEntryEntity.addNew();
                    newSrcDynamicObject.set("src_billtype",beanSrcEntity.getSrcBillType());
                    newSrcDynamicObject.set("src_billno", beanSrcEntity.getSrcBillNo());
                    newSrcDynamicObject.set("src_debtor", beanSrcEntity.getSrcDebtor());
                    newSrcDynamicObject.set("src_currency", beanSrcEntity.getSrcCurrency());
                    newSrcDynamicObject.set("src_amount", beanSrcEntity.getSrcAmount());
                    newSrcDynamicObject.set("src_creditor", beanSrcEntity.getSrcCreditor());
                    newSrcDynamicObject.set("src_startdate", beanSrcEntity.getSrcStartDate());
                    newSrcDynamicObject.set("src_enddate", beanSrcEntity.getSrcEndDate());
                }
            return newDynamicObject;
        }).collect(Collectors.toList());

        if (EmptyUtil.isNoEmpty(saveDebtDetailBillList)) {
            TmcDataServiceHelper.save(saveDebtDetailBillList.toArray(new DynamicObject[0]));
            // Primary keys are read after the save and used to audit exactly the records saved
            // here.
            Object[] ids = saveDebtDetailBillList.stream().map(DataEntityBase::getPkValue).toArray();
            if (BillStatusEnum.AUDIT.getValue().equals(billStatusParam)){
                // 执行审核
                TmcOperateServiceHelper.execOperate("audit", "sar_debtdetail", ids, OperateOption.create());
            }
        }
        // Returns the number of records built and saved; the result of the audit call is not
        // checked, so it never changes the count.
        return saveDebtDetailBillList.size();
    }

}
