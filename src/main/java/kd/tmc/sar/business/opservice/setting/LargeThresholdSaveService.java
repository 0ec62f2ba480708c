/*
 * Before save, clears child collections that the header flags make irrelevant.
 */
package kd.tmc.sar.business.opservice.setting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 大额阈值设置保存操作处理服务类。
 */
public class LargeThresholdSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject entity : dataEntities) {
            boolean accordingFundUse = entity.getBoolean("byfunduse");
            // When the threshold is not set by fund use, the per-use threshold rows are dropped,
            // so they are not saved.
            if (!accordingFundUse) {
                entity.set("thresholdentity", null);
            }

            boolean applyAll = entity.getBoolean("applyall");
            // When the setting applies to all organisations, the list of specific organisations is
            // cleared.
            if (applyAll) {
                entity.set("applyorgentity", null);
            }
        }
    }

}
