/*
 * Assigns fund uses or debt types to business bills by comparing their field values with the rows
 * of an enabled match rule for the bill type. Both public methods run the same matching and differ
 * only in which rule column they return. Bills are queried again by id for just the fields the
 * rules name, and each bill takes the first rule row its values satisfy.
 */
package kd.tmc.sar.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;

/**
 * 按匹配规则匹配业务单据的资金用途及债务类型
 */
public class LargeFundUseMatchHelper {

    /**
     * @return 单据ID -> 资金用途，未匹配的单据不在其中
     */
    public static Map<Long, DynamicObject> getMatchResult(String billType, DynamicObjectCollection bills) {
        return match(billType, bills, "r_funduse");
    }

    /**
     * @return 单据ID -> 债务类型，未匹配的单据不在其中
     */
    public static Map<Long, DynamicObject> getDebtMatchResult(String billType, DynamicObjectCollection bills) {
        return match(billType, bills, "r_debttype");
    }

    /**
     * 单据按规则分录顺序匹配：取第一行字段值（文本）等于匹配值的规则
     */
    private static Map<Long, DynamicObject> match(String billType, DynamicObjectCollection bills, String targetField) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        QFilter ruleFilter = new QFilter("billtype", "=", billType).and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        DynamicObject[] rules = BusinessDataServiceHelper.load("mon_fundmatchrule", "billtype, enable, ruleentity.r_field, ruleentity.r_value, ruleentity.r_funduse, ruleentity.r_debttype", ruleFilter.toArray());
        // With no enabled rule or no bills the map is empty; when several enabled rules exist for
        // the type, only the first one loaded is used.
        if (rules.length == 0 || bills.isEmpty()) {
            return result;
        }
        // Rows with no value in the target column are dropped, so a row set up only for debt types
        // never matches in a fund-use run.
        List<DynamicObject> ruleRows = rules[0].getDynamicObjectCollection("ruleentity").stream()
                .filter(r -> r.getDynamicObject(targetField) != null)
                .collect(Collectors.toList());
        if (ruleRows.isEmpty()) {
            return result;
        }
        // LinkedHashSet keeps id first and drops a field named by several rows, so the select list
        // has no repeats.
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        ruleRows.forEach(r -> fields.add(r.getString("r_field")));
        List<Long> billIds = bills.stream().map(b -> b.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection billValues = QueryServiceHelper.query(billType, String.join(",", fields),
                new QFilter("id", "in", billIds).toArray());
        for (DynamicObject billValue : billValues) {
            long billId = billValue.getLong("id");
            // A bill already matched from an earlier query row is skipped, so its first match
            // stands.
            if (result.containsKey(billId)) {
                continue;
            }
            for (DynamicObject ruleRow : new ArrayList<>(ruleRows)) {
                // Compares the field's string form exactly, case included; a null value never
                // matches. With the rule textcreditor = ICBC → debt type 30, a loan whose creditor
                // is ICBC maps to 30, while one with CCB stays out of the map.
                String value = billValue.getString(ruleRow.getString("r_field"));
                if (value != null && value.equals(ruleRow.getString("r_value"))) {
                    result.put(billId, ruleRow.getDynamicObject(targetField));
                    break;
                }
            }
        }
        return result;
    }
}
