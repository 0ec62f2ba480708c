/*
 * Allows reporting of a debt detail bill only when the bill is audited and its reporting status is
 * WAITUP or UPFAIL. getSelector adds the status fields that validate reads. validate examines each
 * entity and adds a separate error for each broken condition, then moves on to the next entity.
 */
package kd.tmc.sar.business.validate.debt;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.sar.common.enums.UpStatusEnum;

/**
 * 上报（单据上报）校验器
 *
 */
public class DebtDetailBillUpdataValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("upstatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();
            String billStatus = dynamicObject.getString("billstatus");
            // A null or missing billstatus also fails here, because equals is called on the enum
            // value rather than on the field.
            if(!BillStatusEnum.AUDIT.getValue().equals(billStatus)){
                this.addErrorMessage(entity,
                        ResManager.loadKDString("单据状态为已审核才能上报。", "FundSumBillUpdataValidator_0", "tmc-sar-business", new Object[0]));
            }
            String upStatus = dynamicObject.getString("upstatus");
            // The error needs both comparisons to fail. For example, UPSUCESS matches neither and
            // is rejected, while UPFAIL matches the second and passes, so a failed report can be
            // sent again.
            if(!UpStatusEnum.WAITUP.getValue().equals(upStatus)
                && !UpStatusEnum.UPFAIL.getValue().equals(upStatus)){
                this.addErrorMessage(entity,
                        ResManager.loadKDString("上报状态为待上报或上报失败才能上报。", "FundSumBillUpdataValidator_1", "tmc-sar-business", new Object[0]));
            }
        }
    }
}
