/*
 * Validation checks for a large-fund threshold record, plus the report-period calculation. The
 * overlap checks query other enabled thresholds while excluding the record by its own primary key,
 * so a record is never reported as clashing with itself; the entry checks only read the record in
 * hand. calPeriod turns a business date and the parameter record's period setting into start and
 * end dates.
 */
package kd.tmc.sar.common.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 大额资金阈值校验及报表期间
 */
public class LargeFundHelper {

    /**
     * 是否已存在其它已启用的适用所有组织的阈值
     */
    public static boolean existApplyAll(DynamicObject threshold) {
        // Excluding the threshold's own id lets an already saved, enabled apply-all threshold be
        // saved again without finding itself.
        QFilter filter = new QFilter("applyall", "=", true)
                .and("enable", "=", BaseEnableEnum.ENABLE.getValue())
                .and("id", "!=", threshold.getPkValue());
        return TmcDataServiceHelper.exists("mon_largethreshold", filter.toArray());
    }

    /**
     * 本阈值的上报组织中，已在其它已启用阈值中设置的组织名称
     */
    public static List<String> getRepeatOrg(DynamicObject threshold) {
        // Collects org id to name for each entry that has a report org; an org entered twice just
        // overwrites its own name.
        Map<Long, String> orgNames = new HashMap<>(16);
        for (DynamicObject row : threshold.getDynamicObjectCollection("applyorgentity")) {
            DynamicObject reportOrg = row.getDynamicObject("a_reportorg");
            if (reportOrg != null) {
                orgNames.put(reportOrg.getLong("id"), reportOrg.getString("name"));
            }
        }
        // With no report orgs there is nothing to compare, so the query is skipped and an empty
        // list returned.
        if (orgNames.isEmpty()) {
            return new ArrayList<>();
        }
        QFilter filter = new QFilter("applyorgentity.a_reportorg", "in", orgNames.keySet())
                .and("enable", "=", BaseEnableEnum.ENABLE.getValue())
                .and("id", "!=", threshold.getPkValue());
        DynamicObjectCollection repeats = QueryServiceHelper.query("mon_largethreshold", "applyorgentity.a_reportorg", filter.toArray());
        // The query returns one row per matching entry of the other thresholds, so the set
        // collapses orgs found in several of them.
        Set<Long> repeatIds = repeats.stream().map(r -> r.getLong("applyorgentity.a_reportorg")).collect(Collectors.toSet());
        // Walks this threshold's entries again so names come out in entry order, each org once
        // even if entered twice.
        return threshold.getDynamicObjectCollection("applyorgentity").stream()
                .map(row -> row.getLong("a_reportorg"))
                .filter(repeatIds::contains)
                .distinct()
                .map(orgNames::get)
                .collect(Collectors.toList());
    }

    /**
     * 未适用所有组织时，适用组织分录不能为空
     */
    public static boolean largeThresholdApplyOrgValidate(DynamicObject threshold) {
        // Only checks that the entry collection is non-empty; it does not read applyall, so the
        // caller decides when the rule applies.
        return EmptyUtil.isNoEmpty(threshold.getDynamicObjectCollection("applyorgentity"));
    }

    /**
     * 按资金用途设置时，资金用途分录不能为空
     */
    public static boolean largeThresholdFundUseValidate(DynamicObject threshold) {
        // True when the threshold is not split by fund use, or when it is and at least one
        // fund-use row exists.
        return !threshold.getBoolean("byfunduse") || EmptyUtil.isNoEmpty(threshold.getDynamicObjectCollection("thresholdentity"));
    }

    /**
     * 按债务类型设置时，债务类型分录不能为空
     */
    public static boolean largeThresholdDebtTypeValidate(DynamicObject threshold) {
        return !threshold.getBoolean("bydebttype") || EmptyUtil.isNoEmpty(threshold.getDynamicObjectCollection("debttypeentity"));
    }

    /**
     * 报表期间：业务日期所在的月、季或年（按参数设置的债务期间，默认为月）
     */
    public static Map<String, Date> calPeriod(Date date, DynamicObject largeParamSet) {
        // Truncates to midnight on the first day of the date's month; the end calendar is cloned
        // from this and keeps the same time of day.
        Calendar start = Calendar.getInstance();
        start.setTime(date);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.set(Calendar.DAY_OF_MONTH, 1);
        int months = 1;
        String debtPeriod = largeParamSet.getString("debtperiod");
        if ("quarter".equals(debtPeriod)) {
            // Calendar months are 0-based, so integer division snaps to the quarter's first month:
            // May is 4, and 4 / 3 * 3 = 3, which is April.
            start.set(Calendar.MONTH, start.get(Calendar.MONTH) / 3 * 3);
            months = 3;
        } else if ("year".equals(debtPeriod)) {
            start.set(Calendar.MONTH, Calendar.JANUARY);
            months = 12;
        }
        // End is start plus the period length minus one day. For 10 Dec 2026 a month period gives
        // 1 Dec to 31 Dec, a quarter 1 Oct to 31 Dec, a year 1 Jan to 31 Dec; any other
        // debtperiod, null included, falls back to the month.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, months);
        end.add(Calendar.DAY_OF_MONTH, -1);
        Map<String, Date> dateMap = new HashMap<>(3);
        // The input date is returned unchanged under bizdate alongside the two period bounds.
        dateMap.put("bizdate", date);
        dateMap.put("reportperiod_startdate", start.getTime());
        dateMap.put("reportperiod_enddate", end.getTime());
        return dateMap;
    }
}
