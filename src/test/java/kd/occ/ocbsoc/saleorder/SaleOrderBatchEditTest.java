/*
 * Tests the batch quantity edit, which spreads a change to one item's quantity over the listed
 * sale orders, with their plan rows and source orders following along; it also tests
 * SaleOrderHelper.setRecEntry. Each scenario loads orders and batch-edit bill 501 through
 * OperationRunner, runs batchedit on 501 and reads each order back as status:quantity(plan
 * quantities). One batchEdit overload fills the fixed INPUT from numbers. The other takes raw
 * order JSON and edit fields for orders 601 and 604. DataStore.reset gives every test fresh data.
 */
package kd.occ.ocbsoc.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;
import kd.occ.ocbsoc.runner.OperationRunner;

/** The batch quantity edit and the change rules it rests on. */
class SaleOrderBatchEditTest {

    /** Audited 601 (two plan rows), saved 602 copied from 603's row (plan rows 1 and the rest), a batch edit of item 31. */
    private static final String INPUT = """
        {"ocbsoc_saleorder": [{"id": 601, "billno": "SO-601", "billstatus": "C", "iscontrolorderqty": true,
           "itementry": [{"id": 6011, "itemid": {"id": 31}, "unit": {"id": 71}, "approveqty": %2$s, "taxprice": 100,
            "subentryentity": [{"sub_stockorgid": {"id": 41}, "sub_qty": %1$s}, {"sub_stockorgid": {"id": 41}, "sub_qty": %3$s}]}]},
          {"id": 602, "billno": "SO-602", "billstatus": "A", "iscontrolorderqty": true,
           "itementry": [{"id": 6021, "itemid": {"id": 31}, "unit": {"id": 71}, "approveqty": %4$s, "taxprice": 100,
            "srcbillentity": "ocbsoc_saleorder", "srcbillid": 603, "srcbillentryid": 6031}]},
          {"id": 603, "billno": "SO-603", "billstatus": "A",
           "itementry": [{"id": 6031, "itemid": {"id": 31}, "unit": {"id": 71}, "approveqty": %4$s, "taxprice": 100,
            "subentryentity": [{"sub_stockorgid": {"id": 41}, "sub_qty": 1}, {"sub_stockorgid": {"id": 41}, "sub_qty": %7$s}]}]}],
         "ocbsoc_batchedit": [{"id": 501, "item": {"id": 31}, "unit": {"id": %5$s}, "changevalue": %6$s, "changeqty": 1,
          "entryentity": [{"orderid": 601}, {"orderid": 602}]}]}
        """;

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    private static String batchEdit(int plan1, int plan2, int qty2, int unit, int change) {
        // The placeholders are positional. %1 and %3 are 601's plan rows, and %2 is their sum as
        // 601's quantity. %4 is the quantity of both 602 and 603, %5 the edit's unit and %6 the
        // change. %7 is 603's second plan row, qty2 − 1, so 603's plan rows add up to its
        // quantity.
        OperationRunner.load(INPUT.formatted(plan1, plan1 + plan2, plan2, qty2, unit, change, qty2 - 1));
        // No options are passed, and a failure is reported through the result's message.
        var result = OperationServiceHelper.executeOperate("batchedit", "ocbsoc_batchedit", new Object[]{501L}, null);
        return result.isSuccess() ? "ok" : result.getMessage();
    }

    /** status:qty(plan qtys) of the order. */
    private static String order(long id) {
        // Reads the first item row only; an order without plan rows shows "()".
        DynamicObject order = DataStore.get("ocbsoc_saleorder", id);
        DynamicObject row = order.getDynamicObjectCollection("itementry").get(0);
        return order.getString("billstatus") + ":" + num(row, "approveqty") + row.getDynamicObjectCollection("subentryentity")
            .stream().map(sub -> num(sub, "sub_qty")).collect(Collectors.joining(",", "(", ")"));
    }

    private static String num(DynamicObject obj, String field) {
        return obj.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    @Test
    void aDecreaseIsSpreadOverTheOrdersAndTheirSourcesAndStatusesAreRestored() {
        // 601 holds 6 on plan rows of 4 and 2, and 602 and 603 hold 4 each; a change of −3 over 10
        // is 30%.
        assertEquals("ok", batchEdit(4, 2, 4, 71, -3));
        // 6 x 0.7 = 4.2 and 4 x 0.7 = 2.8 round up to 5 and 3; the remaining 1 comes off the smaller.
        assertEquals("C:5(3,2)", order(601));
        // 602 has no plan rows. Its source 603 follows it from 4 to 2, with plan rows 1 and 3
        // becoming 1 and 1.
        assertEquals("A:2()", order(602));
        assertEquals("A:2(1,1)", order(603));
        // 5 × the tax price of 100 = 500.
        assertEquals("500", num(DataStore.get("ocbsoc_saleorder", 601L), "sumtaxamount"));
    }

    @Test
    void anIncreasePutsTheRemainderOnTheLargestRow() {
        // 601 holds 5 on rows of 3 and 2, and 602 and 603 hold 5 each, 603's rows being 1 and 4;
        // +5 over 10 is 50%.
        assertEquals("ok", batchEdit(3, 2, 5, 71, 5));
        // 5 x 1.5 = 7.5 rounds to 8 twice; the one too many comes off the first largest row.
        assertEquals("C:7(4,3)", order(601));
        assertEquals("A:8()", order(602));
        // 603 follows 602 to 8, its rows 1 and 4 becoming 2 and 6.
        assertEquals("A:8(2,6)", order(603));
    }

    private static String batchEdit(String order, String edit) {
        // The edit fields are spliced in as raw JSON, so each test sets its own change, change
        // quantity and stock org.
        OperationRunner.load("""
            {"ocbsoc_saleorder": [%s], "ocbsoc_batchedit": [{"id": 501, "item": {"id": 31}, "unit": {"id": 71}, %s,
             "entryentity": [{"orderid": 601}, {"orderid": 604}]}]}""".formatted(order, edit));
        var result = OperationServiceHelper.executeOperate("batchedit", "ocbsoc_batchedit", new Object[]{501L}, null);
        return result.isSuccess() ? "ok" : result.getMessage();
    }

    @Test
    void planRowsShareTheChangeByTheirWholeQuantitiesAndRowsOfOtherStockOrgsStay() {
        String order = """
            {"id": 601, "billno": "SO-601", "billstatus": "C", "iscontrolorderqty": true, "itementry": [{"id": 6011,
             "itemid": {"id": 31}, "unit": {"id": 71}, "approveqty": %s, "taxprice": 100, "subentryentity": [%s]}]}""";
        String plan = "{\"sub_stockorgid\": {\"id\": %d}, \"sub_qty\": %s}";
        // There are three plan rows, two at stock org 41 and one at 42, and the edit is limited to
        // stock org 41.
        assertEquals("ok", batchEdit(order.formatted(7, plan.formatted(41, 4) + "," + plan.formatted(41, 2) + "," + plan.formatted(42, 1)),
            "\"stockorg\": {\"id\": 41}, \"changevalue\": -3, \"changeqty\": 1"));
        // The rows at stock org 41 hold 6 together and halve to 3; the row at 42 keeps its 1.
        assertEquals("C:4(2,1,1)", order(601));

        DataStore.reset();
        // With no stock org, going from 1 to 2 doubles each 0.5 plan row to 1.
        assertEquals("ok", batchEdit(order.formatted(1, plan.formatted(41, 0.5) + "," + plan.formatted(41, 0.5)),
            "\"changevalue\": 1, \"changeqty\": 1"));
        assertEquals("C:2(1,1)", order(601));
    }

    @Test
    void aDecreaseRemainderPassesOverRowsAlreadyCleared() {
        // %1$d reuses the id for the billno without moving the ordinary index, so %b, %d and %d
        // then take the flag, the entry id and the quantity.
        String order = """
            {"id": %d, "billno": "SO-%1$d", "billstatus": "A", "iscontrolorderqty": %b, "itementry": [{"id": %d,
             "itemid": {"id": 31}, "unit": {"id": 71}, "approveqty": %d, "taxprice": 100}]}""";
        // 601 is cleared (1); 604 takes 30%: 10 to 7 (3); the last 1 of the 5 comes off 604, not the cleared 601.
        assertEquals("ok", batchEdit(order.formatted(601, true, 6011, 1) + "," + order.formatted(604, false, 6041, 10),
            "\"changevalue\": -5, \"changeqty\": 7, \"unableqty\": 10"));
        assertEquals("A:0() A:6()", order(601) + " " + order(604));
    }

    @Test
    void ordersWithoutARowThatCanTakeTheChangeOrLockedByAnotherEditAreLeftAlone() {
        // Unit 72 matches no order row's unit 71, so no row can take the change and 601 keeps 6 on
        // 4 and 2.
        assertEquals("无可调配的单。", batchEdit(4, 2, 4, 72, -3));
        assertEquals("C:6(4,2)", order(601));

        DataStore.reset();
        List<Map<String, Object>> lock = List.of(Map.of("dataObjId", "601", "entityKey", "ocbsoc_saleorder",
            "operationKey", "batchedit", "isStrict", true));
        // A strict lock on 601 for the batchedit operation, held outside the edit, makes the edit
        // fail with a message naming SO-601.
        DataMutex.create().batchrequire(lock);
        assertEquals("批量修改失败。单据SO-601:其他人正在编辑该记录，请稍后再试或联系系统管理员。", batchEdit(4, 2, 4, 71, -3));
        assertEquals("C:6(4,2)", order(601));
        // Requiring the same lock again still succeeds for 601, and the lock is released
        // afterwards.
        assertEquals(Boolean.TRUE, DataMutex.create().batchrequire(lock).get("601"));
        DataMutex.create().batchRelease(lock);
    }

    @Test
    void combinedGoodsChildrenAndTheirPlanRowsFollowTheirParentSoTheOrderStillSubmits() {
        // Children point at parent row 7011 through combineparentid; the placeholders take the id,
        // seq, item, quantity and plan rows.
        String child = """
            {"id": %d, "seq": %d, "combineparentid": 7011, "itemid": {"id": %d}, "materialid": {"id": 1}, "approveqty": %d, "taxprice": 10,
             "subentryentity": [%s]}""";
        String plan = "{\"sub_stockorgid\": {\"id\": 41}, \"sub_warehouseid\": {\"id\": 51}, \"sub_qty\": %d}";
        // Both children's items have 100 in stock at stock org 41 and warehouse 51, where their
        // plan rows sit. The edit changes the parent, item 32, from 2 by −1.
        OperationRunner.load("""
            {"ocic_inventory": [{"item": {"id": 33}, "stockorg": {"id": 41}, "warehouse": {"id": 51}, "qty": 100},
              {"item": {"id": 34}, "stockorg": {"id": 41}, "warehouse": {"id": 51}, "qty": 100}],
             "ocbsoc_saleorder": [{"id": 701, "billno": "SO-701", "billstatus": "A", "iscontrolorderqty": true, "supplyrelation": "A",
              "itementry": [{"id": 7011, "seq": 1, "itemid": {"id": 32, "itemtypeid": {"id": "3"}}, "unit": {"id": 71},
               "approveqty": 2}, %s, %s]}],
             "ocbsoc_batchedit": [{"id": 501, "item": {"id": 32}, "unit": {"id": 71}, "changevalue": -1, "changeqty": 1,
              "entryentity": [{"orderid": 701}]}]}""".formatted(child.formatted(7012, 2, 33, 4,
            String.join(",", java.util.Collections.nCopies(4, plan.formatted(1)))), child.formatted(7013, 3, 34, 1, plan.formatted(1))));
        // Going from 2 to 1 halves the children. 4 becomes 2, worth 20 at 10, with plan rows
        // 1,1,1,1 becoming 1,1,0,0. 1 becomes 0.5, worth 5, with its plan row at 0.5.
        assertTrue(OperationServiceHelper.executeOperate("batchedit", "ocbsoc_batchedit", new Object[]{501L}, null).isSuccess());
        // Halved, plan rows of 1 round up until none is left: none goes below 0.
        assertEquals("1 2:20(1,1,0,0) 0.5:5(0.5)", DataStore.get("ocbsoc_saleorder", 701L).getDynamicObjectCollection("itementry")
            .stream().map(row -> num(row, "approveqty") + (row.getLong("combineparentid") == 0 ? "" : ":" + num(row, "taxamount")
                + row.getDynamicObjectCollection("subentryentity").stream().map(sub -> num(sub, "sub_qty"))
                .collect(Collectors.joining(",", "(", ")"))))
            .collect(Collectors.joining(" ")));
        // Submit runs after the edit to check that the changed order still passes.
        assertTrue(OperationServiceHelper.executeOperate("submit", "ocbsoc_saleorder", new Object[]{701L}, null).isSuccess());
    }

    @Test
    void receiptRowsAreWorkedOutAgainstTheReceivableTheRuleAndTheAccounts() {
        // The balances of 250, 500 and 100 sit on channel 11 and currency 1, matching the order's
        // balance channel and settlement currency.
        OperationRunner.load("""
            {"ocdbd_account": [{"channel": {"id": 11}, "accounttype": {"id": 901}, "currency": {"id": 1}, "balance": 250},
              {"channel": {"id": 11}, "accounttype": {"id": 902}, "currency": {"id": 1}, "balance": 500},
              {"channel": {"id": 11}, "accounttype": {"id": 903}, "currency": {"id": 1}, "balance": 100}]}""");
        DynamicObject order = OperationRunner.toDynamicObject("ocbsoc_saleorder", com.alibaba.fastjson.JSON.parseObject("""
            {"balancechannelid": {"id": 11}, "settlecurrencyid": {"id": 1}, "sumreceivableamount": 1000, "recentryentity": [
             {"receiptoffsetid": {"type": "1"}, "accounttypeid": {"id": 901}, "usedamount": 400},
             {"receiptoffsetid": {"type": "2"}, "accounttypeid": {"id": 902}},
             {"receiptoffsetid": {"type": "2"}, "accounttypeid": {"id": 903}}]}"""));
        // The rule is enabled at 30%, and nothing else is set on it.
        OcdbdMoneyRuleResult rule = new OcdbdMoneyRuleResult();
        rule.setEnable("1");
        rule.setAmountRate(java.math.BigDecimal.valueOf(30));
        // setRecEntry fills each row's billamount and isenough. 902 takes its whole 500 and has
        // enough. 903 is left the other 200 against a balance of 100, and the rebate's 300 exceeds
        // 901's 250, so neither of those two has enough.
        SaleOrderHelper.setRecEntry(order, rule);
        // Rebate capped at 30% of 1000 (the account has 250); the prepaid rows share the other 700.
        assertEquals("300:false 500:true 200:false", order.getDynamicObjectCollection("recentryentity").stream()
            .map(row -> num(row, "billamount") + ":" + row.getBoolean("isenough")).collect(Collectors.joining(" ")));
    }
}
