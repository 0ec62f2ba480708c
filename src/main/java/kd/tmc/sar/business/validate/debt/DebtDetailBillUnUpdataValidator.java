/*
 * Allows un-reporting of a debt detail bill only when the bill is audited and its reporting status
 * is UPSUCESS. getSelector adds the two status fields that validate reads. validate checks each
 * entity in turn and adds one error for each failed condition, without stopping the loop, so a
 * single bill can collect both messages.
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
 * 反上报（单据上报）校验器
 *
 */
public class DebtDetailBillUnUpdataValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector(){
        // Extends the base field list instead of replacing it, so the fields the parent needs stay
        // selected.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("upstatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();
            String billStatus = dynamicObject.getString("billstatus");
            if(!BillStatusEnum.AUDIT.getValue().equals(billStatus)){
                this.addErrorMessage(entity,
                        ResManager.loadKDString("单据状态为已审核才能反上报。", "FundSumBillUnUpdataValidator_0", "tmc-sar-business", new Object[0]));
            }
            String upStatus = dynamicObject.getString("upstatus");
            // Any status other than UPSUCESS fails this check, and so does a null status, because
            // equals is called on the constant.
            if(!UpStatusEnum.UPSUCESS.getValue().equals(upStatus)){
                this.addErrorMessage(entity,
                        ResManager.loadKDString("上报状态为上报成功才能反上报。", "FundSumBillUnUpdataValidator_1", "tmc-sar-business", new Object[0]));
            }
        }
    }
}
