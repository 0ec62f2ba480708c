/*
 * Stand-in for the host platform (kd.bos): loads records from the store; the field list is
 * ignored and whole records are loaded.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.get().load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.get().loadSingle(entityName, pk);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return DataStore.get().newObject(entityName);
    }
}
