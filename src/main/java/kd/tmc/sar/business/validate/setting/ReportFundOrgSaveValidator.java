/*
 * Checks fund-org settings before save, one entity at a time, adding error messages instead of
 * throwing. getSelector names the fields the entities load. validate then checks the account entry
 * and looks for enabled mon_reportfundorg records that already collect the same org. When
 * collecting sub-orgs is on, it also checks each collecting org against the reporting org and
 * against other enabled records.
 */
package kd.tmc.sar.business.validate.setting;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 取数组织设置 --保存校验器
 */
public class ReportFundOrgSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Columns read from mon_reportfundorg in both lookups; only number is used, to name the
     * existing record in the message.
     */
    private static final String REPORTFUNDORG_SET = "org, number";

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("org");
        selector.add("org.id");
        selector.add("number");
        selector.add("name");
        selector.add("applyall");
        selector.add("accountentity");
        selector.add("c_org");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();
            // When the setting does not apply to all accounts, at least one account entry row is
            // needed; an empty collection ends every further check for this entity.
            if (!dynamicObject.getBoolean("applyall")) {
                DynamicObjectCollection accountEntities = dynamicObject.getDynamicObjectCollection("accountentity");
                if (EmptyUtil.isEmpty(accountEntities)) {
                    this.addErrorMessage(entity, ResManager.loadKDString(
                            "保存失败！未适用所有账户时，请填写取数银行账户信息分录。", "ReportFundOrgSaveValidator_3", "tmc-sar-business"));
                    continue;
                }
            }
            Long id = dynamicObject.getLong("id");
            Long orgId = dynamicObject.getLong("org.id");
            String orgName = dynamicObject.getString("name");
            // Finds enabled records that already list this org as a collecting org; any hit fails
            // the save, and only the first record's number goes into the message.
            QFilter qFilter = new QFilter("collectionorgentity.c_org", "=", orgId);
            qFilter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());
            DynamicObjectCollection headQuery = QueryServiceHelper.query("mon_reportfundorg", REPORTFUNDORG_SET, qFilter.toArray());
            if (EmptyUtil.isNoEmpty(headQuery)) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("保存失败！%1$s在%2$s已存在，不允许重复存在。", "ReportFundOrgSaveValidator_1", "tmc-sar-business"), orgName, headQuery.get(0).getString("number")));
            } else {
                if (!dynamicObject.getBoolean("collect")) {
                    // 不汇集下级组织
                    continue;
                }
                DynamicObjectCollection collectionOrgEntities = dynamicObject.getDynamicObjectCollection("collectionorgentity");
                // Collecting sub-orgs with no rows is an error, and nothing more is checked for
                // this entity.
                if (EmptyUtil.isEmpty(collectionOrgEntities)) {
                    this.addErrorMessage(entity, ResManager
                            .loadKDString("保存失败！汇集下级组织时，请填写汇集组织设置信息。", "ReportFundOrgSaveValidator_0", "tmc-sar-business"));
                    continue;
                }
                for (DynamicObject cOrgEntity : collectionOrgEntities) {
                    Long cOrgId = cOrgEntity.getDynamicObject("c_org").getLong("id");
                    String cOrgName = cOrgEntity.getDynamicObject("c_org").getString("name");
                    // A collecting org equal to the reporting org fails the save, and break skips
                    // the rest of the rows, so no later row is checked or queried.
                    if (orgId.equals(cOrgId)) {
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("保存失败！%s为当前上报组织，不允许再保存为汇集组织。", "ReportFundOrgSaveValidator_2", "tmc-sar-business"), cOrgName));
                        break;
                    }
                    // 验证 是否有 汇集组织在已存在
                    QFilter subQFilter = new QFilter("collectionorgentity.c_org", "=", cOrgId);
                    subQFilter.or("org", "=", cOrgId);
                    // The id condition is added only when EmptyUtil.isNoEmpty accepts the id, so a
                    // stored record does not match itself.
                    if (EmptyUtil.isNoEmpty(id)) {
                        subQFilter.and("id", "!=", id);
                    }
                    subQFilter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());
                    DataSet subQuery = null;
                    try {
                        // distinct drops repeated org and number rows, so one record gives one
                        // message even when several of its entry rows match; each remaining row
                        // adds its own message.
                        subQuery = QueryServiceHelper.queryDataSet("ReportFundOrgSaveValidator.validate", "mon_reportfundorg", REPORTFUNDORG_SET, subQFilter.toArray(), null).distinct();
                        if (subQuery.isEmpty()) {
                            continue;
                        }
                        for (Row row : subQuery) {
                            this.addErrorMessage(entity, String.format(ResManager.loadKDString("保存失败！%1$s在%2$s已存在，不允许重复存在。", "ReportFundOrgSaveValidator_1", "tmc-sar-business"), cOrgName, row.getString("number")));
                        }
                    } finally {
                        // The finally block runs on the continue path too, so the data set is
                        // closed on every path; the null check covers a query that threw.
                        if (subQuery != null) {
                            subQuery.close();
                        }
                    }
                }
            }
        }
    }
}
