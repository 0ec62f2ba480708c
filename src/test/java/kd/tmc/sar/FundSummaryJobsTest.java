/*
 * Checks the fund summary operations for a report org: sumquerydata builds one audited summary for
 * a trade date from bank transactions and balances, or from the cash journal for a journal-sourced
 * org. updata and unupdata then mark a summary as uploaded and back, and mirror that state on the
 * report org. Each test starts from basics plus a large threshold in CNY and report org 10. Report
 * org 10 covers org 1 and collects org 2. generate always runs for the same fixed trade date.
 */
package kd.tmc.sar;

import static kd.tmc.sar.Fixture.all;
import static kd.tmc.sar.Fixture.assertAmount;
import static kd.tmc.sar.Fixture.load;
import static kd.tmc.sar.Fixture.put;
import static kd.tmc.sar.Fixture.row;
import static kd.tmc.sar.Fixture.rows;
import static kd.tmc.sar.Fixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Fund summaries generated for a day, uploaded and cancelled.
 */
class FundSummaryJobsTest {

    @BeforeEach
    void setUp() {
        Fixture.basics();
        // Applies to all orgs in CNY; the large counts below rely on 500000 staying under it while
        // 1420000 and 2000000 reach it.
        put("mon_largethreshold", "id", 40, "enable", "1", "applyall", true, "currency", 1, "amount", 100);
        // Org 1 reports and also collects org 2, so sums and per-org rows cover both orgs.
        put("mon_reportfundorg", "id", 10, "number", "R1", "name", "Head report", "org", 1, "insystem", true, "enable", "1",
                "applyall", true, "reportcontent", "all", "source", "online", "collect", true, "collectionorgentity", rows(row("seq", 1, "c_org", 2)));
    }

    private static OperationResult generate(long reportOrg) {
        // The trade date goes in as an operation variable; the result message is "1" when one
        // summary is made and absent when none is.
        return run("mon_reportfundorg", "sumquerydata", new Object[]{reportOrg}, "tradeDate", "2026-12-10");
    }

    @Test
    void generateSumsTradeBalanceAndLargeDetailsPerOrg() {
        put("bei_transdetail", "id", 101, "company", 1, "bizdate", "2026-12-10", "detailid", "TD001", "debitamount", 2000000, "currency", 1);
        put("bei_transdetail", "id", 102, "company", 1, "bizdate", "2026-12-10", "detailid", "TD002", "creditamount", 500000, "currency", 1);
        put("bei_transdetail", "id", 103, "company", 2, "bizdate", "2026-12-10", "detailid", "TD003", "debitamount", 200000, "currency", 2);
        put("bei_bankbalance", "id", 111, "company", 1, "bizdate", "2026-12-10", "currency", 1, "amount", 8000000);
        put("bei_bankbalance", "id", 112, "company", 2, "bizdate", "2026-12-10", "currency", 2, "amount", 100000);

        OperationResult result = generate(10);
        assertTrue(result.isSuccess(), result.toString());
        assertEquals("1", result.getMessage());
        DynamicObject bill = all("mon_fundsumbill").get(0);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(1L, bill.getLong("upcurrency"));
        // Every movement is converted to CNY and added: 2000000 + 500000 + 200000 × 7.1 = 3920000;
        // only TD001 and TD003 (1420000) reach the threshold, giving 2 trades worth 3420000.
        assertAmount("3920000", bill.getBigDecimal("tradeamt"));
        assertEquals(2, bill.getInt("largetradenum"));
        assertAmount("3420000", bill.getBigDecimal("largetradeamt"));
        // Balances add the same way: 8000000 + 100000 × 7.1 = 8710000.
        assertAmount("8710000", bill.getBigDecimal("stockamt"));
        List<DynamicObject> orgRows = bill.getDynamicObjectCollection("sumdetailentity");
        // One row per org in org order, with seq counting from 0; org 2's row holds only its own
        // converted figures.
        assertEquals(List.of(1L, 2L), orgRows.stream().map(r -> r.getLong("s_org")).toList());
        assertEquals(List.of(0, 1), orgRows.stream().map(r -> r.getInt("seq")).toList());
        assertAmount("1420000", orgRows.get(1).getBigDecimal("s_tradeamt"));
        assertAmount("710000", orgRows.get(1).getBigDecimal("s_stockamt"));
        // A large-fund detail is also stored for each of the two large trades.
        assertEquals(2, all("mon_largefunddetail").size());
    }

    @Test
    void journalSourceTakesOpeningBalancePlusJournalUpToTheDay() {
        put("mon_reportfundorg", "id", 11, "number", "R2", "name", "Branch report", "org", 3, "insystem", true, "enable", "1",
                "applyall", true, "reportcontent", "all", "source", "bankjournal");
        // The opening balance comes from the journal balance of the start period named in this
        // cash init record.
        put("cas_cashmgtinit", "id", 121, "org", 3, "startperiod", 7, "standardcurrency", 1);
        put("cas_journalbalance", "id", 122, "org", 3, "period", 7, "accountbank", 5, "currency", 1, "monthstart", 1000000);
        put("cas_bankjournal", "id", 123, "billno", "BJ1", "org", 3, "bookdate", "2026-12-10", "debitamount", 300000, "currency", 1);
        put("cas_bankjournal", "id", 124, "billno", "BJ0", "org", 3, "bookdate", "2026-11-01", "creditamount", 100000, "currency", 1);
        put("cas_bankjournal", "id", 125, "billno", "BJ2", "org", 3, "bookdate", "2026-12-11", "debitamount", 50000, "currency", 1);

        generate(11);
        DynamicObject bill = all("mon_fundsumbill").get(0);
        assertAmount("300000", bill.getBigDecimal("tradeamt"));
        // Stock is the opening balance plus the journal up to the day: 1000000 + 300000 − 100000 =
        // 1200000, with BJ2 after the day left out; tradeamt counts only the day's 300000, under
        // the threshold, so no large trade.
        assertAmount("1200000", bill.getBigDecimal("stockamt"));
        assertEquals(0, bill.getInt("largetradenum"));
    }

    @Test
    void dateWithAuditedBillIsSkippedAndSavedBillsAreReplaced() {
        put("bei_bankbalance", "id", 111, "company", 1, "bizdate", "2026-12-10", "currency", 1, "amount", 8000000);
        // A saved (status A) bill for the same org and day is deleted and replaced, not kept
        // beside the new one.
        put("mon_fundsumbill", "id", 90, "billno", "SAVED", "billstatus", "A", "fundorg", 10, "bizdate", "2026-12-10");
        assertEquals("1", generate(10).getMessage());
        assertNull(load("mon_fundsumbill", 90));

        // The first run left an audited bill for the date, so the date is skipped: success, no
        // message and still only one bill.
        OperationResult again = generate(10);
        assertTrue(again.isSuccess());
        assertNull(again.getMessage());
        assertEquals(1, all("mon_fundsumbill").size());
    }

    @Test
    void uploadThenCancel() {
        // Upload starts from an audited bill waiting to go up, with leftover returndata that
        // upload must clear.
        put("mon_fundsumbill", "id", 90, "billno", "S1", "billstatus", "C", "fundorg", 10, "upstatus", "waitup", "returndata", "old");
        assertTrue(run("mon_fundsumbill", "updata", new Object[]{90}).isSuccess());
        DynamicObject uploaded = load("mon_fundsumbill", 90);
        assertEquals("upsuccess", uploaded.getString("upstatus"));
        // User 1 from basics is recorded as the uploader.
        assertEquals(1L, uploaded.getLong("updatator"));
        assertEquals("", uploaded.getString("returndata"));
        assertNotNull(load("mon_reportfundorg", 10).getDate("sumlasteduptime"));
        assertEquals("upsuccess", load("mon_reportfundorg", 10).getString("sumlastedstatus"));

        // Cancel reverses the upload fields on the bill and on the report org.
        assertTrue(run("mon_fundsumbill", "unupdata", new Object[]{90}).isSuccess());
        assertEquals("waitup", load("mon_fundsumbill", 90).getString("upstatus"));
        assertNull(load("mon_fundsumbill", 90).getDate("updatatime"));
        assertNull(load("mon_reportfundorg", 10).getDate("sumlasteduptime"));
        assertEquals("", load("mon_reportfundorg", 10).getString("sumlastedstatus"));
    }

    @Test
    void uploadAndCancelValidatorRefusals() {
        put("mon_fundsumbill", "id", 91, "billno", "S1", "billstatus", "B", "fundorg", 10, "upstatus", "waitup");
        put("mon_fundsumbill", "id", 92, "billno", "S2", "billstatus", "C", "fundorg", 10, "upstatus", "upsuccess");
        put("mon_fundsumbill", "id", 93, "billno", "S3", "billstatus", "C", "fundorg", 10, "upstatus", "upfail");

        // Bill 91 is not audited and 92 is already up, so each gets one error in the form entity
        // id billno: message; 93, in upfail, still uploads although the whole result fails.
        OperationResult upload = run("mon_fundsumbill", "updata", new Object[]{91, 92, 93});
        assertFalse(upload.isSuccess());
        assertEquals(List.of("mon_fundsumbill 91 S1: 单据状态为已审核才能上报。", "mon_fundsumbill 92 S2: 上报状态为待上报或上报失败才能上报。"), upload.getErrors());
        assertEquals("upsuccess", load("mon_fundsumbill", 93).getString("upstatus"));
        OperationResult cancel = run("mon_fundsumbill", "unupdata", new Object[]{91});
        // Both checks run on every bill, so a bill failing both gets two messages.
        assertEquals(List.of("mon_fundsumbill 91 S1: 单据状态为已审核才能反上报。", "mon_fundsumbill 91 S1: 上报状态为上报成功才能反上报。"), cancel.getErrors());
    }
}
