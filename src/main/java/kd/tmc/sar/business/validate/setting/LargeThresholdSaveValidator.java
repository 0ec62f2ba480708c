/*
 * Validates a large threshold on save, using the entity passed in rather than a reloaded record.
 * An apply-all threshold fails when another apply-all one exists. Any other threshold must fill
 * the applicable organisation entry and must not repeat organisations that already have a
 * threshold, with all repeats named in one message. The fund-use and debt-type entry checks run
 * for every record whatever its applyall value. Each failed check adds its own error.
 */
package kd.tmc.sar.business.validate.setting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.StringUtils;
import kd.tmc.sar.common.helper.LargeFundHelper;

/**
 * 大额资金阈值保存校验器
 *
 */
public class LargeThresholdSaveValidator extends AbstractTmcBizOppValidator {
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();
            if(dynamicObject.getBoolean("applyall")){
                if(LargeFundHelper.existApplyAll(dynamicObject)){
                    this.addErrorMessage(entity,
                            ResManager.loadKDString("保存失败！已设置适用所有组织的阈值。", "LargeThresholdSaveValidator_0", "tmc-sar-business", new Object[0]));
                }
            }else{
                // Both organisation checks run even when the entry check fails, so one save can
                // report both errors.
                if(!LargeFundHelper.largeThresholdApplyOrgValidate(dynamicObject)){
                    this.addErrorMessage(entity,
                            ResManager.loadKDString("保存失败！未适用所有组织时，请填写适用组织分录。", "LargeThresholdSaveValidator_3", "tmc-sar-business", new Object[0]));
                }
                List<String> orgNames = LargeFundHelper.getRepeatOrg(dynamicObject);
                if(EmptyUtil.isNoEmpty(orgNames)){
                    String orgNamesStr = StringUtils.listToString(orgNames);
                    this.addErrorMessage(entity,
                            String.format(ResManager.loadKDString("保存失败！上报组织%s已设置阈值。", "LargeThresholdSaveValidator_1", "tmc-sar-business", new Object[0]), orgNamesStr));
                }
            }
            // This check sits outside the applyall branch, so it also applies to apply-all
            // thresholds; a false result from the helper adds the error.
            if(!LargeFundHelper.largeThresholdFundUseValidate(dynamicObject)){
                this.addErrorMessage(entity,
                    ResManager.loadKDString("保存失败！按大额资金用途设置时，请填写大额资金用途分录。", "LargeThresholdSaveValidator_2", "tmc-sar-business", new Object[0]));
            }
            if(!LargeFundHelper.largeThresholdDebtTypeValidate(dynamicObject)){
                this.addErrorMessage(entity,
                        ResManager.loadKDString("保存失败！按债务类型设置时，请填写债务类型分录。", "LargeThresholdSaveValidator_4", "tmc-sar-business", new Object[0]));
            }
        }
    }
}
