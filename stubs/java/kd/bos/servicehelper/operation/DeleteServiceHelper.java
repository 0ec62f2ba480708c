/*
 * Stand-in for the host platform (kd.bos): deletes records from the store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.get().delete(entityName, filters);
    }

    public static int delete(MainEntityType type, Object[] pks) {
        return delete(type.getName(), new QFilter[]{new QFilter("id", "in", pks)});
    }
}
