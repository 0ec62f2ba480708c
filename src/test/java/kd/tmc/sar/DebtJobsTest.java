/*
 * End-to-end tests of debt-detail generation, reporting and cancelling, and the selection and
 * form-fill commands, against the DataStore seeded in setUp and in each test. setUp provides one
 * enabled apply-all threshold with default 100 and debt-type row 30 at 1000, a loan rule mapping
 * creditor ICBC to type 30, and report org 10 collecting org 2 over all four bill types. The
 * expected bill sets follow from comparing each converted amount with those thresholds in
 * ten-thousands. generate runs debtquerydata for org 10 on 2026-12-10, and launch runs the
 * command-line entry over a snapshot of the store.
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

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

/**
 * Debt details generated from loans, bonds, payable drafts and letters of credit; reported,
 * cancelled; and the selection list and form fill of each bill type.
 */
class DebtJobsTest {

    @TempDir
    Path dir;

    @BeforeEach
    void setUp() {
        Fixture.basics();
        put("sar_debttype", "id", 30, "name", "Bank loan");
        // Thresholds are in ten-thousands: unmatched bills need more than 1,000,000, bills matched
        // to debt type 30 more than 10,000,000.
        put("mon_largethreshold", "id", 40, "enable", "1", "applyall", true, "currency", 1, "amount", 100,
                "bydebttype", true, "debttypeentity", rows(row("d_debttype", 30, "d_amount", 1000)));
        // Only loans get a match rule here, so bonds, drafts and letters of credit stay unmatched
        // unless a test adds a rule.
        put("mon_fundmatchrule", "id", 50, "billtype", "cfm_loanbill", "enable", "1",
                "ruleentity", rows(row("r_field", "textcreditor", "r_value", "ICBC", "r_debttype", 30)));
        // collectionorgentity brings org 2 under report org 10, which is why bills booked to org 2
        // are still picked up.
        put("mon_reportfundorg", "id", 10, "number", "R1", "name", "Head report", "org", 1, "insystem", true, "enable", "1",
                "applyall", true, "collect", true, "collectionorgentity", rows(row("c_org", 2)),
                "debtreportcontent", "cfm_loanbill,cfm_loanbill_bond,cdm_payablebill,lc_lettercredit");
        put("mon_largeparamset", "id", 9, "debtperiod", "month");
        put("cdm_draftbilltype", "id", 60, "settlementtype", "5");
    }

    /**
     * Creates an audited loan, or a bond when type is "bond", in currency 1 with fixed dates; the
     * extra key/value pairs in more are then merged over the stored row, for example to add entry
     * rows.
     */
    private static void loan(long id, String number, long org, String type, Object amount, String creditor, Object... more) {
        put("cfm_loanbill", "id", id, "billno", number, "billstatus", "C", "org", org, "loantype", type, "bizdate", "2026-06-01",
                "currency", 1, "drawamount", amount, "textcreditor", creditor, "expiredate", "2027-06-01");
        DataStore.get().table("cfm_loanbill").get(id).putAll(row(more));
    }

    private static void draft(long id, String number, Object amount) {
        put("cdm_payablebill", "id", id, "billno", number, "billstatus", "C", "draftbilltype", 60, "company", 1, "drawercompany", 1,
                "drawerorg", 1, "currency", 1, "amount", amount, "receivername", "Supplier A", "issuedate", "2026-10-01",
                "draftbillexpiredate", "2026-12-25");
    }

    /**
     * Letters of credit use currency 2 and amount 500000, so they are measured after conversion;
     * the asserted 3550000 is 500000 × 7.1.
     */
    private static void letterOfCredit(long id, String number, String status, Object expiry) {
        put("lc_lettercredit", "id", id, "billno", number, "billstatus", "C", "org", 1, "creditstatus", status, "modifytime", "2026-10-01",
                "benefiterother", "Overseas Seller", "bizdate", "2026-09-01", "expiredate", expiry, "currency", 2, "amount", 500000);
    }

    /**
     * tradeDate 2026-12-10 puts every run in the December 2026 report period under the monthly
     * setting.
     */
    private static OperationResult generate() {
        return run("mon_reportfundorg", "debtquerydata", new Object[]{10}, "tradeDate", "2026-12-10");
    }

    /**
     * Keyed by debt bill number; toMap throws on a duplicate key, so this also checks that no bill
     * is detailed twice.
     */
    private static Map<String, DynamicObject> details() {
        return all("sar_debtdetail").stream().collect(Collectors.toMap(d -> d.getString("debtbillno"), d -> d));
    }

    @Test
    void generateDebtDetailsFromTheFourBillTypes() {
        loan(201, "LOAN1", 1, "loan", 20000000, "ICBC");
        loan(202, "BOND1", 2, "bond", 50000000, "Underwriter");
        draft(301, "DRAFT1", 2000000);
        letterOfCredit(401, "LC1", "registered", "2026-12-28");

        OperationResult result = generate();
        assertTrue(result.isSuccess(), result.toString());
        // The operation message carries the number of details created.
        assertEquals("4", result.getMessage());
        Map<String, DynamicObject> details = details();
        assertEquals(Set.of("LOAN1", "BOND1", "DRAFT1", "LC1"), details.keySet());
        DynamicObject loan = details.get("LOAN1");
        assertEquals("C", loan.getString("billstatus"));
        assertEquals("cfm_loanbill", loan.getString("billtype"));
        assertEquals(30L, loan.getLong("debttype"));
        // Month period for 2026-12-10: first to last day of December.
        assertEquals(DataStore.formatDate(loan.getDate("reportperiod_startdate")), "2026-12-01");
        assertEquals(DataStore.formatDate(loan.getDate("reportperiod_enddate")), "2026-12-31");
        assertEquals("LOAN1", loan.getDynamicObjectCollection("src_entryentity").get(0).getString("src_billno"));
        assertEquals("cfm_loanbill_bond", details.get("BOND1").getString("billtype"));
        // setUp has no draft rule, so the unmatched draft records debt type 0.
        assertEquals(0L, details.get("DRAFT1").getLong("debttype"));
        assertAmount("3550000", details.get("LC1").getBigDecimal("debtcapitalamt"));

        // A second run over the same data creates nothing: the message is null and the count stays
        // at 4.
        assertNull(generate().getMessage());
        assertEquals(4, all("sar_debtdetail").size());
    }

    @Test
    void unmatchedBillIsMeasuredAgainstTheDefaultThreshold() {
        // LOAN1 (ICBC, type 30) has 20,000,000 above 10,000,000 and is kept, LOAN4 (ICBC) has
        // 9,000,000 and is dropped; the unmatched CCB loans use the 1,000,000 default, so LOAN2
        // (5,000,000) is kept and LOAN3 (900,000) dropped.
        loan(201, "LOAN1", 1, "loan", 20000000, "ICBC");
        loan(202, "LOAN2", 1, "loan", 5000000, "CCB");
        loan(203, "LOAN3", 1, "loan", 900000, "CCB");
        loan(204, "LOAN4", 1, "loan", 9000000, "ICBC");

        generate();
        assertEquals(Set.of("LOAN1", "LOAN2"), details().keySet());
    }

    @Test
    void unmatchedBondDraftAndLetterOfCreditAfterMatchedOnesUseTheDefaultThreshold() throws IOException {
        put("mon_fundmatchrule", "id", 51, "billtype", "cfm_loanbill_bond", "enable", "1",
                "ruleentity", rows(row("r_field", "textcreditor", "r_value", "ICBC", "r_debttype", 30)));
        put("mon_fundmatchrule", "id", 52, "billtype", "cdm_payablebill", "enable", "1",
                "ruleentity", rows(row("r_field", "receivername", "r_value", "ICBC", "r_debttype", 30)));
        put("mon_fundmatchrule", "id", 53, "billtype", "lc_lettercredit", "enable", "1",
                "ruleentity", rows(row("r_field", "benefiterother", "r_value", "ICBC", "r_debttype", 30)));
        loan(202, "BOND1", 1, "bond", 20000000, "ICBC");
        loan(203, "BOND2", 1, "bond", 5000000, "CCB");
        draft(301, "DRAFT1", 20000000);
        DataStore.get().table("cdm_payablebill").get(301L).put("receivername", "ICBC");
        draft(302, "DRAFT2", 2000000);
        letterOfCredit(401, "LC1", "registered", "2026-12-28");
        DataStore.get().table("lc_lettercredit").get(401L).put("benefiterother", "ICBC");
        letterOfCredit(402, "LC2", "registered", "2026-12-28");

        // The selection lists show unmatched bills still offered after matched ones of the same
        // type; LC1 is matched but its 3,550,000 falls below 10,000,000, so only LC2 is listed.
        assertTrue(launch("f7", "cfm_loanbill_bond", "10", "2026-12-31").contains("203 BOND2"));
        assertTrue(launch("f7", "cdm_payablebill", "10", "2026-12-31").contains("302 DRAFT2"));
        assertEquals("402 LC2", launch("f7", "lc_lettercredit", "10", "2026-12-31").trim());
        generate();
        // BOND1 and DRAFT1 are matched and exceed 10,000,000; BOND2, DRAFT2 and LC2 are unmatched
        // and exceed the 1,000,000 default.
        assertEquals(Set.of("BOND1", "BOND2", "DRAFT1", "DRAFT2", "LC2"), details().keySet());
    }

    @Test
    void unmatchedDraftAndLetterOfCreditRecordDebtTypeZero() {
        // The draft rule's value Nobody matches no bill, so the draft still falls back to debt
        // type 0.
        put("mon_fundmatchrule", "id", 51, "billtype", "cdm_payablebill", "enable", "1",
                "ruleentity", rows(row("r_field", "receivername", "r_value", "Nobody", "r_debttype", 30)));
        draft(301, "DRAFT1", 2000000);
        letterOfCredit(401, "LC1", "registered", "2026-12-28");

        OperationResult result = generate();
        assertTrue(result.isSuccess(), result.toString());
        assertEquals(0L, details().get("DRAFT1").getLong("debttype"));
        assertEquals(0L, details().get("LC1").getLong("debttype"));
    }

    @Test
    void loansExcludeTheBankRollWithoutPassingItOnToDrafts() {
        put("mon_largeparamset", "id", 9, "debtperiod", "month", "offinternalloan", true);
        DataStore.get().table("mon_reportfundorg").get(10L).put("debtreportcontent", "cfm_loanbill,cdm_payablebill");
        loan(201, "BANKLOAN", 1, "loan", 20000000, "Bank of China");
        draft(301, "BANKDRAFT", 2000000);
        DataStore.get().table("cdm_payablebill").get(301L).put("receivername", "Bank of China");

        generate();
        // With offinternalloan set the loan to Bank of China is dropped, yet the draft with the
        // same receiver stays, so the exclusion applies only to loans.
        assertEquals(Set.of("BANKDRAFT"), details().keySet());
    }

    @Test
    void repaidLoansAndPaidOffDraftsAreNoLongerOwed() {
        loan(201, "REPAID", 1, "loan", 3000000, "ABC");
        loan(202, "PART", 1, "loan", 3000000, "ABC");
        loan(203, "LATER", 1, "loan", 3000000, "ABC");
        loan(204, "UNAUDITEDREPAY", 1, "loan", 3000000, "ABC");
        loan(205, "UNAUDITEDBOND", 1, "bond", 3000000, "ABC");
        // Repayment 211 is audited and dated before the trade date: it clears REPAID in full and
        // leaves 2,000,000 of PART outstanding.
        put("cfm_repaymentbill", "id", 211, "billstatus", "C", "bizdate", "2026-11-01", "loans", rows(row("e_loanbill", 201, "e_repayamount", 3000000),
                row("e_loanbill", 202, "e_repayamount", 1000000)));
        // Dated after the 2026-12-10 trade date, so LATER still counts as owed.
        put("cfm_repaymentbill", "id", 212, "billstatus", "C", "bizdate", "2027-01-05", "loans", rows(row("e_loanbill", 203, "e_repayamount", 3000000)));
        // Status B is not audited, so neither repayment on this bill counts.
        put("cfm_repaymentbill", "id", 213, "billstatus", "B", "bizdate", "2026-11-01", "loans", rows(row("e_loanbill", 204, "e_repayamount", 3000000),
                row("e_loanbill", 205, "e_repayamount", 3000000)));
        draft(301, "PAIDOFF", 2000000);
        draft(302, "UNAUDITED", 2000000);
        // An audited payoff trade before the trade date ends PAIDOFF; the status A trade below
        // leaves UNAUDITED owed.
        put("cdm_drafttradebill", "id", 311, "billstatus", "C", "tradetype", "payoff", "bizdate", "2026-11-25", "entrys", rows(row("draftbill", 301)));
        put("cdm_drafttradebill", "id", 312, "billstatus", "A", "tradetype", "payoff", "bizdate", "2026-11-25", "entrys", rows(row("draftbill", 302)));
        // A repealed letter of credit is no longer counted as debt.
        letterOfCredit(401, "REPEALED", "done_repeal", "2026-12-28");

        generate();
        assertEquals(Set.of("PART", "LATER", "UNAUDITEDREPAY", "UNAUDITEDBOND", "UNAUDITED"), details().keySet());
    }

    @Test
    void detailsCarryRatePlansInvestorsAndArrivals() {
        loan(201, "LOAN1", 1, "loan", 20000000, "ICBC",
                "repayplan_entry", rows(row("exrepaymentdate", "2026-12-20", "enotrepayamount", 5000000),
                        row("exrepaymentdate", "2027-03-20", "enotrepayamount", 5000000)),
                "rateadjust_entry", rows(row("ra_effectdate", "2026-06-01", "ra_yearrate", "3.5"),
                        row("ra_effectdate", "2026-09-01", "ra_yearrate", "3.2"), row("ra_effectdate", "2099-01-01", "ra_yearrate", "9")));
        loan(202, "BOND1", 1, "bond", 50000000, "Underwriter", "investor_entry", rows(row("e_investorname", "Fund A", "e_investamount", 10000000),
                row("e_investorname", "Fund B", "e_investamount", 30000000), row("e_investorname", "Fund C", "e_investamount", 30000000)),
                "repayplan_entry", rows(row("exrepaymentdate", "2026-12-01", "enotrepayamount", 2000000)));
        loan(203, "LOAN2", 1, "loan", 20000000, "ICBC", "repayplan_entry", rows(row("exrepaymentdate", "2026-12-01", "enotrepayamount", 1000000)));
        draft(301, "DRAFT1", 2000000);
        DataStore.get().table("cdm_payablebill").get(301L).put("draftbillexpiredate", "2026-12-01");
        // LC1 has no expiry date of its own; the asserted 2026-12-28 is the end pay date of its
        // confirmed arrival.
        letterOfCredit(401, "LC1", "registered", null);
        put("lc_arrival", "id", 411, "lettercredit", 401, "arrivalstatus", "arrival_confirm", "arrivalamount", 200000, "endpaydate", "2026-12-28");
        put("lc_arrival", "id", 412, "lettercredit", 401, "arrivalstatus", "arrival_register", "arrivalamount", 300000, "endpaydate", "2026-12-29");
        letterOfCredit(402, "LC2", "registered", null);
        put("lc_arrival", "id", 413, "lettercredit", 402, "arrivalstatus", "arrival_confirm", "arrivalamount", 100000, "endpaydate", "2026-12-01");
        put("lc_arrival", "id", 414, "lettercredit", 402, "arrivalstatus", "arrival_confirm", "arrivalamount", 200000, "endpaydate", "2026-12-15");

        generate();
        Map<String, DynamicObject> details = details();
        DynamicObject loan = details.get("LOAN1");
        // The latest rate effective by the trade date is 3.2; the 2099 adjustment is ignored.
        assertAmount("3.2", loan.getBigDecimal("debtinterestrate"));
        // Only the plan due 2026-12-20 falls inside December, so 5,000,000 is due this period.
        assertAmount("5000000", loan.getBigDecimal("currentexpireamt"));
        assertEquals("2026-12-20", DataStore.formatDate(loan.getDate("currentexpiredate")));
        // Fund B and Fund C tie at 30,000,000 and the earlier row, Fund B, is expected as
        // creditor.
        assertEquals("Fund B", details.get("BOND1").getString("creditortext"));
        assertAmount("2000000", details.get("BOND1").getBigDecimal("currentexpireamt"));
        assertAmount("1000000", details.get("LOAN2").getBigDecimal("currentexpireamt"));
        assertEquals("2026-12-01", DataStore.formatDate(details.get("LOAN2").getDate("currentexpiredate")));
        assertAmount("2000000", details.get("DRAFT1").getBigDecimal("currentexpireamt"));
        DynamicObject credit = details.get("LC1");
        assertEquals("Overseas Seller", credit.getString("creditortext"));
        assertEquals("2026-12-28", DataStore.formatDate(credit.getDate("expiredate")));
        // Only LC1's confirmed arrival counts: 200000 × 7.1 = 1420000; the registered 300000 is
        // left out.
        assertAmount("1420000", credit.getBigDecimal("currentexpireamt"));
        // Both LC2 arrivals are confirmed: (100000 + 200000) × 7.1 = 2130000, dated at the earlier
        // end pay date.
        assertAmount("2130000", details.get("LC2").getBigDecimal("currentexpireamt"));
        assertEquals("2026-12-01", DataStore.formatDate(details.get("LC2").getDate("currentexpiredate")));
    }

    @Test
    void reportThenCancel() {
        put("sar_debtdetail", "id", 90, "billno", "D1", "billstatus", "C", "fundorg", 10, "upstatus", "waitup");
        put("sar_debtdetail", "id", 91, "billno", "D2", "billstatus", "B", "fundorg", 10, "upstatus", "waitup");
        OperationResult report = run("sar_debtdetail", "updata", new Object[]{90, 91});
        // Only audited (C) details can be reported; D2 in status B is rejected with this message
        // while D1 goes through.
        assertEquals(List.of("sar_debtdetail 91 D2: 单据状态为已审核才能上报。"), report.getErrors());
        assertEquals("upsuccess", load("sar_debtdetail", 90).getString("upstatus"));
        // The reporting operator's id is stored on the detail.
        assertEquals(1L, load("sar_debtdetail", 90).getLong("updatator"));
        // The report org keeps the time and status of its last report.
        assertNotNull(load("mon_reportfundorg", 10).getDate("debtlasteduptime"));
        assertEquals("upsuccess", load("mon_reportfundorg", 10).getString("debtlastedstatus"));
        // Reporting an already reported detail fails.
        assertFalse(run("sar_debtdetail", "updata", new Object[]{90}).isSuccess());

        assertTrue(run("sar_debtdetail", "unupdata", new Object[]{90}).isSuccess());
        assertEquals("waitup", load("sar_debtdetail", 90).getString("upstatus"));
        // Cancelling resets the detail to waitup and clears the org's last report time.
        assertNull(load("mon_reportfundorg", 10).getDate("debtlasteduptime"));
        // A second cancel is refused because the status is no longer upsuccess.
        assertEquals(List.of("sar_debtdetail 90 D1: 上报状态为上报成功才能反上报。"), run("sar_debtdetail", "unupdata", new Object[]{90}).getErrors());
    }

    private String launch(String... args) throws IOException {
        // Writes the current store to a JSON file in the temp directory and passes its path as the
        // first argument ahead of the caller's arguments.
        Path store = dir.resolve("store.json");
        DataStore.get().write(store);
        String[] all = new String[args.length + 1];
        all[0] = store.toString();
        System.arraycopy(args, 0, all, 1, args.length);
        return Fixture.launch(0, all);
    }

    @Test
    void selectionListsEachBillTypesOutstandingBills() throws IOException {
        loan(201, "LOAN1", 1, "loan", 20000000, "ICBC");
        loan(202, "SMALL", 1, "loan", 200000, "CCB");
        loan(203, "BOND1", 2, "bond", 50000000, "Underwriter");
        draft(301, "DRAFT1", 2000000);
        letterOfCredit(401, "LC1", "registered", "2026-12-28");
        letterOfCredit(402, "LC2", "done_close", "2026-12-28");

        // SMALL (200,000, below the 1,000,000 default) and LC2 (done_close) are not listed; BOND1
        // lists under bonds although it is booked to org 2.
        assertEquals("201 LOAN1", launch("f7", "cfm_loanbill", "10", "2026-12-31").trim());
        assertEquals("203 BOND1", launch("f7", "cfm_loanbill_bond", "10", "2026-12-31").trim());
        assertEquals("301 DRAFT1", launch("f7", "cdm_payablebill", "10", "2026-12-31").trim());
        assertEquals("401 LC1", launch("f7", "lc_lettercredit", "10", "2026-12-31").trim());
    }

    @Test
    void formFillFromEachBillType() throws IOException {
        loan(201, "LOAN1", 1, "loan", 20000000, "ICBC", "rateadjust_entry", rows(row("ra_effectdate", "2026-06-01", "ra_yearrate", "3.5")),
                "repayplan_entry", rows(row("exrepaymentdate", "2026-12-01", "enotrepayamount", 1)));
        loan(202, "BOND1", 1, "bond", 50000000, "Underwriter", "investor_entry", rows(row("e_investorname", "Fund B", "e_investamount", 1)),
                "repayplan_entry", rows(row("exrepaymentdate", "2026-12-01", "enotrepayamount", 1)));
        draft(301, "DRAFT1", 2000000);
        letterOfCredit(401, "LC1", "registered", "2026-12-28");
        letterOfCredit(402, "LC2", "registered", null);
        put("lc_arrival", "id", 413, "lettercredit", 402, "arrivalstatus", "arrival_confirm", "arrivalamount", 100000, "endpaydate", "2026-12-01");
        put("lc_arrival", "id", 414, "lettercredit", 402, "arrivalstatus", "arrival_confirm", "arrivalamount", 200000, "endpaydate", "2026-12-15");

        // pick takes the bill type, bill id, report org and period start and end, and prints
        // key=value lines.
        String loan = launch("pick", "cfm_loanbill", "201", "10", "2026-12-01", "2026-12-31");
        assertTrue(loan.contains("debttype=30\n") && loan.contains("debtinterestrate=3.5\n") && loan.contains("src_entryentity[0].src_billno=LOAN1\n")
                && loan.contains("currentexpiredate=2026-12-01\n"), loan);
        String bond = launch("pick", "cfm_loanbill_bond", "202", "10", "2026-12-01", "2026-12-31");
        assertTrue(bond.contains("creditortext=Fund B\n") && bond.contains("src_entryentity[0].src_creditor=Fund B\n")
                && bond.contains("currentexpiredate=2026-12-01\n"), bond);
        String draft = launch("pick", "cdm_payablebill", "301", "10", "2026-12-01", "2026-12-31");
        // DRAFT1 expires 2026-12-25, inside the period, so its whole amount is due this period.
        assertTrue(draft.contains("currentexpireamt=2000000\n") && draft.contains("currentexpiredate=2026-12-25\n"), draft);
        // A period that starts on the expiry date itself still counts the draft as due.
        assertTrue(launch("pick", "cdm_payablebill", "301", "10", "2026-12-25", "2026-12-31").contains("currentexpireamt=2000000\n"));
        String credit = launch("pick", "lc_lettercredit", "401", "10", "2026-12-01", "2026-12-31");
        // The capital is converted to 3550000 while the source entry keeps the original currency
        // 2.
        assertTrue(credit.contains("debtcapitalamt=3550000\n") && credit.contains("creditortext=Overseas Seller\n")
                && credit.contains("src_entryentity[0].src_currency=2\n"), credit);
        // Without its own expiry date, LC2 takes 2026-12-01, the earlier of its confirmed
        // arrivals' end pay dates.
        assertTrue(launch("pick", "lc_lettercredit", "402", "10", "2026-12-01", "2026-12-31").contains("currentexpiredate=2026-12-01\n"));
    }
}
