/*
 * Before a reverse report, each entity must be audited and must have an upload status of success.
 * The two checks are independent, so one entity can get both messages, and validate only adds
 * messages instead of throwing.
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
 * @Description 反上报校验
 */
public class FundSumBillUnUpdataValidator extends AbstractTmcBizOppValidator {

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
                this.addErrorMessage(entity, ResManager.loadKDString("单据状态为已审核才能反上报。", "FundSumBillUnUpdataValidator_0", "tmc-sar-business"));
            }
            // 校验上报状态
            String upStatus = dynamicObject.getString("upstatus");
            // Only the success status allows a reverse report; any other value, including null,
            // fails this check.
            if (!UpStatusEnum.UPSUCESS.getValue().equals(upStatus)) {
                this.addErrorMessage(entity, ResManager.loadKDString("上报状态为上报成功才能反上报。", "FundSumBillUnUpdataValidator_1", "tmc-sar-business"));
            }
        }
    }
}
