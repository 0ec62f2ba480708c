/*
 * Refuses to enable a fund match rule when a rule with the same bill type is already enabled in
 * the same entity. For each entity it reads the bill type and checks whether the entity's own
 * form, looked up by name, has a row with that bill type and enable equal to "1". It adds an error
 * if such a row exists.
 */
package kd.tmc.sar.business.validate.setting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 匹配规则启用校验器
 *
 */
public class FundMatchRuleEnableValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("billtype");
        selector.add("enable");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity entity : dataEntity){
            DynamicObject dynamicObject = entity.getDataEntity();
            String billtype = dynamicObject.getString("billtype");
            QFilter qFilter = new QFilter("billtype", "=", billtype);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // Only whether a match exists matters here, not which rule matched; one lookup runs
            // per entity in the batch.
            boolean exists = TmcDataServiceHelper.exists(dynamicObject.getDataEntityType().getName(),
                    new QFilter[]{qFilter, enableFilter});
            if(exists) {
                addErrorMessage(entity, ResManager.loadKDString("该单据类型已存在其它已启用的匹配规则，启用失败。",
                        "FundMatchRuleEnableValidator_0", "tmc-sar-business", new Object[0]));
            }
        }
    }
}
