/*
 * Returns a new debt bill service for each of the four debt bill keys on every call, typed as
 * Object, so callers cast to the service they expect. Any other key gives null; a null key throws
 * NullPointerException from the string switch.
 */
package kd.tmc.sar.servicehelper;

import kd.tmc.sar.business.service.debt.CdmPayableBillService;
import kd.tmc.sar.business.service.debt.CfmLoanBillBondService;
import kd.tmc.sar.business.service.debt.CfmLoanBillService;
import kd.tmc.sar.business.service.debt.LcLetterCreditService;

/**
 * 按债务上报内容（单据标识）获取债务单据服务
 */
public class ServiceFactory {

    public static Object getService(String key) {
        switch (key) {
            case "cfm_loanbill":
                return new CfmLoanBillService();
            case "cfm_loanbill_bond":
                return new CfmLoanBillBondService();
            case "cdm_payablebill":
                return new CdmPayableBillService();
            case "lc_lettercredit":
                return new LcLetterCreditService();
            default:
                return null;
        }
    }
}
