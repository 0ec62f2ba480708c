package kd.tmc.sar.business.service.debt;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.tmc.sar.business.opservice.debt.DebtDetailBillBean;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 各类债务单据的业务处理
 */
public interface IDebtBillService {
    /**
     * 各类债务的业务单据查询条件
     *
     * @param fundOrg         基金组织
     * @param reportEndDate   报表结束日期
     * @param orgSet          各类债务单据本方单位集合
     * @param statusTs        需排除的单据编号
     * @param amtByOrg        按债务类型的上报币种及阈值（万元）
     * @param offInternalLoan 是否排除内部借款
     * @param unitTextSet     需排除的债权人
     * @param qFilters        输出的过滤条件集合
     */
    void billF7Evt(DynamicObject fundOrg, Date reportEndDate, Set<Long> orgSet, Set<String> statusTs,
                   Map<Long, Pair<Long, BigDecimal>> amtByOrg, boolean offInternalLoan, Set<String> unitTextSet, List<QFilter> qFilters);

    /**
     * 选择债务单据后回填报表数据
     *
     * @param billType      各类债务单据标识
     * @param resultData    选中的债务单据
     * @param reportModel   报表数据模型
     */
    void billCloseCallBack(String billType, DynamicObject resultData, IDataModel reportModel);

    /**
     * 查询各类债务单据并转换为债务明细
     *
     * @param reportOrgSet    基金组织
     * @param statusTs        需排除的单据编号
     * @param orgSet          本方单位
     * @param amtByOrg        上报币种及其阈值
     * @param offInternalLoan 是否排除内部借款
     * @param unitTextSet     需排除的债权人
     * @param dateMap         报表期间及业务日期
     * @return List<DebtDetailBillBean> 封装好的债务列表参数
     */
    List<DebtDetailBillBean> queryBizData(DynamicObject reportOrgSet, Set<String> statusTs, Set<Long> orgSet,
                                          Map<Long, Pair<Long, BigDecimal>> amtByOrg, boolean offInternalLoan,
                                          Set<String> unitTextSet, Map<String, Date> dateMap);

    /**
     * 将业务数据对象转换为封装对象
     *
     * @param reportOrgSet 基金组织
     * @param resultData   业务数据
     * @param debtType     债务类型
     * @param upCurrency   上报币种
     * @param dateMap      start/end
     * @return 债务列表参数
     */
    DebtDetailBillBean dynamicObjectToBean(DynamicObject reportOrgSet, DynamicObject resultData, DynamicObject debtType,
                                           Long upCurrency, Map<String, Date> dateMap);
}
