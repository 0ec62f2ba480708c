/*
 * Marks debt detail records as uploaded. Each record gets the success status, the current user as
 * uploader, the current time as upload time and empty return data, and the batch is saved. The
 * mon_reportfundorg records they point to are then stamped with the current time and the same
 * success status. It mirrors DebtDetailBillUnUpdataService, which clears these same fields.
 */
package kd.tmc.sar.business.opservice.debt;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.sar.common.enums.UpStatusEnum;

public class DebtDetailBillUpdataService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the fields that process sets and the fundorg reference it reads; fields not listed
        // here would not be loaded onto dataEntities.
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
            dataEntity.set("upstatus", UpStatusEnum.UPSUCESS.getValue());
            dataEntity.set("updatator", RequestContext.get().getCurrUserId());
            // getCurrentTime is called once per record and again once per fund org, so the time
            // stamps within one run can differ slightly.
            dataEntity.set("updatatime", DateUtils.getCurrentTime());
            dataEntity.set("returndata", "");
            details.add(dataEntity);

            // A fund org referenced by several details is added once per detail; the id filter in
            // updateFundOrg still loads that org only once.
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
        DynamicObject[] fundOrgs = TmcDataServiceHelper.load("mon_reportfundorg",
                String.join(",","debtlasteduptime","debtlastedstatus"),
                new QFilter[]{new QFilter("id","in",fundOrgRefs.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()))});
        for (DynamicObject fundOrg : fundOrgs) {
            fundOrg.set("debtlasteduptime",DateUtils.getCurrentTime());
            // Writes the success status without checking whether every detail of that fund org was
            // uploaded in this run.
            fundOrg.set("debtlastedstatus",UpStatusEnum.UPSUCESS.getValue());
        }
        if(EmptyUtil.isNoEmpty(fundOrgs)) {
            TmcDataServiceHelper.save(fundOrgs);
        }
    }

}
