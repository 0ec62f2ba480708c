/*
 * Marks a batch of large-fund detail records as uploaded. Each record is stamped with the current
 * time and user and set to upsuccess. The ids of the fund organisations they reference are
 * collected, those organisations are loaded in a single query and given a new lasteduptime, and
 * the organisations are saved first, then the details.
 */
package kd.tmc.sar.business.opservice.largefunddetail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 大额资金明细上传操作处理服务
 */
public class ReportFundOrgDetailUpDataService extends AbstractTmcBizOppService {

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
            orgIds.add(largeFundDetail.getDynamicObject("fundorg").getLong("id"));
            // TimeServiceHelper.now() is called again for every record and for every organisation
            // below, so the detail times and the organisation times can differ slightly within one
            // run.
            largeFundDetail.set("updatatime", TimeServiceHelper.now());
            // The uploader is taken from the request context of the user who runs the operation.
            largeFundDetail.set("updatator", RequestContext.get().getCurrUserId());
            largeFundDetail.set("upstatus", "upsuccess");
        }

        // Several details that share an organisation produce duplicate ids. The IN query still
        // loads each organisation once, so each gets a single timestamp.
        DynamicObject[] fundOrgs = BusinessDataServiceHelper.load("mon_reportfundorg", "lasteduptime", new QFilter[]{
                new QFilter("id", "in", orgIds)
        });
        for (DynamicObject object : fundOrgs) {
            object.set("lasteduptime", TimeServiceHelper.now());
        }
        // 保存上传状态
        TmcDataServiceHelper.save(fundOrgs);
        TmcDataServiceHelper.save(dataEntities);
    }
}
