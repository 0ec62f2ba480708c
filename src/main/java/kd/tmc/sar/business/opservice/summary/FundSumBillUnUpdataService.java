/*
 * Reverses an upload for a batch of fund summary bills, one bill at a time. Each bill's status is
 * reset to WAITUP, its uploader and time are cleared, it is saved at once, and then its reporting
 * organisation is loaded fresh and has its sumlasteduptime and sumlastedstatus cleared and saved.
 */
package kd.tmc.sar.business.opservice.summary;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.sar.common.enums.UpStatusEnum;

/**
 * 资金汇总单据取消上传操作处理服务
 */
public class FundSumBillUnUpdataService extends AbstractTmcBizOppService {
    /**
     * Adds the properties that process reads and writes to the parent's field list.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("fundorg");
        selector.add("upstatus");
        selector.add("updatator");
        selector.add("updatatime");
        selector.add("returndata");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("upstatus", UpStatusEnum.WAITUP.getValue());
            dataEntity.set("updatator", null);
            dataEntity.set("updatatime", null);
            // returndata is reset to an empty string rather than null.
            dataEntity.set("returndata", "");
            // Saving each bill inside the loop means that if an exception occurs later in the
            // loop, the bills already handled stay saved.
            TmcDataServiceHelper.save(new DynamicObject[]{dataEntity});

            DynamicObject fundOrgRef = dataEntity.getDynamicObject("fundorg");
            // The organisation is reloaded by primary key on every pass. Two bills that share an
            // organisation cause it to be loaded and saved twice. A null fundorg throws a
            // NullPointerException before this bill's organisation is touched.
            DynamicObject fundOrg = TmcDataServiceHelper.loadSingle(fundOrgRef.getPkValue(), "mon_reportfundorg");
            // 清空报送组织上传状态
            fundOrg.set("sumlasteduptime", null);
            fundOrg.set("sumlastedstatus", null);
            TmcDataServiceHelper.save(new DynamicObject[]{fundOrg});
        }
    }
}
