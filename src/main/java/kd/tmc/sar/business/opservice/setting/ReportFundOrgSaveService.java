/*
 * Normalises a reporting-organisation record before save by clearing fields that its flags make
 * meaningless, and by renumbering collection rows. The checks run in a fixed order, and an earlier
 * one can change a flag that a later one reads. An organisation that is not in the system is
 * forced to applyall = true and collect = false, so the following checks then clear accountentity
 * and collectionorgentity.
 */
package kd.tmc.sar.business.opservice.setting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 报送组织保存操作处理服务类。
 */
public class ReportFundOrgSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("org");
        selector.add("org.id");
        selector.add("number");
        selector.add("name");
        selector.add("applyall");
        selector.add("accountentity");
        selector.add("c_org");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject entity : dataEntities) {
            boolean insystem = entity.getBoolean("insystem");
            if (!insystem) {
                entity.set("org", null);
                entity.set("applyall", true);
                //报送组织非系统内部组织时，穿透汇总设置为否
                entity.set("collect", false);
            }

            // This must run after the insystem branch, because that branch can set applyall to
            // true, and the value is read back here.
            boolean applyall = entity.getBoolean("applyall");
            if (applyall) {
                entity.set("accountentity", null);
            }

            boolean collect = entity.getBoolean("collect");
            // Works the same way: collect may have been forced to false above, which drops every
            // collection row.
            if (!collect) {
                entity.set("collectionorgentity", null);
            } else { //设置穿透顺序
                DynamicObjectCollection cOrgEntities = entity.getDynamicObjectCollection("collectionorgentity");
                // Rewrites seq as 1 to n in the current list order, overwriting any earlier
                // values. For example, three rows become 1, 2 and 3, and an empty collection is
                // left unchanged.
                for (int i = 0; i < cOrgEntities.size(); i++) {
                    DynamicObject orgEntity = cOrgEntities.get(i);
                    orgEntity.set("seq", i + 1);
                }
            }
        }
    }

}
