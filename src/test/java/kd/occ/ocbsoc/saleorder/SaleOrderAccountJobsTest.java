/*
 * Tests the sale-order operations that occupy, use and give back channel-account amounts. It also
 * tests the row and total arithmetic of SaleOrderAlgorithmForBotp and the receipt helpers of
 * SaleOrderHelper. Each account test loads order 301 (rows of 600 and 400, receivable 1000) with a
 * rebate account of type 901, a prepaid account of type 902, a 30% money rule and a money-use
 * setting whose control time and type load supplies. Operations run through
 * OperationServiceHelper, either on the order or on chosen entry rows. Results are read back as
 * balance/occupied/used strings and as discount:amount strings per row.
 */
package kd.occ.ocbsoc.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForBotp;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;
import kd.occ.ocbsoc.runner.OperationRunner;

/** Sale-order submit, audit, unsubmit, unaudit, entry close and reopen, and the account and amount rules they rest on. */
class SaleOrderAccountJobsTest {

    /** Order 301: rows 6 and 4 at 100; rebate row (account type 901) uses 100, prepaid row (902) uses %s. */
    private static final String INPUT = """
        {"ocdbd_account": [{"channel": {"id": 11}, "accounttype": {"id": 901}, "currency": {"id": 1}, "balance": %s},
          {"channel": {"id": 11}, "accounttype": {"id": 902}, "currency": {"id": 1}, "balance": %s}],
         "ocdbd_moneyrule": [{"org": {"id": 1}, "enable": "1", "amount": 0, "amountrate": 30}],
         "ocdbd_moneyusesetting": [{"entity": "ocbsoc_saleorder", "billtype": {"id": 5}, "controltime": "%s",
          "controltype": "%s"}],
         "ocbsoc_saleorder": [{"id": 301, "billno": "SO-301", "billstatus": "A", "billtypeid": {"id": 5},
          "saleorgid": {"id": 1}, "settleorgid": {"id": 1}, "orderchannelid": {"id": 11}, "balancechannelid": {"id": 11},
          "settlecurrencyid": {"id": 1}, "sumreceivableamount": 1000, "itementry": [
           {"id": 3011, "seq": 1, "approveqty": 6, "approvebaseqty": 6, "taxprice": 100, "taxamount": 600},
           {"id": 3012, "seq": 2, "approveqty": 4, "approvebaseqty": 4, "taxprice": 100, "taxamount": 400}],
          "recentryentity": [{"seq": 1, "receiptoffsetid": {"id": 81, "type": "1"}, "accounttypeid": {"id": 901},
            "usedamount": 100},
           {"seq": 2, "receiptoffsetid": {"id": 82, "type": "2"}, "accounttypeid": {"id": 902}, "usedamount": %s}]}]}
        """;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        // Every test here depends on the rebate setting being on; tearDown clears it again.
        System.setProperty("ocbsoc.userebateamount", "true");
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("ocbsoc.userebateamount");
    }

    private static void load(int rebate, int prepaid, int prepaidUsed, String controlTime, String controlType) {
        // The arguments are reordered to match the placeholders: the two balances, the control
        // time and type, then the prepaid row's used amount.
        OperationRunner.load(INPUT.formatted(rebate, prepaid, controlTime, controlType, prepaidUsed));
    }

    /** Runs the operation on order 301, or on the given bills or entry rows. */
    private static OperationResult run(String op, DynamicObject... objs) {
        // With no objects the operation targets order 301 by id; otherwise the given bills or
        // entry rows are sent themselves.
        return OperationServiceHelper.executeOperate(op, "ocbsoc_saleorder", objs.length == 0 ? new Object[]{301L}
            : objs, OperateOption.create());
    }

    private static DynamicObject order() {
        return DataStore.get("ocbsoc_saleorder", 301L);
    }

    /** balance/occupied/used of the account of the type. */
    private static String account(long type) {
        // Throws when no account of the type was loaded.
        DynamicObject acc = DataStore.query("ocdbd_account", null).stream()
            .filter(a -> a.getLong("accounttype_id") == type).findFirst().orElseThrow();
        return num(acc, "balance") + "/" + num(acc, "occupiedamount") + "/" + num(acc, "usedamount");
    }

    /** recdiscount:taxamount of each item row. */
    private static String rows(DynamicObject order) {
        return order.getDynamicObjectCollection("itementry").stream()
            .map(row -> num(row, "recdiscount") + ":" + num(row, "taxamount")).collect(Collectors.joining(" "));
    }

    private static String num(DynamicObject obj, String field) {
        // Strips trailing zeros so amounts compare without regard to scale.
        return obj.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    private static String messages(OperationResult result) {
        // Each message becomes its level and text, joined by "|", so a test can match the whole
        // result in one string.
        return result.getAllErrorOrValidateInfo().stream().map(info -> info.getLevel() + " " + info.getMessage())
            .collect(Collectors.joining("|"));
    }

    @Test
    void submitSpreadsTheRebateAndOccupiesTheAccounts() {
        load(500, 2000, 500, "1", "1");
        assertTrue(run("submit").isSuccess());
        DynamicObject order = order();
        assertEquals("B", order.getString("billstatus"));
        // billrebateamount (1000 - 500) x 30% = 150: 100 used, 50 used automatically, spread as 15%.
        assertEquals("50", num(order.getDynamicObjectCollection("recentryentity").get(0), "autouserebateamount"));
        // Both rows lose 15%: 600 becomes 510 and 400 becomes 340, together 850.
        assertEquals("15:510 15:340", rows(order));
        assertEquals("850", num(order, "sumtaxamount"));
        // 1000 minus the 150 rebate minus the 500 prepaid leaves 350 unreceived.
        assertEquals("350", num(order, "sumunrecamount"));
        assertEquals("A", order.getString("paystatus"));
        // Submit only occupies: the rebate account holds 150 and the prepaid account 500, with
        // both balances untouched.
        assertEquals("500/150/0", account(901));
        assertEquals("2000/500/0", account(902));
    }

    @Test
    void saveChecksADraftsPayStatus() {
        load(500, 100, 500, "1", "1");
        assertTrue(run("save").isSuccess());
        assertEquals("A", order().getString("paystatus"));
        // Saved again, the draft leaves 400 unreceived and the prepaid account has 100.
        assertTrue(run("save").isSuccess());
        assertEquals("400 B", num(order(), "sumunrecamount") + " " + order().getString("paystatus"));
    }

    @Test
    void auditUsesWhatSubmitOccupied() {
        load(500, 2000, 500, "1", "1");
        run("submit");
        assertTrue(run("audit").isSuccess());
        assertEquals("C", order().getString("billstatus"));
        // Audit turns the occupied amounts into use and takes them off the balances: 500 − 150 =
        // 350 and 2000 − 500 = 1500.
        assertEquals("350/0/150", account(901));
        assertEquals("1500/0/500", account(902));
    }

    @Test
    void unsubmitReleasesTheOccupationAndTheDiscount() {
        load(500, 2000, 500, "1", "1");
        run("submit");
        assertTrue(run("unsubmit").isSuccess());
        assertEquals("A", order().getString("billstatus"));
        // Unsubmit drops the 15% discount, restoring the row amounts, and frees both occupations.
        assertEquals("0:600 0:400", rows(order()));
        assertEquals("500/0/0", account(901));
        assertEquals("2000/0/0", account(902));
    }

    @Test
    void unauditGivesTheUseBack() {
        load(500, 2000, 500, "1", "1");
        run("submit");
        run("audit");
        assertTrue(run("unaudit").isSuccess());
        // Unaudit after audit returns both balances to their loaded values and clears the
        // discount.
        assertEquals("0:600 0:400", rows(order()));
        assertEquals("500/0/0", account(901));
        assertEquals("2000/0/0", account(902));
    }

    @Test
    void entryCloseGivesBackAnOpenRowsRebateShareOnceReopenUsesItAgainAndUnauditTheRest() {
        load(500, 2000, 500, "1", "1");
        run("submit");
        run("audit");
        // Row 1: 600 before the rebate, 510 after: 90 goes back, once.
        assertTrue(run("entryclose", order().getDynamicObjectCollection("itementry").get(0)).isSuccess());
        // Closing the same row a second time must not give back the 90 again.
        assertTrue(run("entryclose", order().getDynamicObjectCollection("itementry").get(0)).isSuccess());
        // The balance is 350 + 90 = 440 and the use is 150 − 90 = 60.
        assertEquals("440/0/60", account(901));
        assertEquals("B", order().getDynamicObjectCollection("itementry").get(0).getString("entryclosestatus"));
        assertTrue(run("entryunclose", order().getDynamicObjectCollection("itementry").get(0)).isSuccess());
        // Reopening the row takes the 90 again, back to 350/0/150.
        assertEquals("350/0/150", account(901));
        assertEquals("A", order().getDynamicObjectCollection("itementry").get(0).getString("entryclosestatus"));
        // Without chosen rows nothing is processed.
        assertTrue(run("entryclose").getSuccessPkIds().isEmpty());
        assertEquals("350/0/150", account(901));

        run("entryclose", order().getDynamicObjectCollection("itementry").get(0));
        // Unaudit gives back the remaining 60, so the account is whole at 500.
        assertTrue(run("unaudit").isSuccess());
        assertEquals("500/0/0", account(901));
        // Audited again with row 1 still closed: its share stays back until the row reopens.
        run("submit");
        assertTrue(run("audit").isSuccess());
        assertEquals("440/0/60", account(901));
        run("entryunclose", order().getDynamicObjectCollection("itementry").get(0));
        // With the row reopened, unaudit again restores the full 500.
        assertTrue(run("unaudit").isSuccess());
        assertEquals("500/0/0", account(901));
    }

    @Test
    void submitDropsAnOrderItsAccountsCannotCoverAndCancelsItsDiscount() {
        // Control time 0, with a rebate balance of only 80 against the 150 needed.
        load(80, 2000, 500, "0", "1");
        DynamicObject order = order();
        OperationResult result = run("submit", order);
        assertFalse(result.isSuccess());
        assertTrue(messages(result).startsWith("Error SO-301: "), messages(result));
        // The discount is undone on the very object passed to submit, not only on the stored
        // order.
        assertEquals("0:600 0:400", rows(order));
        assertEquals("A", order().getString("billstatus"));
        // Neither account moves for the refused order.
        assertEquals("80/0/0", account(901));
        assertEquals("2000/0/0", account(902));
    }

    @Test
    void prepaidShortOfTheUnreceivedRefusesOrWarnsByTheSetting() {
        // Nothing on the prepaid row: 1000 - 100 - 200 automatic = 700 unreceived, 300 available.
        load(500, 300, 0, "1", "1");
        OperationResult result = run("submit");
        // Control type 1 turns the shortfall into a fatal error. The order stays at A, its pay
        // status is set to B and the rebate account is not occupied.
        assertEquals("FatalError 预付款余额不足，不允许交易", messages(result));
        assertEquals("A", order().getString("billstatus"));
        assertEquals("B", order().getString("paystatus"));
        assertEquals("500/0/0", account(901));

        DataStore.reset();
        // Control type 2 lets submit through with pay status B, and the rebate account then holds
        // 100 + 200 automatic = 300.
        load(500, 300, 0, "1", "2");
        assertTrue(run("submit").isSuccess());
        assertEquals("B", order().getString("paystatus"));
        assertEquals("500/300/0", account(901));
    }

    @Test
    void aSettingControllingAtAuditLetsSubmitThroughAndRefusesTheAudit() {
        load(500, 300, 0, "2", "1");
        // Control time 2 lets submit pass and copies that time onto the order.
        assertTrue(run("submit").isSuccess());
        assertEquals("2", order().getString("updatemoneytime"));
        OperationResult result = run("audit");
        assertEquals("FatalError 预付款余额不足，不允许交易", messages(result));
        // The refused audit leaves the order at B and the 300 still occupied rather than used.
        assertEquals("B", order().getString("billstatus"));
        assertEquals("500/300/0", account(901));
    }

    @Test
    void rowAmountsAndTotals() {
        // Exchange rate 7. The first row has a 10% discount and 13% tax; the second has a 50%
        // rebate discount and no tax rate.
        DynamicObject order = OperationRunner.toDynamicObject("ocbsoc_saleorder", com.alibaba.fastjson.JSON.parseObject("""
            {"exchangerate": 7, "itementry": [{"approveqty": 3, "taxprice": 33.33, "discount": 10, "taxrate": 13,
             "standardprice": 30}, {"approveqty": 1, "taxprice": 10, "recdiscount": 50}]}"""));
        SaleOrderAlgorithmForBotp algo = new SaleOrderAlgorithmForBotp(order);
        for (int row = 0; row < 2; row++) {
            // Each row's amounts must be worked out before calTotalFields sums them.
            algo.calByQty(row);
            algo.calStandardAmount(row);
        }
        // Totals: 89.99 + 5 = 94.99 after the rebate, 89.99 + 10 = 99.99 receivable and 79.64 + 5
        // = 84.64 without tax.
        algo.calTotalFields();
        DynamicObject row = order.getDynamicObjectCollection("itementry").get(0);
        // 33.33 × 0.9 = 29.997, and 3 × 29.997 = 89.991 rounds to 89.99. 89.99 / 1.13 = 79.64,
        // leaving tax of 10.35, and 99.99 − 89.99 = 10 of discount. Times 7 these give 629.93,
        // 557.48 and 72.45, and 3 × 30 = 90 is the standard amount.
        assertEquals("29.997 89.99 79.64 10.35 10 629.93 557.48 72.45 90", String.join(" ", num(row, "actualtaxprice"),
            num(row, "taxamount"), num(row, "amount"), num(row, "tax"), num(row, "discountamount"), num(row, "localtaxamount"),
            num(row, "localamount"), num(row, "localtax"), num(row, "standardamount")));
        // The receivable is taken before the rebate discount (5 of the second row).
        assertEquals("94.99 99.99 84.64", num(order, "sumtaxamount") + " " + num(order, "sumreceivableamount") + " "
            + num(order, "sumamount"));
    }

    @Test
    void quantitiesAreConvertedForTheMaterialAndTheUnreceivedAmountSumsByOffsetType() {
        // The two materials convert at different rates, 12 for 61 and 5 for 62, so the result
        // shows which conversion was picked.
        OperationRunner.load("""
            {"bd_unitconvert": [{"material": {"id": 61}, "srcunit": {"id": 71}, "destunit": {"id": 72}, "rate": 12},
              {"material": {"id": 62}, "srcunit": {"id": 71}, "destunit": {"id": 72}, "rate": 5}]}""");
        DynamicObject order = OperationRunner.toDynamicObject("ocbsoc_saleorder", com.alibaba.fastjson.JSON.parseObject("""
            {"sumreceivableamount": 1000, "itementry": [{"materialid": {"id": 61}, "unit": {"id": 71},
              "baseunit": {"id": 72}, "assistunitid": {"id": 71}, "approveqty": 2, "subentryentity": [{"sub_unitid": {"id": 71},
              "sub_baseunitid": {"id": 72}, "sub_qty": 3}]}],
             "recentryentity": [{"receiptoffsetid": {"type": "1"}, "usedamount": 100, "autouserebateamount": 50},
              {"receiptoffsetid": {"type": "2"}, "usedamount": 200}, {"receiptoffsetid": {"type": "3"}, "usedamount": 30},
              {"receiptoffsetid": {"type": "4"}, "usedamount": 20}, {"usedamount": 999}]}"""));
        DynamicObject row = order.getDynamicObjectCollection("itementry").get(0);
        SaleOrderAlgorithmForBotp algo = new SaleOrderAlgorithmForBotp(order);
        algo.calQtysByApproveQty(0);
        algo.calQtysBySubQty(row.getDynamicObjectCollection("subentryentity").get(0));
        // 2 at rate 12 gives a base of 24, and since the assist unit is the order unit the assist
        // quantity is 2. The plan row's 3 gives a base of 36 and leaves its assist quantity null.
        assertEquals("24 2 36 null", num(row, "approvebaseqty") + " " + num(row, "approveassistqty") + " "
            + num(row.getDynamicObjectCollection("subentryentity").get(0), "sub_baseqty") + " "
            + row.getDynamicObjectCollection("subentryentity").get(0).get("sub_assistqty"));
        // The row without an offset type takes no part, since subtracting its 999 from 1000 could
        // not reach 660 whatever the other rows add.
        SaleOrderHelper.calculateSumUnRecAmount(order);
        assertEquals("660", num(order, "sumunrecamount"));
    }
}
