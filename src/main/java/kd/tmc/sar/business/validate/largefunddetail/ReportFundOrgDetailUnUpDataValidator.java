/*
 * Guards un-reporting of a large-fund organisation detail bill: the bill must be audited and its
 * reporting status must be UPSUCESS. validate reads billno along with both statuses. Each failed
 * check adds its own message with the bill number inserted, so errors across a batch can be told
 * apart.
 */
package kd.tmc.sar.business.validate.largefunddetail;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.sar.common.enums.UpStatusEnum;

/**
 * 反上报校验器
 *
 */
public class ReportFundOrgDetailUnUpDataValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("upstatus");
        // billno is selected only to name the bill in the error text.
        selector.add("billno");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendData : dataEntity) {
            DynamicObject detailBill = extendData.getDataEntity();
            String billno = detailBill.getString("billno");
            String billstatus = detailBill.getString("billstatus");
            String upstatus = detailBill.getString("upstatus");

            if(!BillStatusEnum.AUDIT.getValue().equals(billstatus)){
                // The localized template has one %s, which String.format fills with the bill
                // number; a null billno is printed as "null".
                this.addErrorMessage(extendData,
                        String.format(ResManager.loadKDString("单据：%s,状态为已审核才能反上报。", "ReportFundOrgDetailUnUpDataValidator_0", "tmc-sar-business", new Object[0]), billno));
            }
            if(!UpStatusEnum.UPSUCESS.getValue().equals(upstatus)){
                this.addErrorMessage(extendData,
                        String.format(ResManager.loadKDString("单据：%s,上报状态上报成功才能反上报。", "ReportFundOrgDetailUnUpDataValidator_1", "tmc-sar-business", new Object[0]), billno));
            }
        }
    }
}
