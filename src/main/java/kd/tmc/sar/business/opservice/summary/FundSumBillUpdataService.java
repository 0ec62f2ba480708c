/*
 * Marks a batch of fund summary bills as uploaded, one bill at a time. Each bill gets UPSUCESS,
 * the current user and time, and an empty returndata, and it is saved at once. Its reporting
 * organisation is then reloaded by primary key and has sumlasteduptime and sumlastedstatus set to
 * match before it is saved.
 */
package kd.tmc.sar.business.opservice.summary;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.common.enums.UpStatusEnum;

/**
 * 资金汇总单据上传操作处理服务
 */
public class FundSumBillUpdataService extends AbstractTmcBizOppService {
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
            dataEntity.set("upstatus", UpStatusEnum.UPSUCESS.getValue());
            dataEntity.set("updatator", RequestContext.get().getCurrUserId());
            // DateUtils.getCurrentTime() is called again when the organisation is stamped below,
            // so the bill's time and the organisation's time can differ slightly.
            dataEntity.set("updatatime", DateUtils.getCurrentTime());
            dataEntity.set("returndata", "");
            // Each bill is saved on its own before its organisation is updated. A failure partway
            // through the loop leaves the earlier bills already saved.
            TmcDataServiceHelper.save(new DynamicObject[]{dataEntity});

            DynamicObject fundOrgRef = dataEntity.getDynamicObject("fundorg");
            // Loaded fresh on every pass, so when several bills share an organisation, the
            // organisation is saved once per bill and ends up with the time of the last one.
            DynamicObject fundOrg = TmcDataServiceHelper.loadSingle(fundOrgRef.getPkValue(), "mon_reportfundorg");
            // 更新报送组织上传状态
            fundOrg.set("sumlasteduptime", DateUtils.getCurrentTime());
            fundOrg.set("sumlastedstatus", UpStatusEnum.UPSUCESS.getValue());
            TmcDataServiceHelper.save(new DynamicObject[]{fundOrg});
        }
    }
}
