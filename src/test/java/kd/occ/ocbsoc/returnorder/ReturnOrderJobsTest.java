/*
 * Tests the return-order submit, audit, unaudit and unsubmit operations. BASE holds three
 * channel-11 accounts, a unit conversion and a money rule for org 32. The string builders compose
 * return-order JSON (item rows, serial rows, usage rows and whole bills), and load appends it
 * after BASE. run sends ids or unsaved bills to the operation engine, and the readers format
 * stored rows and accounts as short strings for comparison. Each test starts from DataStore.reset,
 * and the rebate setting ocbsoc.userebateamount is set per test and cleared after each one.
 */
package kd.occ.ocbsoc.returnorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbsoc.runner.OperationRunner;

/** The return-order jobs, run through the operation engine as the runner runs them. */
class ReturnOrderJobsTest {

    /**
     * BASE ends in a comma so load can append the return-order array directly. The accounts are
     * types 21, 22 and 23 with balance/used of 1000/300, 500/100 and 0/50. The conversion turns
     * one unit 41 into 12 of unit 42, and the money rule covers org 32 alone.
     */
    private static final String BASE = """
        "ocdbd_account": [
         {"id": 901, "channel": {"id": 11}, "accounttype": {"id": 21}, "currency": {"id": 1}, "balance": 1000, "usedamount": 300},
         {"id": 902, "channel": {"id": 11}, "accounttype": {"id": 22}, "currency": {"id": 1}, "balance": 500, "usedamount": 100},
         {"id": 903, "channel": {"id": 11}, "accounttype": {"id": 23}, "currency": {"id": 1}, "balance": 0, "usedamount": 50}],
        "bd_unitconvert": [{"id": 801, "srcunit": {"id": 41}, "destunit": {"id": 42}, "rate": 12}],
        "ocdbd_moneyrule": [{"id": 701, "org": {"id": 32}, "enable": "1", "amount": 0, "amountrate": 200}],
        """;

    /** Two rows worth 600 and 400 at rebate rate {@code rate}. */
    private static String items(int rate) {
        // Both placeholders take the same rate; the tax amounts 600 and 400 add up to the bill's
        // sumtaxamount of 1000.
        return """
            {"seq": 1, "stockorgid": {"id": 31}, "qty": 2, "taxprice": 300, "taxrate": 13, "taxamount": 600, "recdiscount": %d},
            {"seq": 2, "stockorgid": {"id": 31}, "qty": 4, "taxprice": 100, "taxrate": 13, "taxamount": 400, "recdiscount": %d}
            """.formatted(rate, rate);
    }

    private static String serialRow(int serialQty) {
        // Quantity 4 in unit 41 converts at 12 to 48 in serial unit 42, so only serialQty 48
        // agrees with the conversion.
        return """
            {"seq": 1, "stockorgid": {"id": 31}, "srcbillentity": "ocbsoc_saleorder", "unit": {"id": 41},
             "serialunit": {"id": 42}, "qty": 4, "serialqty": %d, "taxamount": 1000}""".formatted(serialQty);
    }

    /** A usage row of receipt-offset type {@code type} on account type {@code account}. */
    private static String rec(int type, int account, String used, boolean returned) {
        // The type is written both as the offset id and as its type string, so rows of one type
        // share an offset.
        return """
            {"receiptoffsetid": {"id": %d, "type": "%d"}, "accounttypeid": {"id": %d}, "usedamount": %s, "isreturn": %b}
            """.formatted(type, type, account, used, returned);
    }

    private static String bill(long id, int org, int channel, String items, String... recs) {
        // The org fills settleorgid, and the channel fills both the return and the balance
        // channel. billno is RO- followed by the id. Every bill starts at status B with
        // sumtaxamount 1000, whatever its rows add up to.
        return """
            {"id": %d, "billno": "RO-%d", "billstatus": "B", "billdate": "2024-05-10", "supplyrelation": "A",
             "returnchannel": {"id": %d}, "balancechannelid": {"id": %d}, "settlecurrencyid": {"id": 1},
             "settleorgid": {"id": %d}, "istax": true, "sumtaxamount": 1000, "itementry": [%s], "recentryentity": [%s]}
            """.formatted(id, id, channel, channel, org, items, String.join(",", recs));
    }

    private static void load(String... bills) {
        // With no bills the return-order array is empty, leaving only BASE's data.
        OperationRunner.load("{" + BASE + "\"ocbsoc_returnorder\": [" + String.join(",", bills) + "]}");
    }

    /**
     * A DynamicObject[] passed here becomes the varargs array itself, so the engine receives the
     * bill objects rather than ids.
     */
    private static OperationResult run(String op, Object... ids) {
        return OperationServiceHelper.executeOperate(op, "ocbsoc_returnorder", ids, OperateOption.create());
    }

    private static DynamicObject stored(long id) {
        return DataStore.get("ocbsoc_returnorder", id);
    }

    /** The usage rows' used amounts and returned flags, in order. */
    private static String usage(long id) {
        // Trailing zeros are stripped so 150.00 and 150 compare alike; "r" marks a row flagged as
        // returned.
        return stored(id).getDynamicObjectCollection("recentryentity").stream()
            .map(rec -> rec.getBigDecimal("usedamount").stripTrailingZeros().toPlainString() + (rec.getBoolean("isreturn") ? "r" : ""))
            .collect(Collectors.joining(","));
    }

    /** Each item row's rebate rate and actual price with tax. */
    private static String rates(long id) {
        return stored(id).getDynamicObjectCollection("itementry").stream()
            .map(row -> row.getBigDecimal("recdiscount").stripTrailingZeros().toPlainString() + "@"
                + row.getBigDecimal("actualtaxprice").stripTrailingZeros().toPlainString())
            .collect(Collectors.joining(","));
    }

    /** Each account's balance and used amount. */
    private static String accounts() {
        // Accounts appear in query order, which the expected strings take as types 21, 22, 23.
        return DataStore.query("ocdbd_account", null).stream()
            .map(a -> a.getBigDecimal("balance").stripTrailingZeros().toPlainString() + "/"
                + a.getBigDecimal("usedamount").stripTrailingZeros().toPlainString())
            .collect(Collectors.joining(","));
    }

    /**
     * Collects the primary keys of the messages at the given level, as strings, so a test can
     * check which bills were refused.
     */
    private static Set<String> refused(OperationResult result, ErrorLevel level) {
        return result.getAllErrorOrValidateInfo().stream().filter(info -> info.getLevel() == level)
            .map(IOperateInfo::getPkValue).map(String::valueOf).collect(Collectors.toSet());
    }

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty("ocbsoc.userebateamount");
    }

    @Test
    void submitKeysANewBillAndWorksOutRatesAndUsageRows() {
        System.setProperty("ocbsoc.userebateamount", "true");
        load();
        // Id 0 makes this an unsaved bill, so submit has to assign it a new key.
        DynamicObject bill = OperationRunner.toDynamicObject("ocbsoc_returnorder", JSON.parseObject(
            bill(0, 31, 11, items(0), rec(1, 21, "150", false), rec(4, 23, "50", false), rec(2, 22, "100", false))));
        OperationResult result = run("submit", new DynamicObject[]{bill});
        assertTrue(result.isSuccess());
        long id = (Long) result.getSuccessPkIds().get(0);
        assertNotEquals(0L, id);
        assertEquals("B", stored(id).getString("billstatus"));
        // The type-1 and type-4 rows add up to 200 of 1000, a 20% rebate: 300 × 0.8 = 240 and 100
        // × 0.8 = 80. The type-2 row of 100 does not count toward the rate.
        assertEquals("20@240,20@80", rates(id));
        assertEquals("150,50,100", usage(id));
        // sumrecamount takes all usage rows: 150 + 50 + 100 = 300.
        assertEquals(0, stored(id).getBigDecimal("sumrecamount").compareTo(BigDecimal.valueOf(300)));
    }

    @Test
    void submitRefusesBillsBreakingTheValidatorRules() {
        System.setProperty("ocbsoc.userebateamount", "true");
        // 401 has no item rows. 404 and 405 have serial quantities 0 and 40 against the 48 the
        // conversion gives, and 406's row has no stock org. At org 31 a rebate of 300 passes (407)
        // but 300.01 fails (402). At org 32, which has the money rule, 1000 passes (408) but
        // 1000.01 fails (403).
        load(bill(401, 31, 11, ""),
            bill(402, 31, 11, items(0), rec(1, 21, "300.01", false)),
            bill(403, 32, 11, items(0), rec(1, 21, "1000.01", false)),
            bill(404, 31, 11, serialRow(0)),
            bill(405, 31, 11, serialRow(40)),
            bill(406, 31, 11, "{\"seq\": 1, \"qty\": 1, \"taxamount\": 1000}"),
            bill(407, 31, 11, items(0), rec(1, 21, "300", false), rec(2, 22, "700", false)),
            bill(408, 32, 11, serialRow(48), rec(1, 21, "1000", false)));
        OperationResult result = run("submit", 401L, 402L, 403L, 404L, 405L, 406L, 407L, 408L);
        assertEquals(Set.of("401", "402", "403", "404", "405", "406"), refused(result, ErrorLevel.Error));
        assertEquals(List.of(407L, 408L), result.getSuccessPkIds());
        // 407's type-1 300 of 1000 gives 30%: 300 × 0.7 = 210 and 100 × 0.7 = 70. The type-2 700
        // stays out of the rate.
        assertEquals("30@210,30@70", rates(407));
    }

    @Test
    void withoutTheRebateSettingSubmitKeepsRatesAndAuditZeroesUsage() {
        // The rebate setting is off here: submit leaves rates and actual prices at zero, and audit
        // zeroes the usage rows without touching any account.
        load(bill(301, 31, 11, items(0), rec(1, 21, "200", false), rec(2, 22, "100", false)));
        assertTrue(run("submit", 301L).isSuccess());
        assertEquals("0@0,0@0", rates(301));
        assertTrue(run("audit", 301L).isSuccess());
        assertEquals("0,0", usage(301));
        assertEquals("1000/300,500/100,0/50", accounts());
    }

    @Test
    void auditGivesPositiveUnreturnedUsageBackToTheAccounts() {
        System.setProperty("ocbsoc.userebateamount", "true");
        // Audit recomputes the rebate rows as 20% of 1000 = 200, split 30:10 into 150 and 50. It
        // marks each positive row returned, and the zero row stays unmarked.
        load(bill(301, 31, 11, items(20), rec(1, 21, "30", false), rec(4, 23, "10", false),
            rec(2, 22, "100", false), rec(2, 22, "0", false)));
        OperationResult result = run("audit", 301L);
        assertTrue(result.isSuccess());
        assertEquals("C", stored(301).getString("billstatus"));
        assertEquals("150r,50r,100r,0", usage(301));
        // Each returned amount goes back to its account: type 21 goes from 1000/300 to 1150/150,
        // type 22 from 500/100 to 600/0, and type 23 from 0/50 to 50/0.
        assertEquals("1150/150,600/0,50/0", accounts());
    }

    @Test
    void auditDropsABillWhoseAccountCannotTakeTheRecord() {
        System.setProperty("ocbsoc.userebateamount", "true");
        // Bill 301 names account type 29, which has no account, so the whole bill is refused: its
        // status, its usage and account 22 stay as loaded. Bill 302 still returns its 100 to type
        // 21.
        load(bill(301, 31, 11, items(20), rec(1, 29, "200", false), rec(2, 22, "100", false)),
            bill(302, 31, 11, items(10), rec(1, 21, "100", false)));
        OperationResult result = run("audit", 301L, 302L);
        assertFalse(result.isSuccess());
        assertEquals(Set.of("301"), refused(result, ErrorLevel.Error));
        assertEquals(List.of(302L), result.getSuccessPkIds());
        assertEquals("B", stored(301).getString("billstatus"));
        assertEquals("200,100", usage(301));
        assertEquals("1100/200,500/100,0/50", accounts());
    }

    @Test
    void unauditTakesReturnedUsageAgainAndResetsRates() {
        // Rates drop to 0 and actual prices go back to the tax price. Returned rows are charged
        // again and zeroed: 150 moves type 21 from 1000/300 to 850/450, and 100 moves type 22 from
        // 500/100 to 400/200. The unreturned 40 stays as it is.
        load(bill(301, 31, 11, items(20), rec(1, 21, "150", true), rec(2, 22, "100", true), rec(1, 21, "40", false)));
        OperationResult result = run("unaudit", 301L);
        assertTrue(result.isSuccess());
        assertEquals("A", stored(301).getString("billstatus"));
        assertEquals("0,0,40", usage(301));
        assertEquals("0@300,0@100", rates(301));
        assertEquals("850/450,400/200,0/50", accounts());
    }

    @Test
    void unauditAndUnsubmitRefuseWhenThePrepaidBalanceIsShort() {
        // 301 takes 300 of type 22's 500, leaving 200. 302's 201 alone would fit the original
        // balance, so its refusal shows the bills are charged in order. 303 is on channel 12,
        // which has no account.
        load(bill(301, 31, 11, items(0), rec(2, 22, "300", true)),
            bill(302, 31, 11, items(0), rec(2, 22, "201", true)),
            bill(303, 31, 12, items(0), rec(2, 22, "1", true)));
        OperationResult result = run("unaudit", 301L, 302L, 303L);
        assertEquals(Set.of("302", "303"), refused(result, ErrorLevel.FatalError));
        assertEquals(List.of(301L), result.getSuccessPkIds());
        assertEquals("1000/300,200/400,0/50", accounts());
        // Unsubmit applies the same balance check, and 302's usage row keeps its returned flag.
        assertEquals(Set.of("302"), refused(run("unsubmit", 302L), ErrorLevel.FatalError));
        assertEquals("201r", usage(302));
    }

    @Test
    void unsubmitClearsUnreturnedPrepaidUsageAndResetsRatesOfRowsStoredWithoutSeq() {
        // This extra row has no seq, a price of 50 and a 10% discount, giving an actual price of
        // 45.
        String discounted = ",{\"qty\": 1, \"taxprice\": 50, \"discount\": 10, \"recdiscount\": 20}";
        // replaceAll strips every seq from the standard rows, so all three rows are stored without
        // one.
        load(bill(301, 31, 11, items(20).replaceAll("\"seq\": \\d+, ", "") + discounted, rec(1, 21, "200", false), rec(2, 22, "100", false), rec(2, 22, "50", true)));
        assertTrue(run("unsubmit", 301L).isSuccess());
        assertEquals("A", stored(301).getString("billstatus"));
        // Only the unreturned type-2 row is zeroed. The rebate row and the returned prepaid row
        // keep their amounts, and no account moves.
        assertEquals("200,0,50r", usage(301));
        assertEquals("0@300,0@100,0@45", rates(301));
        // Once rates are reset the total is 600 + 400 + 45 = 1045.
        assertEquals(0, stored(301).getBigDecimal("sumtaxamount").compareTo(BigDecimal.valueOf(1045)));
        assertEquals("1000/300,500/100,0/50", accounts());
    }
}
