/*
 * Reverses an upload for a batch of large-fund detail records. Each record's upload time, uploader
 * and status are cleared back to waitup, and the id of its referenced fund organisation is
 * collected. Those organisations are then loaded in a single query, their lasteduptime is cleared,
 * and the organisations are saved before the details.
 */
package kd.tmc.sar.business.opservice.largefunddetail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 大额资金明细取消上传操作处理服务
 */
public class ReportFundOrgDetailUnUpDataService extends AbstractTmcBizOppService {

    /**
     * Adds the properties that process reads and writes to the parent's field list, so they are
     * available on the entities it receives.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("fundorg");
        selector.add("updatatime");
        selector.add("updatator");
        selector.add("upstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Long> orgIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject largeFundDetail : dataEntities) {
            // Every detail must reference a fund organisation. A null fundorg throws a
            // NullPointerException here, before anything is saved.
            orgIds.add(largeFundDetail.getDynamicObject("fundorg").getLong("id"));
            largeFundDetail.set("updatatime", null);
            largeFundDetail.set("updatator", null);
            largeFundDetail.set("upstatus", "waitup");
        }

        // Details that share an organisation add its id more than once. The IN filter still
        // returns that organisation a single time, so each one is cleared and saved once. Only
        // lasteduptime is loaded, because it is the only field changed.
        DynamicObject[] fundOrgs = BusinessDataServiceHelper.load("mon_reportfundorg", "lasteduptime", new QFilter[]{
                new QFilter("id", "in", orgIds)
        });
        for (DynamicObject object : fundOrgs) {
            object.set("lasteduptime", null);
        }

        // 保存上传状态
        TmcDataServiceHelper.save(fundOrgs);
        TmcDataServiceHelper.save(dataEntities);
    }
}
