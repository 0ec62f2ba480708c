/*
 * Before a report, each entity must be audited and must have an upload status of waiting or
 * failed. A bill whose status is success is therefore refused. The two checks run independently,
 * so one entity can get both messages, and nothing is thrown here.
 */
package kd.tmc.sar.business.validate.summary;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.sar.common.enums.UpStatusEnum;

/**
 * @Description 上报校验
 */
public class FundSumBillUpdataValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the two status fields that validate reads to the parent's field list.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("upstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();
            // 校验单据状态
            String billStatus = dynamicObject.getString("billstatus");
            // The comparison starts from the enum value, so a null billstatus fails the check
            // instead of throwing.
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                this.addErrorMessage(entity, ResManager.loadKDString("单据状态为已审核才能上报。", "FundSumBillUpdataValidator_0", "tmc-sar-business"));
            }
            // 校验上报状态
            String upStatus = dynamicObject.getString("upstatus");
            // 可上报状态为待上报、上报失败。
            if (!UpStatusEnum.WAITUP.getValue().equals(upStatus) && !UpStatusEnum.UPFAIL.getValue().equals(upStatus)) {
                // A null upload status matches neither allowed value and so also gets this
                // message.
                this.addErrorMessage(entity, ResManager.loadKDString("上报状态为待上报或上报失败才能上报。", "FundSumBillUpdataValidator_1", "tmc-sar-business"));
            }
        }
    }
}
