/*
 * Reverses a debt detail upload. Each selected record goes back to the wait-to-upload status, with
 * its uploader and upload time cleared and its return data emptied, and the records are saved.
 * Then the last-upload time and status of every referenced mon_reportfundorg record are cleared.
 * getSelector must list the fields that process touches so they are loaded, and the fund org step
 * runs only after the detail save.
 */
package kd.tmc.sar.business.opservice.debt;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.sar.common.enums.UpStatusEnum;

public class DebtDetailBillUnUpdataService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list; a field missing from this list would not be loaded onto
        // dataEntities, so process could not set or read it.
        List<String> selector = super.getSelector();
        selector.add("fundorg");
        selector.add("upstatus");
        selector.add("updatator");
        selector.add("updatatime");
        selector.add("returndata");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> details = new ArrayList<>(dataEntities.length);
        List<DynamicObject> fundOrgRefs = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("upstatus", UpStatusEnum.WAITUP.getValue());
            dataEntity.set("updatator", null);
            dataEntity.set("updatatime", null);
            dataEntity.set("returndata", "");
            details.add(dataEntity);

            fundOrgRefs.add(dataEntity.getDynamicObject("fundorg"));
        }

        if(EmptyUtil.isNoEmpty(details)) {
            TmcDataServiceHelper.save(details.toArray(new DynamicObject[0]));
        }

        updateFundOrg(fundOrgRefs);
    }


    // 更新最后上报信息
    private void updateFundOrg(List<DynamicObject> fundOrgRefs) {
        if(EmptyUtil.isEmpty(fundOrgRefs))
            return;
        // Loads only the two fields that it clears, matching on the ids of the collected
        // references; several details that share one fund org load that org once.
        DynamicObject[] fundOrgs = TmcDataServiceHelper.load("mon_reportfundorg",
                String.join(",","debtlasteduptime","debtlastedstatus"),
                new QFilter[]{new QFilter("id","in",fundOrgRefs.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()))});

        for (DynamicObject fundOrg : fundOrgs) {
            fundOrg.set("debtlasteduptime",null);
            fundOrg.set("debtlastedstatus",null);

        }

        if(EmptyUtil.isNoEmpty(fundOrgs)) {
            // Saves through SaveServiceHelper directly, while the detail records in process are
            // saved through TmcDataServiceHelper.
            SaveServiceHelper.save(fundOrgs);
        }
    }

}
