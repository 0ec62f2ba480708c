/*
 * Exercises the save and enable operations of report fund orgs, large-amount thresholds and fund
 * match rules against the Fixture store. Each test seeds records with put, runs an operation on a
 * record built from a row (runNew) or on stored ids (run), then checks the OperationResult or
 * reloads the saved record. setUp runs before every test, so each one starts from Fixture.basics
 * plus report org 10.
 */
package kd.tmc.sar;

import static kd.tmc.sar.Fixture.load;
import static kd.tmc.sar.Fixture.put;
import static kd.tmc.sar.Fixture.row;
import static kd.tmc.sar.Fixture.rows;
import static kd.tmc.sar.Fixture.run;
import static kd.tmc.sar.Fixture.runNew;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Report org, threshold and match rule settings, saved and enabled through their operations.
 */
class SettingJobsTest {

    @BeforeEach
    void setUp() {
        Fixture.basics();
        // R1 owns org 1 and collects org 2, the two orgs the report org refusals collide with; the
        // threshold tests use its id 10 and its name, Head report.
        put("mon_reportfundorg", "id", 10, "number", "R1", "name", "Head report", "org", 1, "insystem", true, "enable", "1",
                "applyall", true, "collect", true, "collectionorgentity", rows(row("seq", 1, "c_org", 2)));
    }

    /**
     * Errors read "record: message", so only the ending is matched; on failure the full error list
     * is shown.
     */
    private static void assertRefused(OperationResult result, String message) {
        assertFalse(result.isSuccess());
        assertTrue(result.getErrors().stream().anyMatch(e -> e.endsWith(message)), result.getErrors().toString());
    }

    @Test
    void saveReportOrgNormalisesTheFlags() {
        // Stored first so the collection rows below reference existing orgs.
        put("bos_org", "id", 4, "name", "Shop 4");
        put("bos_org", "id", 6, "name", "Shop 6");
        // With insystem false the save clears org, forces applyall on and collect off, and empties
        // both entries, whatever the row held.
        OperationResult external = runNew("mon_reportfundorg", "save", row("number", "R2", "name", "Outside", "org", 3,
                "insystem", false, "applyall", false, "collect", true, "accountentity", rows(row("a_account", 5, "a_source", "online")),
                "collectionorgentity", rows(row("c_org", 4))));
        assertTrue(external.isSuccess(), external.toString());
        DynamicObject saved = load("mon_reportfundorg", (Long) external.getSuccessPkIds().get(0));
        assertNull(saved.getDynamicObject("org"));
        assertTrue(saved.getBoolean("applyall"));
        assertFalse(saved.getBoolean("collect"));
        assertTrue(saved.getDynamicObjectCollection("accountentity").isEmpty());
        assertTrue(saved.getDynamicObjectCollection("collectionorgentity").isEmpty());

        // Both rows carry seq 7; the save renumbers the entry from 1 in row order, giving 1 and 2.
        OperationResult collecting = runNew("mon_reportfundorg", "save", row("number", "R3", "name", "Branch", "org", 3,
                "insystem", true, "applyall", true, "collect", true,
                "collectionorgentity", rows(row("seq", 7, "c_org", 4), row("seq", 7, "c_org", 6))));
        DynamicObject renumbered = load("mon_reportfundorg", (Long) collecting.getSuccessPkIds().get(0));
        assertEquals(List.of(1, 2), renumbered.getDynamicObjectCollection("collectionorgentity").stream().map(r -> r.getInt("seq")).toList());
    }

    @Test
    void reportOrgSaveValidatorRefusals() {
        // Each save breaks one rule. The cases are no account rows without applyall, org 2 already
        // collected by R1, org 3 collecting itself, and org 1, R1's own org, as a collection org.
        assertRefused(runNew("mon_reportfundorg", "save", row("number", "R2", "name", "No accounts", "org", 3, "insystem", true,
                "applyall", false)), "保存失败！未适用所有账户时，请填写取数银行账户信息分录。");
        assertRefused(runNew("mon_reportfundorg", "save", row("number", "R2", "name", "Sub report", "org", 2, "insystem", true,
                "applyall", true)), "保存失败！Sub report在R1已存在，不允许重复存在。");
        assertRefused(runNew("mon_reportfundorg", "save", row("number", "R2", "name", "Self", "org", 3, "insystem", true,
                "applyall", true, "collect", true, "collectionorgentity", rows(row("c_org", 3)))), "保存失败！Branch Co为当前上报组织，不允许再保存为汇集组织。");
        assertRefused(runNew("mon_reportfundorg", "save", row("number", "R2", "name", "Both", "org", 3, "insystem", true,
                "applyall", true, "collect", true, "collectionorgentity", rows(row("c_org", 1)))), "保存失败！Head Co在R1已存在，不允许重复存在。");
        // Only R1 remains, so no refused save stored anything.
        assertEquals(1, Fixture.count("mon_reportfundorg"));
    }

    /**
     * Pairs passed in are put after the base row and replace base keys of the same name, so
     * threshold("amount", 5) would give amount 5.
     */
    private static Map<String, Object> threshold(Object... more) {
        Map<String, Object> threshold = row("number", "T", "currency", 1, "amount", 100);
        threshold.putAll(row(more));
        return threshold;
    }

    @Test
    void saveThresholdDropsIrrelevantEntries() {
        // Irrelevant entries are emptied rather than refused: applyall true drops the org rows,
        // byfunduse false the fund-use rows.
        OperationResult result = runNew("mon_largethreshold", "save", threshold("applyall", true, "byfunduse", false,
                "thresholdentity", rows(row("t_funduse", 20, "t_amount", 5)), "applyorgentity", rows(row("a_reportorg", 10))));
        assertTrue(result.isSuccess(), result.toString());
        DynamicObject saved = load("mon_largethreshold", (Long) result.getSuccessPkIds().get(0));
        assertTrue(saved.getDynamicObjectCollection("thresholdentity").isEmpty());
        assertTrue(saved.getDynamicObjectCollection("applyorgentity").isEmpty());
    }

    @Test
    void thresholdSaveValidatorRefusals() {
        put("mon_reportfundorg", "id", 11, "number", "R2", "name", "Branch report", "org", 3, "enable", "1");
        // Enabled threshold 40 applies to all orgs, and enabled 41 covers report orgs 10 and 11.
        put("mon_largethreshold", "id", 40, "enable", "1", "applyall", true, "currency", 1, "amount", 100);
        put("mon_largethreshold", "id", 41, "enable", "1", "currency", 1, "amount", 100,
                "applyorgentity", rows(row("a_reportorg", 10), row("a_reportorg", 11)));
        assertRefused(runNew("mon_largethreshold", "save", threshold("applyall", true)), "保存失败！已设置适用所有组织的阈值。");
        assertRefused(runNew("mon_largethreshold", "save", threshold()), "保存失败！未适用所有组织时，请填写适用组织分录。");
        // The message joins the org names in row order, 11 then 10.
        assertRefused(runNew("mon_largethreshold", "save", threshold("applyorgentity", rows(row("a_reportorg", 11), row("a_reportorg", 10)))),
                "保存失败！上报组织Branch report,Head report已设置阈值。");
        // Org 12 is in no stored entry, so only the missing fund-use and debt-type rows fail, and
        // this one result carries both errors.
        OperationResult both = runNew("mon_largethreshold", "save", threshold("applyall", false, "byfunduse", true, "bydebttype", true,
                "applyorgentity", rows(row("a_reportorg", 12))));
        assertRefused(both, "保存失败！按大额资金用途设置时，请填写大额资金用途分录。");
        assertRefused(both, "保存失败！按债务类型设置时，请填写债务类型分录。");
    }

    @Test
    void enableThresholdChecksTheStoredRecord() {
        // Threshold 40 covers org 10 only, so it does not block enabling 41 for all orgs.
        put("mon_largethreshold", "id", 40, "enable", "1", "currency", 1, "amount", 100, "applyorgentity", rows(row("a_reportorg", 10)));
        put("mon_largethreshold", "id", 41, "currency", 1, "amount", 50, "applyall", true);
        assertTrue(run("mon_largethreshold", "enable", new Object[]{41}).isSuccess());
        assertEquals("1", load("mon_largethreshold", 41).getString("enable"));

        put("mon_largethreshold", "id", 42, "currency", 1, "amount", 50, "applyall", true);
        assertRefused(run("mon_largethreshold", "enable", new Object[]{42}), "已设置适用所有组织的阈值，不允许再次启用。");
        // 43 covers org 10, already held by enabled 40; a refused enable leaves the stored enable
        // empty.
        put("mon_largethreshold", "id", 43, "currency", 1, "amount", 50, "applyorgentity", rows(row("a_reportorg", 10)));
        assertRefused(run("mon_largethreshold", "enable", new Object[]{43}), "上报组织Head report已设置阈值，不允许再次启用。");
        assertEquals("", load("mon_largethreshold", 43).getString("enable"));
    }

    @Test
    void matchRulesAllowOneEnabledRulePerBillType() {
        OperationResult saved = runNew("mon_fundmatchrule", "save", row("number", "M1", "billtype", "bei_transdetail"));
        assertTrue(saved.isSuccess(), saved.toString());
        Object id = saved.getSuccessPkIds().get(0);
        assertTrue(run("mon_fundmatchrule", "enable", new Object[]{id}).isSuccess());
        // Resaving M1 under its own id while enabled succeeds, so a rule does not conflict with
        // itself.
        assertTrue(runNew("mon_fundmatchrule", "save", row("id", id, "number", "M1", "billtype", "bei_transdetail", "enable", "1")).isSuccess());

        assertRefused(runNew("mon_fundmatchrule", "save", row("number", "M2", "billtype", "bei_transdetail", "enable", "1")),
                "保存失败，该单据类型已存在其它已启用的匹配规则。");
        put("mon_fundmatchrule", "id", 51, "number", "M3", "billtype", "bei_transdetail");
        // A stored rule that is not enabled is refused at enable time, with a different text than
        // the refused save.
        assertRefused(run("mon_fundmatchrule", "enable", new Object[]{51}), "该单据类型已存在其它已启用的匹配规则，启用失败。");
        // The limit is per bill type, so an enabled cas_paybill rule saves alongside M1.
        assertTrue(runNew("mon_fundmatchrule", "save", row("number", "M4", "billtype", "cas_paybill", "enable", "1")).isSuccess());
    }
}
