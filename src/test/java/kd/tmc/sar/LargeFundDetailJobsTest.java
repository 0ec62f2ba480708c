/*
 * Checks detailquerydata, which turns the day's payments and receipts of the orgs that a report
 * org covers into audited large-fund detail bills, and checks the upload and cancel of those
 * bills. A source bill becomes a detail when its CNY amount reaches a threshold: the one for its
 * fund use, found by matching its description, or otherwise the general one. The optional param
 * set can merge small bills per group or leave out banks and listed units. Reruns replace saved
 * details and skip sources whose detail is already submitted. Tests add transfers, run generate
 * and read results through details.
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

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Large-fund details generated from the day's bills, uploaded and cancelled.
 */
class LargeFundDetailJobsTest {

    /**
     * Only report org 10 is run; it covers org 1 and collection org 2, so org 3 bills stay out.
     */
    private static final Object[] REPORT_ORG = {10L};

    @BeforeEach
    void setUp() {
        Fixture.basics();
        put("mon_funduse", "id", 20, "name", "Salary");
        // A general threshold of 100 and one of 10 for fund use 20; in amounts these act as
        // 1000000 and 100000, as thresholdamt shows below.
        put("mon_largethreshold", "id", 40, "enable", "1", "applyall", true, "currency", 1, "amount", 100,
                "byfunduse", true, "thresholdentity", rows(row("t_funduse", 20, "t_amount", 10)));
        // A bank transaction whose description is salary gets fund use 20, and with it the lower
        // threshold.
        put("mon_fundmatchrule", "id", 50, "billtype", "bei_transdetail", "enable", "1",
                "ruleentity", rows(row("r_field", "description", "r_value", "salary", "r_funduse", 20)));
        put("mon_reportfundorg", "id", 10, "number", "R1", "name", "Head report", "org", 1, "insystem", true, "enable", "1",
                "applyall", true, "reportcontent", "pay", "source", "online", "collect", true, "collectionorgentity", rows(row("c_org", 2)));
    }

    private static void paramSet(boolean merge, boolean offInternal) {
        // The id is always 9, so a test holds at most one param set; Sub Co is the listed unit
        // that offinternal leaves out.
        put("mon_largeparamset", "id", 9, "merge", merge, "offinternal", offInternal, "otherunitsetentity", rows(row("unittext", "Sub Co")));
    }

    private static void transfer(long id, long company, String number, Object amount, long currency, String oppUnit, String description) {
        // Every transfer is a debit on account 5 inside the trade day, so it comes out with
        // direction pay.
        put("bei_transdetail", "id", id, "company", company, "bizdate", "2026-12-10 10:00:00", "detailid", number, "accountbank", 5,
                "debitamount", amount, "currency", currency, "oppunit", oppUnit, "description", description);
    }

    private static OperationResult generate(String... variables) {
        // tradeDate goes first and the caller's pairs follow, keeping the name, value order run
        // expects.
        String[] all = new String[variables.length + 2];
        all[0] = "tradeDate";
        all[1] = "2026-12-10";
        System.arraycopy(variables, 0, all, 2, variables.length);
        return run("mon_reportfundorg", "detailquerydata", REPORT_ORG, all);
    }

    /** The details by their first source number. */
    private static Map<String, DynamicObject> details() {
        // Collectors.toMap throws on a repeated key, so a second detail for one source fails the
        // test instead of passing unnoticed.
        return all("mon_largefunddetail").stream().collect(Collectors.toMap(
                d -> d.getDynamicObjectCollection("entryentity").get(0).getString("e_scrbillno"), d -> d));
    }

    @Test
    void generateCreatesAuditedDetailsForBillsOverTheirThreshold() {
        transfer(101, 1, "TD001", 2000000, 1, "Supplier A", "goods");
        transfer(102, 1, "TD002", 500000, 1, "Client B", "goods");
        transfer(103, 2, "TD003", 200000, 2, "Supplier C", "goods");
        transfer(104, 1, "TD004", 150000, 1, "Staff", "salary");
        transfer(105, 3, "TD005", 9000000, 1, "Supplier D", "goods");
        put("bei_transdetail", "id", 106, "company", 1, "bizdate", "2026-12-09", "detailid", "TD006", "debitamount", 9000000, "currency", 1);

        OperationResult result = generate();
        assertTrue(result.isSuccess(), result.toString());
        // TD001 (2000000) and TD004 (salary 150000 against 100000) pass, and TD003 passes as
        // 1420000 CNY from org 2; TD002's 500000 is under 1000000, TD005 is org 3 and TD006 is an
        // earlier day.
        assertEquals("3", result.getMessage());
        Map<String, DynamicObject> details = details();
        assertEquals(Set.of("TD001", "TD003", "TD004"), details.keySet());

        DynamicObject converted = details.get("TD003");
        assertEquals("C", converted.getString("billstatus"));
        assertEquals("pay", converted.getString("direction"));
        // 200000 × 7.1 = 1420000, and the rate stays on the entry.
        assertAmount("1420000", converted.getBigDecimal("convertamt"));
        assertAmount("7.1", converted.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("e_rate"));
        assertEquals(2L, converted.getDynamicObjectCollection("entryentity").get(0).getLong("e_org"));

        DynamicObject salary = details.get("TD004");
        // The description match set fund use 20, whose threshold of 10 reads 100000.
        assertEquals(20L, salary.getLong("funuse"));
        assertAmount("100000", salary.getBigDecimal("thresholdamt"));
    }

    @Test
    void billWithoutFundUseMatchGetsTheDefaultThreshold() {
        // TD001 matches salary and passes 100000; TD003 has no match, so funuse stays 0 and the
        // general 1000000 applies; TD002's 500000 stays under it.
        transfer(101, 1, "TD001", 150000, 1, "Staff", "salary");
        transfer(102, 1, "TD002", 500000, 1, "Client B", "goods");
        transfer(103, 1, "TD003", 2000000, 1, "Supplier A", "goods");

        generate();
        Map<String, DynamicObject> details = details();
        assertEquals(Set.of("TD001", "TD003"), details.keySet());
        assertEquals(0L, details.get("TD003").getLong("funuse"));
        assertAmount("1000000", details.get("TD003").getBigDecimal("thresholdamt"));
    }

    @Test
    void mergeCountsGroupsOfSmallBillsThatReachTheThreshold() {
        paramSet(true, false);
        // Two 600000 payments to Supplier A sum to 1200000 and reach the threshold as one group of
        // two entries; Client B's 300000 alone does not.
        transfer(101, 1, "TD001", 600000, 1, "Supplier A", "goods");
        transfer(102, 1, "TD002", 600000, 1, "Supplier A", "goods");
        transfer(103, 1, "TD003", 300000, 1, "Client B", "goods");

        assertEquals("1", generate().getMessage());
        DynamicObject group = all("mon_largefunddetail").get(0);
        assertTrue(group.getBoolean("combinegen"));
        assertEquals(2, group.getDynamicObjectCollection("entryentity").size());
        assertAmount("1200000", group.getBigDecimal("convertamt"));
    }

    @Test
    void mergeReplacesOnlySavedDetailsOfTheSameGroup() {
        paramSet(true, false);
        transfer(101, 1, "TD001", 2000000, 1, "Supplier A", "goods");
        transfer(102, 1, "TD002", 150000, 1, "Staff", "salary");
        // This saved detail matches on direction, counterparty and fund use but belongs to report
        // org 11, so it must survive; TD001 and TD002 differ in counterparty and fund use and
        // become separate details, giving 2.
        put("mon_largefunddetail", "id", 90, "billno", "OTHER", "billstatus", "A", "fundorg", 11, "bizdate", "2026-12-10", "direction", "pay",
                "oppunittext", "Supplier A", "funuse", 20, "entryentity", rows(row("e_org", 1, "e_scrbillno", "BJ900")));

        assertEquals("2", generate().getMessage());
        assertEquals("OTHER", load("mon_largefunddetail", 90).getString("billno"));
    }

    @Test
    void offInternalLeavesOutBanksAndListedUnits() {
        paramSet(false, true);
        // Bank of China matches the bank stored by basics and Sub Co the listed unit, so with
        // offinternal only Supplier A's transfer stays.
        transfer(101, 1, "TD001", 2000000, 1, "Bank of China", "goods");
        transfer(102, 1, "TD002", 2000000, 1, "Sub Co", "goods");
        transfer(103, 1, "TD003", 2000000, 1, "Supplier A", "goods");

        generate();
        assertEquals(Set.of("TD003"), details().keySet());
    }

    @Test
    void rerunReplacesSavedDetailsAndSkipsSubmittedSources() {
        transfer(101, 1, "TD001", 2000000, 1, "Supplier A", "goods");
        transfer(102, 1, "TD002", 3000000, 1, "Supplier B", "goods");
        // A submitted (status B) detail already covers TD001, so that source is skipped and OLD is
        // kept.
        put("mon_largefunddetail", "id", 90, "billno", "OLD", "billstatus", "B", "fundorg", 10, "bizdate", "2026-12-10",
                "entryentity", rows(row("e_scrbillno", "TD001")));

        // billstatus_param A leaves new details saved; the second run replaces the saved TD002
        // detail, so the message stays 1 and details finds no duplicate.
        assertEquals("1", generate("billstatus_param", "A").getMessage());
        assertEquals("1", generate("billstatus_param", "A").getMessage());
        Map<String, DynamicObject> details = details();
        assertEquals(Set.of("TD001", "TD002"), details.keySet());
        assertEquals("OLD", details.get("TD001").getString("billno"));
        assertEquals("A", details.get("TD002").getString("billstatus"));
    }

    @Test
    void accountRowsChooseTheirSourceAndOnlyPaidBillsCount() {
        // Report org 10 is put again with one account row whose source is rpbill, so payment and
        // receipt bills on account 5 are read.
        put("mon_reportfundorg", "id", 10, "number", "R1", "name", "Head report", "org", 1, "insystem", true, "enable", "1",
                "applyall", false, "reportcontent", "all", "accountentity", rows(row("a_account", 5, "a_source", "rpbill")));
        put("cas_paybill", "id", 101, "billno", "PAY001", "billstatus", "D", "org", 1, "paydate", "2026-12-10", "payeracctbank", 5,
                "actpayamt", 2000000, "payeename", "Supplier A", "currency", 1);
        // Only PAY001, in status D, counts; PAY002 has the same data in status C and is left out.
        put("cas_paybill", "id", 102, "billno", "PAY002", "billstatus", "C", "org", 1, "paydate", "2026-12-10", "payeracctbank", 5,
                "actpayamt", 2000000, "payeename", "Supplier A", "currency", 1);
        put("cas_recbill", "id", 103, "billno", "REC001", "billstatus", "D", "org", 1, "bizdate", "2026-12-10", "accountbank", 5,
                "actrecamt", 1500000, "payername", "Client B", "currency", 1);

        generate();
        Map<String, DynamicObject> details = details();
        assertEquals(Set.of("PAY001", "REC001"), details.keySet());
        // Payment bills give direction pay and receipt bills give rec.
        assertEquals("pay", details.get("PAY001").getString("direction"));
        assertEquals("rec", details.get("REC001").getString("direction"));
    }

    @Test
    void uploadThenCancel() {
        transfer(101, 1, "TD001", 2000000, 1, "Supplier A", "goods");
        generate();
        // The generated detail's id is only known after generation, so it is read back here.
        Object[] ids = {all("mon_largefunddetail").get(0).getPkValue()};

        assertTrue(run("mon_largefunddetail", "updata", ids).isSuccess());
        DynamicObject uploaded = load("mon_largefunddetail", (Long) ids[0]);
        assertEquals("upsuccess", uploaded.getString("upstatus"));
        assertEquals(1L, uploaded.getLong("updatator"));
        // Upload also stamps lasteduptime on report org 10, and cancel clears it again.
        assertNotNull(load("mon_reportfundorg", 10).getDate("lasteduptime"));

        assertTrue(run("mon_largefunddetail", "unupdata", ids).isSuccess());
        DynamicObject cancelled = load("mon_largefunddetail", (Long) ids[0]);
        assertEquals("waitup", cancelled.getString("upstatus"));
        assertNull(cancelled.getDate("updatatime"));
        assertNull(load("mon_reportfundorg", 10).getDate("lasteduptime"));
    }

    @Test
    void uploadAndCancelValidatorRefusals() {
        put("mon_largefunddetail", "id", 91, "billno", "D1", "billstatus", "B", "fundorg", 10, "upstatus", "waitup");
        put("mon_largefunddetail", "id", 92, "billno", "D2", "billstatus", "C", "fundorg", 10, "upstatus", "upsuccess");
        put("mon_largefunddetail", "id", 93, "billno", "D3", "billstatus", "C", "fundorg", 10, "upstatus", "waitup");

        // 91 is not audited and 92 is already uploaded; each error ends with the bill number and
        // the reason.
        OperationResult upload = run("mon_largefunddetail", "updata", new Object[]{91, 92});
        assertFalse(upload.isSuccess());
        assertEquals(2, upload.getErrors().size());
        assertTrue(upload.getErrors().get(0).endsWith("单据：D1,状态为已审核才能上报。"));
        assertTrue(upload.getErrors().get(1).endsWith("单据：D2,上报状态为待上报或上报失败才能上报。"));
        OperationResult cancel = run("mon_largefunddetail", "unupdata", new Object[]{93});
        // Cancel refuses a bill that was never uploaded and leaves its state unchanged.
        assertTrue(cancel.getErrors().get(0).endsWith("单据：D3,上报状态上报成功才能反上报。"));
        assertEquals("waitup", load("mon_largefunddetail", 93).getString("upstatus"));
    }
}
