/*
 * Stand-in for the treasury framework (kd.tmc.fbp): runs a registered operation on stored records.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operationKey, String entityName, Object[] ids, OperateOption option) {
        DynamicObject[] records = DataStore.get().load(entityName, ids).toArray(new DynamicObject[0]);
        return OperationServiceHelper.executeOperate(operationKey, entityName, records, option);
    }
}
