/*
 * Stand-in for the host platform (kd.bos): flat queries on the store, the selected names as
 * columns ("org" gives the id, "org.name" the name, "a as b" and "a+b as b" work).
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.get().query(entityName, selectFields, filters);
    }

    /**
     * Here algoKey and orderBys are ignored and rows come in store order, unlike the platform,
     * which sorts by orderBys.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(query(entityName, selectFields, filters));
    }
}
