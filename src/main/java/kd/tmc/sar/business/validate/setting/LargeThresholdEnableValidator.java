/*
 * Checks a large threshold before it is enabled, working on the full record reloaded from
 * mon_largethreshold by primary key. If the record applies to all organisations, it fails when
 * LargeFundHelper.existApplyAll reports another apply-all threshold. Otherwise it takes the
 * organisation names returned by LargeFundHelper.getRepeatOrg and puts all of them in one error.
 */
package kd.tmc.sar.business.validate.setting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.StringUtils;
import kd.tmc.sar.common.helper.LargeFundHelper;

/**
 * 大额资金阈值启用校验器
 *
 */
public class LargeThresholdEnableValidator extends AbstractTmcBizOppValidator {
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject partialThreshold = entity.getDataEntity();
            // No getSelector override adds fields here, so the record is reloaded by primary key
            // to read applyall and the data the helpers check; this costs one load per entity.
            DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(partialThreshold.getPkValue(), "mon_largethreshold");
            if (dynamicObject.getBoolean("applyall")) {
                if (LargeFundHelper.existApplyAll(dynamicObject)) {
                    this.addErrorMessage(entity,
                            ResManager.loadKDString("已设置适用所有组织的阈值，不允许再次启用。", "LargeThresholdEnableValidator_0",
                                    "tmc-sar-business", new Object[0]));
                }
            } else {
                List<String> orgNames = LargeFundHelper.getRepeatOrg(dynamicObject);
                if (EmptyUtil.isNoEmpty(orgNames)) {
                    // StringUtils.listToString joins the names into the single %s placeholder.
                    String orgNamesStr = StringUtils.listToString(orgNames);
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("上报组织%s已设置阈值，不允许再次启用。",
                            "LargeThresholdEnableValidator_1", "tmc-sar-business", new Object[0]), orgNamesStr));
                }
            }
        }
    }
}
