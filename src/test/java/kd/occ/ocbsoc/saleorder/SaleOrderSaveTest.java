/*
 * Runs the sale-order save, submit and unsubmit operations through OperationServiceHelper against
 * an in-memory DataStore that OperationRunner.load fills from JSON. The static helpers build the
 * JSON pieces: orders, item rows, plan rows, stock records and customer parameters. Other helpers
 * read back stored orders, the recorded uniqueness uuids and the result messages, flattened to
 * "Level message" strings joined by "|". Each test loads its own data. Some tests call
 * DataStore.reset mid-way and load a second case, so the store never carries data from one case
 * into the next.
 */
package kd.occ.ocbsoc.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.constants.DBRouteConst;
import kd.occ.ocbsoc.runner.OperationRunner;

/** The sale-order save job and the submit checks that rest on the inventory and customer-parameter services. */
class SaleOrderSaveTest {

    /**
     * Runs before and after every test, so neither the store nor the rebate switch that one test
     * sets can reach another test.
     */
    @BeforeEach
    @AfterEach
    void reset() {
        // The reset clears all stored entities, including the inventory and reserve records that
        // later matching would count.
        DataStore.reset();
        System.clearProperty("ocbsoc.userebateamount");
    }

    /** Item row {@code id} (seq = last digit) of item {@code item}; unit 51 is 2 base units (52), any other unit is 52. */
    private static String row(int id, int item, int unit, int qty, String plans) {
        // The seq is the last digit of the id, so row 12 gets seq 2. With unit 51 the base
        // quantity is doubled to match the 51→52 rate 2 that load always adds, so unit 51 with qty
        // 5 gives approvebaseqty 10.
        return """
            {"id": %d, "seq": %d, "itemid": {"id": %d}, "materialid": {"id": 1}, "unit": {"id": %d}, "baseunit": {"id": 52},
             "approveqty": %d, "approvebaseqty": %d, "subentryentity": [%s]}""".formatted(id, id % 10, item, unit, qty,
            unit == 51 ? 2 * qty : qty, plans);
    }

    /**
     * The plan quantity is also used as its base quantity, so plan rows are expressed in base unit
     * 52.
     */
    private static String plan(int stockOrg, int warehouse, int qty) {
        return """
            {"sub_stockorgid": {"id": %d}, "sub_warehouseid": {"id": %d}, "sub_qty": %d, "sub_baseqty": %d}"""
            .formatted(stockOrg, warehouse, qty, qty);
    }

    /**
     * Every order is saved (status "A") and has sumreceivableamount 80. The first test expects 80
     * back as sumunrecamount, and the default 30% rebate of 80 gives 24.
     */
    private static String order(int id, String... rows) {
        return """
            {"id": %d, "billno": "SO-%d", "billstatus": "A", "supplyrelation": "A", "saleorgid": {"id": 1},
             "settleorgid": {"id": 2}, "orderchannelid": {"id": 41}, "sumreceivableamount": 80, "itementry": [%s]}"""
            .formatted(id, id, String.join(",", rows));
    }

    /**
     * An ocic_inventory record with the quantity on hand of one item at one stock org and
     * warehouse.
     */
    private static String stock(int id, int item, int stockOrg, int warehouse, int qty) {
        return """
            {"id": %d, "item": {"id": %d}, "stockorg": {"id": %d}, "warehouse": {"id": %d}, "qty": %d}"""
            .formatted(id, item, stockOrg, warehouse, qty);
    }

    /** Customer parameter of sale org 1 with one time window for save and submit, in seconds of the day. */
    private static String param(String invMatch, String allotControl, boolean byOcbsoc, int begin, int end) {
        // Returns a bare "key": [...] section with no braces, so it can be passed to load next to
        // the other sections.
        return """
            "ocdbd_custparam": [{"org": {"id": 1}, "inventorymatch": "%s", "allotcontroltype": "%s", "byocbsoc": %b,
             "timeentity": [{"operation": "save,submit", "begintimemillis": %d, "endtimemillis": %d}]}]"""
            .formatted(invMatch, allotControl, byOcbsoc, begin, end);
    }

    /** Stores the orders and the other entities' sections ("entity": [...]). */
    private static void load(List<String> orders, String... sections) {
        // A comma is added only when sections are present, so load(orders) alone still gives valid
        // JSON. The unit conversion and the orders array are always written last, and an empty
        // orders list gives an empty array.
        OperationRunner.load("{" + String.join(",", sections) + (sections.length > 0 ? "," : "")
            + "\"bd_unitconvert\": [{\"srcunit\": {\"id\": 51}, \"destunit\": {\"id\": 52}, \"rate\": 2}],"
            + "\"ocbsoc_saleorder\": [" + String.join(",", orders) + "]}");
    }

    /**
     * Each named option is set to the string "true". The ids are typed Object[] so a test can pass
     * either primary keys or unsaved DynamicObjects.
     */
    private static OperationResult run(String op, Object[] ids, String... options) {
        // A fresh option per call, so options from one run never carry into the next.
        OperateOption option = OperateOption.create();
        for (String name : options) {
            option.setVariableValue(name, "true");
        }
        return OperationServiceHelper.executeOperate(op, "ocbsoc_saleorder", ids, option);
    }

    private static DynamicObject stored(long id) {
        return DataStore.get("ocbsoc_saleorder", id);
    }

    /** Each plan row as itemrowseq:stockorg/warehouse x qty=baseqty. */
    private static String plans(long id) {
        // Row seq 1 with one plan at stock org 22, warehouse 32, qty 5, base 10 reads
        // "1:22/32x5=10". Plans of all rows are joined by spaces in row order.
        return stored(id).getDynamicObjectCollection("itementry").stream()
            .flatMap(row -> row.getDynamicObjectCollection("subentryentity").stream()
                .map(sub -> row.getInt("seq") + ":" + sub.getLong("sub_stockorgid_id") + "/" + sub.getLong("sub_warehouseid_id")
                    + "x" + num(sub, "sub_qty") + "=" + num(sub, "sub_baseqty")))
            .collect(Collectors.joining(" "));
    }

    private static String num(DynamicObject obj, String field) {
        // stripTrailingZeros alone would print 10 as "1E+1"; toPlainString keeps "10", and 5.00
        // becomes "5".
        return obj.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    /** The uuids of the stored sale-order unique records. */
    private static List<String> uuids() {
        // Reads the DRP database directly, ordered by FUUID, so the list can be compared with a
        // fixed expected order.
        return DB.query(DBRouteConst.DRP, "SELECT FUUID FROM T_OCBSOC_ORDERUNIQUE ORDER BY FUUID", new Object[0], rs -> {
            List<String> uuids = new ArrayList<>();
            while (rs.next()) {
                uuids.add(rs.getString(1));
            }
            return uuids;
        });
    }

    private static String messages(OperationResult result) {
        // Collects both errors and validation infos of every order in the result, keeping their
        // level so warnings and fatal errors can be told apart.
        return result.getAllErrorOrValidateInfo().stream().map(info -> info.getLevel() + " " + info.getMessage())
            .collect(Collectors.joining("|"));
    }

    @Test
    void saveMatchesStockForOrdersWithoutPlanRowsSyncsThemAndBuildsReserveRows() {
        // Order 1 has three rows: item 101 in unit 51 (5, so 10 base), item 102 (3), and a row of
        // item type 3 with no unit. Order 2 already has a plan row, and order 3 has no item rows
        // at all.
        load(List.of(order(1, row(11, 101, 51, 5, ""), row(12, 102, 52, 3, ""),
                "{\"id\": 13, \"seq\": 3, \"itemid\": {\"id\": 103, \"itemtypeid\": {\"id\": \"3\"}}, \"approveqty\": 1, \"approvebaseqty\": 1}"),
            order(2, row(21, 101, 52, 4, plan(21, 31, 4))), "{\"id\": 3, \"billno\": \"SO-3\", \"billstatus\": \"A\"}"),
            "\"ocic_inventory\": [" + stock(901, 101, 21, 31, 8) + "," + stock(902, 101, 22, 32, 20) + ","
                + stock(903, 102, 21, 31, 2) + "]");
        // The three orders are saved in one batch, so the test also shows that one refused order
        // does not stop the others.
        OperationResult result = run("save", new Object[]{1L, 2L, 3L});

        assertEquals("Error 至少要有一条商品明细分录。", messages(result));
        // Only order 3 is refused, by the missing-rows error.
        assertEquals(List.of(1L, 2L), result.getSuccessPkIds());
        DynamicObject order = stored(1);
        // Each saved order gets a uuid, and that same uuid is recorded in the uniqueness table.
        assertEquals(List.of(order.getString("uuid"), stored(2).getString("uuid")), uuids());
        // 10 base units: the first location sells 8 only, the second all; item 102 is short everywhere: the most.
        assertEquals("1:22/32x5=10 2:21/31x3=3", plans(1));
        // The generated plan row carries its item row's item.
        assertEquals(101L, order.getDynamicObjectCollection("itementry").get(0).getDynamicObjectCollection("subentryentity")
            .get(0).getLong("sub_itemid_id"));
        // 8 = 5 + 3, so the qty 1 of row 13 is not counted in sumqty.
        assertEquals(8, order.getInt("sumqty"));
        assertEquals(80, order.getInt("sumunrecamount"));
        // One reserve row per plan row, in base units: stock org 22 for 10 and stock org 21 for 3.
        assertEquals("1:22x10 2:21x3", order.getDynamicObjectCollection("reserveitementry").stream()
            .map(r -> r.getInt("entryseq") + ":" + r.getLong("stockorgid_id") + "x" + num(r, "baseqty"))
            .collect(Collectors.joining(" ")));
        // An order that already has plan rows keeps them unchanged.
        assertEquals("1:21/31x4=4", plans(2));
    }

    @Test
    void forcedSaveWithAUuidAlreadyRecordedIsRefusedForEveryOrderAndRecordsNothing() {
        // The uuid is added by putting it before the billno key in the order JSON.
        load(List.of(order(1, row(11, 101, 52, 1, plan(21, 31, 1))).replace("\"billno\"", "\"uuid\": \"7001\", \"billno\""),
            order(2, row(21, 101, 52, 1, plan(21, 31, 1))).replace("\"billno\"", "\"uuid\": \"7002\", \"billno\"")));
        // The first forced save records uuid 7001.
        assertTrue(run("save", new Object[]{1L}, "forceuuid").isSuccess());
        // Order 2's uuid 7002 is new, but it is still refused along with order 1. The messages
        // follow the order of the ids passed.
        OperationResult result = run("save", new Object[]{2L, 1L}, "forceuuid");
        assertEquals("Error SO-2:要货订单已存在，请勿重复操作。|Error SO-1:要货订单已存在，请勿重复操作。", messages(result));
        assertEquals(List.of(2L, 1L), result.getAllErrorOrValidateInfo().stream().map(info -> info.getPkValue()).toList());
        // Nothing from the refused batch is recorded, not even 7002.
        assertEquals(List.of("7001"), uuids());

        // Any other failure to record them refuses the orders with its message too.
        DataStore.reset();
        // A 40-character uuid cannot be stored, so the database's own error becomes the order's
        // message.
        load(List.of(order(1, row(11, 101, 52, 1, plan(21, 31, 1))).replace("\"billno\"", "\"uuid\": \"%s\", \"billno\""
            .formatted("7".repeat(40)))));
        result = run("save", new Object[]{1L}, "forceuuid");
        assertTrue(messages(result).startsWith("Error SO-1:Value too long"), messages(result));
        assertTrue(uuids().isEmpty());
    }

    @Test
    void matchingCountsOtherOrdersReservationsAndLeavesUnstockedItemsWithoutPlan() {
        // Bill 99 holds 15 of the 20 at 22/32, leaving 5 there, against 8 at 21/31. Item 104 has
        // no stock record.
        load(List.of(order(1, row(11, 101, 52, 10, ""), row(12, 104, 52, 1, ""))),
            "\"ocic_inventory\": [" + stock(901, 101, 21, 31, 8) + "," + stock(902, 101, 22, 32, 20) + "]",
            "\"ocic_reserve\": [{\"billid\": 99, \"item\": {\"id\": 101}, \"stockorg\": {\"id\": 22}, \"warehouse\": {\"id\": 32}, \"qty\": 15}]");
        assertTrue(run("save", new Object[]{1L}).isSuccess());
        // Neither location covers 10, so all of it goes to 21/31, where 8 is the larger amount
        // available. Item 104 gets no plan row.
        assertEquals("1:21/31x10=10", plans(1));
    }

    @Test
    void moneyRuleIsTheSettleOrgsAndChannelsElseTheDefaultThirtyPercent() {
        // The rebate amount is only computed with this switch on. reset clears it again.
        System.setProperty("ocbsoc.userebateamount", "true");
        load(List.of(order(1, row(11, 101, 52, 1, plan(21, 31, 1)))));
        assertTrue(run("save", new Object[]{1L}).isSuccess());
        // With no money rule stored, 30% of 80 gives 24.
        assertEquals(24, stored(1).getInt("billrebateamount"));

        DataStore.reset();
        load(List.of(order(1, row(11, 101, 52, 1, plan(21, 31, 1)))), """
            "ocdbd_moneyrule": [{"org": {"id": 1}, "enable": "1", "amount": 0, "amountrate": 10},
             {"org": {"id": 2}, "channel": {"id": 41}, "enable": "1", "amount": 0, "amountrate": 50},
             {"org": {"id": 2}, "enable": "1", "amount": 0, "amountrate": 20}]""");
        assertTrue(run("save", new Object[]{1L}).isSuccess());
        // 50% of 80 gives 40. The settle org's rule for channel 41 wins over its general 20% rule
        // and over the sale org's 10% rule.
        assertEquals(40, stored(1).getInt("billrebateamount"));
    }

    @Test
    void importFetchesPricesOfUnpricedRowsAndRefusesItemsUnderSaleControl() {
        // Row 11 has no price. Row 12 brings its own 12.5. Order 2 sells item 105, which is under
        // sale control for org 1.
        load(List.of(order(1, row(11, 101, 52, 2, plan(21, 31, 2)),
                row(12, 102, 52, 1, plan(21, 31, 1)).replace("\"approveqty\"", "\"taxprice\": 12.5, \"approveqty\"")),
            order(2, row(21, 105, 52, 1, plan(21, 31, 1)))), """
            "ocdbd_price": [{"org": {"id": 1}, "item": {"id": 101}, "unit": {"id": 52}, "taxprice": 7},
             {"org": {"id": 1}, "channel": {"id": 41}, "item": {"id": 101}, "unit": {"id": 52}, "taxprice": 6},
             {"org": {"id": 1}, "item": {"id": 102}, "unit": {"id": 52}, "taxprice": 9}],
            "ocdbd_salecontrol": [{"org": {"id": 1}, "item": {"id": 105}}]""");
        // The importtype option turns on the price fetch and the sale-control check.
        OperationResult result = run("save", new Object[]{1L, 2L}, "importtype");
        assertEquals("Error 第1行商品已被销售管控，不允许下单。", messages(result));
        List<DynamicObject> rows = stored(1).getDynamicObjectCollection("itementry");
        // Row 11 takes the channel-41 price 6 rather than the org price 7. Row 12 keeps 12.5 even
        // though the list says 9.
        assertEquals("6|12.5", num(rows.get(0), "taxprice") + "|" + num(rows.get(1), "taxprice"));
    }

    @Test
    void billTypeOfTradeTypeCNeedsAChannelWarehouseOutsideThePlan() {
        // Channel warehouse 61 maps to ERP warehouse 31, the same warehouse the plan row ships
        // from.
        String rowJson = row(11, 101, 52, 1, plan(21, 31, 1)).replace("\"approveqty\"",
            "\"channelwarehouseid\": {\"id\": 61, \"erpwarehouseid\": {\"id\": 31}}, \"approveqty\"");
        // Bill type 5 is given trade type C through ocdbd_billtypeparam, and this is what turns on
        // the warehouse check.
        load(List.of(order(1, rowJson).replace("\"itementry\"", "\"billtypeid\": {\"id\": 5}, \"itementry\"")),
            "\"ocdbd_billtypeparam\": [{\"entity\": \"ocbsoc_saleorder\", \"billtype\": {\"id\": 5}, \"tradetype\": \"C\"}]");
        assertEquals("Error 第1行商品明细中的收货渠道仓库对应的ERP仓库不能与交付计划行中的发货仓库相同。",
            messages(run("save", new Object[]{1L})));
    }

    @Test
    void submitRequiresPlanRowsToCoverTheRowUnlessTheyAreMatchedAgain() {
        // 50 in stock, so re-matching can cover the whole row.
        String stock = "\"ocic_inventory\": [" + stock(901, 101, 21, 31, 50) + "]";
        load(List.of(order(1, row(11, 101, 52, 5, plan(21, 31, 4)))), stock);
        // Plan qty 4 against approveqty 5.
        OperationResult result = run("submit", new Object[]{1L});
        assertEquals("Error 第1行商品明细中的approveqty必须等于交付计划行中的sub_qty。", messages(result));
        // The refused submit leaves the order saved.
        assertEquals("A", stored(1).getString("billstatus"));

        // resetsubentry re-matches the plan rows, here into a single 5 at 21/31, so the coverage
        // check then passes.
        assertTrue(run("submit", new Object[]{1L}, "resetsubentry").isSuccess());
        assertEquals("B", stored(1).getString("billstatus"));
        assertEquals("1:21/31x5=5", plans(1));
    }

    @Test
    void submitOutsideTheTimeWindowIsRefusedOnlyWhenTheWindowsHoldForTheModule() {
        // Seconds since midnight. Adding an offset and taking % 86400 keeps a window bound inside
        // one day.
        int now = LocalTime.now().toSecondOfDay();
        String stock = "\"ocic_inventory\": [" + stock(901, 101, 21, 31, 50) + "]";
        // The window runs from an hour to two hours from now, so it excludes now. With byocbsoc
        // true it applies to this module.
        load(List.of(order(1, row(11, 101, 52, 5, plan(21, 31, 5)))), stock,
            param("0", "2", true, (now + 3600) % 86400, (now + 7200) % 86400));
        assertEquals("Error 当前时间超出下单时间范围，不允许下单，请联系管理员", messages(run("submit", new Object[]{1L})));

        DataStore.reset();
        // The same window with byocbsoc false is not enforced.
        load(List.of(order(1, row(11, 101, 52, 5, plan(21, 31, 5)))), stock,
            param("0", "2", false, (now + 3600) % 86400, (now + 7200) % 86400));
        assertTrue(run("submit", new Object[]{1L}).isSuccess());

        // A window over midnight that began yesterday holds now.
        DataStore.reset();
        // The start is later in the day than the end (now+1h against now+30min), so the window
        // crosses midnight and covers now.
        load(List.of(order(1, row(11, 101, 52, 5, plan(21, 31, 5)))), stock,
            param("0", "2", true, (now + 3600) % 86400, (now + 1800) % 86400));
        assertTrue(run("submit", new Object[]{1L}).isSuccess());

        // An order never saved is held to the save window as well, and refused outside it.
        DataStore.reset();
        load(List.of(), stock, param("0", "2", true, (now + 3600) % 86400, (now + 7200) % 86400));
        // Built from JSON but never stored, and passed as an object rather than a key.
        DynamicObject fresh = OperationRunner.toDynamicObject("ocbsoc_saleorder",
            com.alibaba.fastjson.JSON.parseObject(order(1, row(11, 101, 52, 5, plan(21, 31, 5)))));
        assertEquals("Error 当前时间超出下单时间范围，不允许下单，请联系管理员", messages(run("submit", new DynamicObject[]{fresh})));
    }

    @Test
    void stockShortageOnSubmitIsFatalOrAWarningByTheCustomerParameter() {
        String stock = "\"ocic_inventory\": [" + stock(901, 101, 21, 31, 3) + "]";
        // Inventory match "1": 3 in stock against 5 is fatal, and the order stays saved.
        load(List.of(order(1, row(11, 101, 52, 5, plan(21, 31, 5)))), stock, param("1", "2", false, 0, 86399));
        OperationResult result = run("submit", new Object[]{1L});
        assertEquals("Warning 第1行商品可销量不足|FatalError 第1行商品即时库存不足不允许交易。", messages(result));
        assertEquals("A", stored(1).getString("billstatus"));

        DataStore.reset();
        // Inventory match "2" turns the same shortage into warnings, and the submit succeeds.
        load(List.of(order(1, row(11, 101, 52, 5, plan(21, 31, 5)))), stock, param("2", "2", false, 0, 86399));
        result = run("submit", new Object[]{1L});
        assertEquals("Warning 第1行商品可销量不足|Warning 第1行商品即时库存不足", messages(result));
        assertTrue(result.isSuccess());
        assertEquals("B", stored(1).getString("billstatus"));
        // Allot control type "2" creates no reserve records on submit.
        assertTrue(DataStore.query("ocic_reserve", null).isEmpty());
    }

    @Test
    void strongControlDropsAnOrderItCannotWhollyReserveWithItsRowSeqAndUnsubmitReleases() {
        // Order 1 needs 2 + 3, order 2 needs 3, all of item 101 at 21/31, where bill 99 already
        // reserves 6 of 10.
        load(List.of(order(1, row(11, 101, 52, 2, plan(21, 31, 2)), row(12, 101, 52, 3, plan(21, 31, 3))),
                order(2, row(21, 101, 52, 3, plan(21, 31, 3)))),
            "\"ocic_inventory\": [" + stock(901, 101, 21, 31, 10) + "]",
            "\"ocic_reserve\": [{\"billid\": 99, \"item\": {\"id\": 101}, \"stockorg\": {\"id\": 21}, \"warehouse\": {\"id\": 31}, \"qty\": 6}]",
            param("1", "1", false, 0, 86399));
        // Allot control type "1" is used here, so shortage refuses the order.
        OperationResult result = run("submit", new Object[]{1L, 2L});
        // 4 sellable: the order's rows ask 2 and 3 in all, so nothing of it is reserved.
        assertEquals("Error SO-1:第2行商品可销量不足（可销4，需要5）", messages(result));
        // Order 2 fits in the 4 left and is submitted and reserved. Order 1 reserves nothing.
        assertEquals(List.of(2L), result.getSuccessPkIds());
        assertEquals("AB", stored(1).getString("billstatus") + stored(2).getString("billstatus"));
        // The reserve records are those of bill 99 and order 2.
        assertEquals("99 2", DataStore.query("ocic_reserve", null).stream().map(r -> r.getString("billid"))
            .collect(Collectors.joining(" ")));

        // Unsubmitting order 2 releases its reservation, leaving only bill 99's.
        assertTrue(run("unsubmit", new Object[]{2L}).isSuccess());
        assertEquals(1, DataStore.query("ocic_reserve", null).size());
    }
}
