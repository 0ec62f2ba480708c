/*
 * Guards reporting of a large-fund organisation detail bill: the bill must be audited and its
 * reporting status must not be UPSUCESS. The bill number, bill status and reporting status are
 * read once per entity. Two independent checks then each add a message naming the bill when they
 * fail.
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
 * 上报校验器
 *
 */
public class ReportFundOrgDetailUpDataValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("upstatus");
        // The bill number is needed only to fill the %s placeholder in both messages.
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
                this.addErrorMessage(extendData,
                        String.format(ResManager.loadKDString("单据：%s,状态为已审核才能上报。", "ReportFundOrgDetailUpDataValidator_0", "tmc-sar-business", new Object[0]), billno));
            }
            // Unlike the audit check, this rejects only the UPSUCESS value; any other status,
            // including null, passes.
            if(UpStatusEnum.UPSUCESS.getValue().equals(upstatus)){
                this.addErrorMessage(extendData,
                        String.format(ResManager.loadKDString("单据：%s,上报状态为待上报或上报失败才能上报。", "ReportFundOrgDetailUpDataValidator_1", "tmc-sar-business", new Object[0]), billno));
            }
        }
    }
}
