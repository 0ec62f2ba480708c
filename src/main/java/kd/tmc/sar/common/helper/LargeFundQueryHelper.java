/*
 * Shared lookups for large-fund queries: the parameter record, the names of financial
 * institutions, exchange rates, and the threshold that applies to a report org. getAmtByOrg builds
 * on getFundThresholdInfo to turn the chosen threshold into a map from fund-use or debt-type id to
 * a pair of report currency and amount, always with an entry under DEFAULT_KEY. The rate and
 * threshold lookups throw KDBizException with a localized message when nothing matches, rather
 * than returning null.
 */
package kd.tmc.sar.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 大额资金取数公共方法：参数设置、汇率、阈值
 */
public class LargeFundQueryHelper {

    /** 默认阈值的键 */
    public static final Long DEFAULT_KEY = 999L;

    /** 阈值读取的字段 */
    private static final String THRESHOLD_FIELDS = "currency, amount, byfunduse, bydebttype, thresholdentity.t_funduse, "
            + "thresholdentity.t_amount, debttypeentity.d_debttype, debttypeentity.d_amount";

    /**
     * 大额参数设置，未设置时为空的参数对象
     */
    public static DynamicObject getLargeParamSet() {
        // Loads without a filter and keeps the first record; when none exists a new, unsaved
        // parameter object is returned, so callers never get null.
        DynamicObject[] paramSets = BusinessDataServiceHelper.load("mon_largeparamset",
                "offinternal, offinternalloan, merge, otherunitsetentity.unittext, debtperiod", null);
        return paramSets.length > 0 ? paramSets[0] : BusinessDataServiceHelper.newDynamicObject("mon_largeparamset");
    }

    /**
     * 金融机构名单
     */
    public static List<String> getBankRoll() {
        // No filter, so every institution's name is returned in query order, duplicates included.
        DynamicObjectCollection banks = QueryServiceHelper.query("bd_finorginfo", "name", null);
        return banks.stream().map(b -> b.getString("name")).collect(Collectors.toList());
    }

    /**
     * 原币到目标币的汇率：同币种为1，否则取截至今日最新生效的汇率
     */
    public static BigDecimal getRate(Long srcCurrency, Long targetCurrency, Long orgId) {
        // Objects.equals also treats two null currencies as equal and returns 1.
        if (Objects.equals(srcCurrency, targetCurrency)) {
            return BigDecimal.ONE;
        }
        // Rates are stored with the target currency as orgcur and the source as cur. Only rates
        // effective on or before today qualify and the latest effective date wins: with rates
        // effective 1 March and 1 September and today in December, the 1 September excval is used.
        // If none qualify, the exception names both currency ids.
        QFilter filter = new QFilter("orgcur", "=", targetCurrency)
                .and("cur", "=", srcCurrency)
                .and("effectdate", "<=", DateUtils.getCurrentDate());
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval, effectdate", filter.toArray());
        return rates.stream()
                .max((a, b) -> a.getDate("effectdate").compareTo(b.getDate("effectdate")))
                .map(r -> r.getBigDecimal("excval"))
                .orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("未找到币种%1$s到币种%2$s的汇率。",
                        "LargeFundQueryHelper_0", "tmc-sar-common"), srcCurrency, targetCurrency)));
    }

    /**
     * 报送组织适用的已启用阈值：适用组织中包含该报送组织的，否则为适用所有组织的
     */
    public static DynamicObject getFundThresholdInfo(DynamicObject reportOrg) {
        // Thresholds listing the org are searched first, and the apply-all ones only when none
        // does; if several match a query, the first one loaded is used.
        QFilter enable = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
        DynamicObject[] byOrg = BusinessDataServiceHelper.load("mon_largethreshold", THRESHOLD_FIELDS,
                new QFilter[]{enable, new QFilter("applyorgentity.a_reportorg", "=", reportOrg.getPkValue())});
        if (byOrg.length > 0) {
            return byOrg[0];
        }
        DynamicObject[] applyAll = BusinessDataServiceHelper.load("mon_largethreshold", THRESHOLD_FIELDS,
                new QFilter[]{enable, new QFilter("applyall", "=", true)});
        if (applyAll.length > 0) {
            return applyAll[0];
        }
        throw new KDBizException(String.format(ResManager.loadKDString("报送组织%s未设置已启用的大额资金阈值。",
                "LargeFundQueryHelper_1", "tmc-sar-common"), reportOrg.getString("name")));
    }

    /**
     * 按资金用途的上报币种及阈值（万元），999L 为默认
     */
    public static Map<Long, Pair<Long, BigDecimal>> getFundThresholdAmtByOrg(DynamicObject reportOrg) {
        return getAmtByOrg(reportOrg, "byfunduse", "thresholdentity", "t_funduse", "t_amount");
    }

    /**
     * 按债务类型的上报币种及阈值（万元），999L 为默认
     */
    public static Map<Long, Pair<Long, BigDecimal>> getDebtAmtByOrg(DynamicObject reportOrg) {
        return getAmtByOrg(reportOrg, "bydebttype", "debttypeentity", "d_debttype", "d_amount");
    }

    /**
     * Every value pairs the threshold's own currency with an amount. The overall amount goes in
     * first under DEFAULT_KEY; when the by-flag is set each entry row adds its key id, a later row
     * with the same id replacing an earlier one. A threshold in currency 1 with amount 100 and
     * debt row 30 → 1000 gives {999: (1, 100), 30: (1, 1000)}.
     */
    private static Map<Long, Pair<Long, BigDecimal>> getAmtByOrg(DynamicObject reportOrg, String byField, String entryName,
                                                               String keyField, String amtField) {
        // Lets the KDBizException through when the org has no enabled threshold.
        DynamicObject threshold = getFundThresholdInfo(reportOrg);
        Long currency = threshold.getLong("currency");
        Map<Long, Pair<Long, BigDecimal>> amtByOrg = new HashMap<>(16);
        amtByOrg.put(DEFAULT_KEY, Pair.of(currency, threshold.getBigDecimal("amount")));
        if (threshold.getBoolean(byField)) {
            for (DynamicObject row : threshold.getDynamicObjectCollection(entryName)) {
                amtByOrg.put(row.getLong(keyField), Pair.of(currency, row.getBigDecimal(amtField)));
            }
        }
        return amtByOrg;
    }
}
