/*
 * Stops a fund match rule from being saved when another enabled rule already uses its bill type.
 * For each entity with a non-empty bill type, it queries the same form for enabled rules with that
 * bill type and a different id, and adds an error when the result is non-empty. Entities with an
 * empty bill type are skipped without any query.
 */
package kd.tmc.sar.business.validate.setting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 匹配规则保存校验器
 *
 */
public class FundMatchRuleSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("billtype");
        selector.add("enable");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();
            String billtype = dynamicObject.getString("billtype");
            if(EmptyUtil.isNoEmpty(billtype)){
                QFilter qFilter = new QFilter("enable", "=", "1")
                        .and("billtype", "=", billtype)
                        .and("id", "!=", dynamicObject.getPkValue());
                DynamicObjectCollection ids = QueryServiceHelper.query(dynamicObject.getDataEntityType().getName(),
                        "id", qFilter.toArray());
                if(EmptyUtil.isNoEmpty(ids)){
                    this.addErrorMessage(entity,
                            ResManager.loadKDString("保存失败，该单据类型已存在其它已启用的匹配规则。",
                                    "FundMatchRuleSaveValidator_0", "tmc-sar-business", new Object[0]));
                }
            }
        }
    }
}
