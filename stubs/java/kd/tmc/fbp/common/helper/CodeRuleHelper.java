/*
 * Stand-in for the treasury framework (kd.tmc.fbp): bill numbers, unique per entity in the store.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class CodeRuleHelper {

    public static String generateNumber(String entityName, DynamicObject dataEntity, String orgId, String defaultNumber) {
        String prefix = entityName.substring(entityName.indexOf('_') + 1).toUpperCase() + "-";
        for (int n = 1; ; n++) {
            String number = prefix + String.format("%05d", n);
            if (DataStore.get().claimNumber(entityName, number)) {
                return number;
            }
        }
    }
}
