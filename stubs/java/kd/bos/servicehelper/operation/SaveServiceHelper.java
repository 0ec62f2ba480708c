/*
 * Stand-in for the host platform (kd.bos): stores records; new ones and new entry rows get ids.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DataStore.get().save(dataEntity);
        }
        return dataEntities;
    }
}
