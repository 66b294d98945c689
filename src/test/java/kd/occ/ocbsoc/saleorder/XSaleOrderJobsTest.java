/*
 * Runs operations on change bill 401 (ocbsoc_xsaleorder) of sale order 302 and checks how account
 * balances, occupied and used amounts, statuses and the original order respond. Most tests fill
 * the INPUT template through load, varying the prepaid balance, money-use control time, original
 * status, validation status, item rows and used amounts. They then run one operation on bill 401
 * and compare the accounts as "balance/occupied/used". One test loads its own data and runs save,
 * submit, audit and bizvalid in sequence, then unaudits the original. The last test reads the
 * change configuration straight from XSaleOrderChangeOpService.
 */
package kd.occ.ocbsoc.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbsoc.opplugin.saleorder.XSaleOrderChangeOpService;
import kd.occ.ocbsoc.runner.OperationRunner;

/** Change-bill jobs: business validation, save and submit checks, submit and unsubmit, change configuration. */
class XSaleOrderJobsTest {

    /**
     * Change bill 401 of order 302: the rebate row (901) goes from 150 to %s, the prepaid row (902) from %s to
     * 800. The accounts hold what the original took: 150 and 500, occupied or used.
     */
    private static final String INPUT = """
        {"ocdbd_account": [{"channel": {"id": 11}, "accounttype": {"id": 901}, "currency": {"id": 1}, "balance": 500,
           "occupiedamount": 150, "usedamount": 150},
          {"channel": {"id": 11}, "accounttype": {"id": 902}, "currency": {"id": 1}, "balance": %s,
           "occupiedamount": 500, "usedamount": 500}],
         "ocdbd_moneyrule": [{"org": {"id": 1}, "enable": "1", "amount": 0, "amountrate": 30}],
         "ocdbd_moneyusesetting": [{"entity": "ocbsoc_saleorder", "billtype": {"id": 5}, "controltime": "%s",
          "controltype": "1"}],
         "ocbsoc_saleorder": [{"id": 302, "billno": "SO-302", "billstatus": "%s"}],
         "ocbsoc_xsaleorder": [{"id": 401, "billno": "XSO-401", "billstatus": "A", "validstatus": "%s",
          "sourcebillid": 302, "srcbilltypeid": {"id": 5}, "saleorgid": {"id": 1}, "settleorgid": {"id": 1},
          "orderchannelid": {"id": 11}, "balancechannelid": {"id": 11}, "settlecurrencyid": {"id": 1},
          "sumreceivableamount": 1000, "itementry": [%s],
          "recentryentity": [{"seq": 1, "receiptoffsetid": {"id": 81, "type": "1"},
            "accounttypeid": {"id": 901, "name": "rebate"}, "usedamount": %s, "oldusedamount": 150},
           {"seq": 2, "receiptoffsetid": {"id": 82, "type": "2"}, "accounttypeid": {"id": 902}, "usedamount": 800,
            "oldusedamount": %s}]}]}
        """;
    /**
     * One row of 10 at 100 for 1000, equal to the bill's sumreceivableamount.
     */
    private static final String ROW = """
        {"id": 4011, "seq": 1, "approveqty": 10, "approvebaseqty": 10, "taxprice": 100, "taxamount": 1000}""";

    /**
     * Each test starts from an empty store with the rebate switch on. tearDown only clears the
     * switch.
     */
    @BeforeEach
    void setUp() {
        DataStore.reset();
        System.setProperty("ocbsoc.userebateamount", "true");
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("ocbsoc.userebateamount");
    }

    /**
     * Uses the single ROW and a rebate used amount of 100.
     */
    private static void load(int prepaid, String controlTime, String origStatus, String validStatus, int prepaidOld) {
        load(prepaid, controlTime, origStatus, validStatus, prepaidOld, ROW, 100);
    }

    private static void load(int prepaid, String controlTime, String origStatus, String validStatus, int prepaidOld,
        String rows, Object rebateUsed) {
        // The arguments follow the template's placeholders: prepaid balance, control time,
        // original status, validation status, rows, rebate used and prepaid old used.
        OperationRunner.load(INPUT.formatted(prepaid, controlTime, origStatus, validStatus, rows, rebateUsed, prepaidOld));
    }

    private static OperationResult run(String op) {
        // Always acts on bill 401, with no options.
        return OperationServiceHelper.executeOperate(op, "ocbsoc_xsaleorder", new Object[]{401L}, OperateOption.create());
    }

    private static DynamicObject bill() {
        return DataStore.get("ocbsoc_xsaleorder", 401L);
    }

    /** balance/occupied/used of the account of the type. */
    private static String account(long type) {
        // Takes the first account of the type and throws if none is stored.
        DynamicObject acc = DataStore.query("ocdbd_account", null).stream()
            .filter(a -> a.getLong("accounttype_id") == type).findFirst().orElseThrow();
        return num(acc, "balance") + "/" + num(acc, "occupiedamount") + "/" + num(acc, "usedamount");
    }

    private static String num(DynamicObject obj, String field) {
        return obj.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    private static String messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(info -> info.getLevel() + " " + info.getMessage())
            .collect(Collectors.joining("|"));
    }

    @Test
    void bizValidTakesTheOriginalsStatusAndUsesTheChange() {
        // The original is in status "C". Rebate falls from 150 to 100 and prepaid rises from 500
        // to 800.
        load(2000, "1", "C", "A", 500);
        assertTrue(run("bizvalid").isSuccess());
        assertEquals("C", bill().getString("billstatus"));
        assertEquals("A", bill().getString("paystatus"));
        // Used goes 150→100 and balance 500→550; occupied stays at 150.
        assertEquals("550/150/100", account(901));
        // Used goes 500→800 and balance 2000→1700, so an increase is paid from the balance.
        assertEquals("1700/500/800", account(902));
    }

    @Test
    void anAuditedChangeBillTakesEffectOnItsOrderWhoseUnauditThenGivesBackTheNewAmounts() {
        // Gives the same org, channel and currency to both bills. Format argument 1 reuses it.
        String header = "\"saleorgid\": {\"id\": 1}, \"settleorgid\": {\"id\": 1}, \"orderchannelid\": {\"id\": 11},"
            + " \"balancechannelid\": {\"id\": 11}, \"settlecurrencyid\": {\"id\": 1}";
        // Order 302 has rows 3021 (6) and 3022 (4). The change bill raises 3021 to 8, drops 3022
        // and adds an unlinked row of 3. It also raises the rebate from 100 to 150 and the prepaid
        // amount from 500 to 950.
        OperationRunner.load("""
            {"ocdbd_account": [{"channel": {"id": 11}, "accounttype": {"id": 901}, "currency": {"id": 1}, "balance": 400,
               "usedamount": 100}, {"channel": {"id": 11}, "accounttype": {"id": 902}, "currency": {"id": 1},
               "balance": 1500, "usedamount": 500}],
             "ocdbd_moneyrule": [{"org": {"id": 1}, "enable": "1", "amount": 0, "amountrate": 30}],
             "ocbsoc_saleorder": [{"id": 302, "billno": "SO-302", "billstatus": "C", %1$s, "sumreceivableamount": 1000,
              "itementry": [{"id": 3021, "approveqty": 6, "taxprice": 100, "subentryentity": [{"id": 30211, "sub_qty": 6}]},
               {"id": 3022, "approveqty": 4, "taxprice": 100, "subentryentity": [{"id": 30221, "sub_qty": 4}]}],
              "recentryentity": [{"id": 3031, %2$s, "usedamount": 100}, {"id": 3032, %3$s, "usedamount": 500}],
              "reserveitementry": [{"id": 3041, "qty": 6}]}],
             "ocbsoc_xsaleorder": [{"id": 401, "billno": "XSO-401", "billstatus": "A", "validstatus": "A",
              "sourcebillid": 302, "srcbilltypeid": {"id": 5}, %1$s, "sumreceivableamount": 1100, "itementry": [
               {"billentrysrcid": 3021, "approveqty": 8, "approvebaseqty": 8, "taxprice": 100,
                "subentryentity": [{"planentrysrcid": 30211, "sub_stockorgid": {"id": 41}, "sub_qty": 8}]},
               {"approveqty": 3, "approvebaseqty": 3, "taxprice": 100, "subentryentity": [{"sub_stockorgid": {"id": 41}, "sub_qty": 3}]}],
              "recentryentity": [{"recentrysrcid": 3031, %2$s, "usedamount": 150, "oldusedamount": 100},
               {"recentrysrcid": 3032, %3$s, "usedamount": 950, "oldusedamount": 500}],
              "reserveitementry": [{"id": 3041, "qty": 8}]}]}
            """.formatted(header, "\"receiptoffsetid\": {\"id\": 81, \"type\": \"1\"}, \"accounttypeid\": {\"id\": 901}",
            "\"receiptoffsetid\": {\"id\": 82, \"type\": \"2\"}, \"accounttypeid\": {\"id\": 902}"));
        // Each step must succeed in turn. The assertion text names the step and its messages.
        for (String op : new String[]{"save", "submit", "audit", "bizvalid"}) {
            OperationResult result = run(op);
            assertTrue(result.isSuccess(), op + messages(result));
        }
        DynamicObject order = DataStore.get("ocbsoc_saleorder", 302L);
        DynamicObject added = order.getDynamicObjectCollection("itementry").get(1);
        // The change is written into order 302: row 3021 and its plan 30211 become 8, 3022 is
        // gone, and a new row of 3 with a new plan row of 3 is added.
        assertEquals("C 3021:8(30211:8) 3(3)", order.getString("billstatus") + " " + order.getDynamicObjectCollection("itementry")
            .stream().map(row -> (row == added ? "" : row.getPkValue() + ":") + num(row, "approveqty")
                + row.getDynamicObjectCollection("subentryentity").stream()
                .map(sub -> (row == added ? "" : sub.getPkValue() + ":") + num(sub, "sub_qty")).collect(Collectors.joining(",", "(", ")")))
            .collect(Collectors.joining(" ")));
        // The added row gets a new id, neither 0 nor the dropped 3022.
        assertFalse(List.of(0L, 3022L).contains(added.getLong("id")), added.getString("id"));
        assertEquals("3031:150 3032:950", order.getDynamicObjectCollection("recentryentity").stream()
            .map(row -> row.getPkValue() + ":" + num(row, "usedamount")).collect(Collectors.joining(" ")));
        // The extra 50 rebate is taken from the balance, 400→350, and used 100→150.
        assertEquals("350/0/150", account(901));
        // Reserve rows name their order rows by their own id.
        assertEquals("3041:8", order.getDynamicObjectCollection("reserveitementry").stream()
            .map(row -> row.getPkValue() + ":" + num(row, "qty")).collect(Collectors.joining(" ")));

        // Unauditing the original gives back the new amounts. Rebate 350+150 gives 500, and
        // prepaid is 2000 with nothing used.
        assertTrue(OperationServiceHelper.executeOperate("unaudit", "ocbsoc_saleorder", new Object[]{302L},
            OperateOption.create()).isSuccess());
        assertEquals("500/0/0", account(901));
        assertEquals("2000/0/0", account(902));
    }

    @Test
    void bizValidOccupiesForASubmittedOriginalAndMovesNothingForASavedOne() {
        // With the original submitted ("B"), the change moves occupied amounts, not used ones.
        load(2000, "1", "B", "A", 500);
        assertTrue(run("bizvalid").isSuccess());
        // Rebate occupied falls 150→100, and prepaid occupied rises 500→800. Balances and used
        // amounts stay the same.
        assertEquals("500/100/150", account(901));
        assertEquals("2000/800/500", account(902));

        DataStore.reset();
        // With the original only saved ("A"), the bill stays "A" and no account changes.
        load(2000, "1", "A", "A", 500);
        assertTrue(run("bizvalid").isSuccess());
        assertEquals("A", bill().getString("billstatus"));
        assertEquals("500/150/150", account(901));
        assertEquals("2000/500/500", account(902));
    }

    @Test
    void bizValidRefusesAShortPrepaidAccountByTheSettingUnlessTheBillIsValidated() {
        // 700 - 500 occupied = 200 available for an increase of 800.
        load(700, "1", "A", "A", 0);
        // The fatal refusal leaves the bill saved and adds no rows to order 302.
        assertEquals("FatalError 预付款余额不足，不允许交易", messages(run("bizvalid")));
        assertEquals("A", bill().getString("billstatus"));
        assertTrue(DataStore.get("ocbsoc_saleorder", 302L).getDynamicObjectCollection("itementry").isEmpty());

        DataStore.reset();
        // Validation status "B" passes the same shortage.
        load(700, "1", "A", "B", 0);
        assertTrue(run("bizvalid").isSuccess());

        // With an amount used before, a short account refuses whatever the control time.
        DataStore.reset();
        // With prepaid 500 used before, the increase is 300 against 200 available, and it is
        // refused under control time "0" too.
        load(700, "0", "A", "A", 500);
        assertEquals("FatalError 预付款余额不足，不允许交易", messages(run("bizvalid")));

        // Each bill follows its own setting: 402's warning is not refused with 401 in the same batch.
        DataStore.reset();
        load(700, "1", "A", "A", 0);
        // Copies bill 401's JSON with row id 4021, so the two bills' rows do not share an id.
        com.alibaba.fastjson.JSONObject bill = com.alibaba.fastjson.JSON.parseObject(INPUT.formatted(700, "1", "A", "A",
            ROW.replace("4011", "4021"), 100, 0)).getJSONArray("ocbsoc_xsaleorder").getJSONObject(0);
        // Bill 402 points to source bill type 6.
        bill.putAll(Map.of("id", 402, "billno", "XSO-402", "srcbilltypeid", Map.of("id", 6)));
        // Loaded without a reset, so bill 402 and the type-6 setting (control type "2") sit beside
        // bill 401's data.
        OperationRunner.load("""
            {"ocdbd_moneyusesetting": [{"entity": "ocbsoc_saleorder", "billtype": {"id": 6}, "controltime": "1",
              "controltype": "2"}], "ocbsoc_xsaleorder": [%s]}""".formatted(bill.toJSONString()));
        OperationResult result = OperationServiceHelper.executeOperate("bizvalid", "ocbsoc_xsaleorder",
            new Object[]{401L, 402L}, OperateOption.create());
        assertEquals("FatalError 预付款余额不足，不允许交易", messages(result));
        // Bill 401 is refused under its own setting, while 402 succeeds in the same batch.
        assertEquals(List.of(402L), result.getSuccessPkIds());
    }

    @Test
    void bizValidFailsABillWhoseAccountLacksTheChangeAndMovesNothingOfIt() {
        // Original "C" with control time "0": the prepaid increase of 800 is more than the 200
        // available.
        load(700, "0", "C", "A", 0);
        OperationResult result = run("bizvalid");
        assertFalse(result.isSuccess());
        // The failure comes as an Error prefixed by the bill number, not the FatalError of the
        // setting check.
        assertTrue(messages(result).startsWith("Error XSO-401: "), messages(result));
        // Neither account moves, not even the rebate, whose decrease alone would fit.
        assertEquals("500/150/150", account(901));
        assertEquals("700/500/500", account(902));
    }

    /** Two rebate rows on account type 901, used amounts a and b. */
    private static String rebateRows(int a, int b) {
        // Fills the rebate used placeholder so that it closes the first rebate row with old used 0
        // and opens a seq-3 row on the same account type. The template then closes that second row
        // with old used 150.
        return a + ", \"oldusedamount\": 0}, {\"seq\": 3, \"receiptoffsetid\": {\"id\": 81, \"type\": \"1\"},"
            + " \"accounttypeid\": {\"id\": 901, \"name\": \"rebate\"}, \"usedamount\": " + b;
    }

    @Test
    void saveAndSubmitRefuseANegativeRebateSumPerAccountTypeOrABillWithoutRows() {
        // 10 + (-60) = -50 is refused.
        load(2000, "1", "A", "A", 500, ROW, rebateRows(10, -60));
        assertEquals("Error 激励收款抵扣rebate，本次抵扣金额之和不能小于0", messages(run("save")));

        DataStore.reset();
        // 60 + (-10) = 50 is allowed, so only the sum per account type must not be negative, not
        // each row.
        load(2000, "1", "A", "A", 500, ROW, rebateRows(60, -10));
        assertTrue(run("save").isSuccess());

        DataStore.reset();
        // With no item rows, submit ends with the missing-rows error and the bill stays saved.
        load(2000, "1", "A", "A", 500, "", 100);
        assertTrue(messages(run("submit")).endsWith("Error 至少要有一条商品明细分录。"));
        assertEquals("A", bill().getString("billstatus"));
    }

    @Test
    void submitSetsTheRebateDiscountAndUnsubmitClearsIt() {
        // Original "C" with control time "0", and a rebate of 100 on the single row.
        load(2000, "0", "C", "A", 500);
        assertTrue(run("submit").isSuccess());
        DynamicObject row = bill().getDynamicObjectCollection("itementry").get(0);
        // The row shows recdiscount 10 and taxamount 900, which is 1000 less the 100 rebate.
        assertEquals("10 900", num(row, "recdiscount") + " " + num(row, "taxamount"));
        assertTrue(run("unsubmit").isSuccess());
        row = bill().getDynamicObjectCollection("itementry").get(0);
        // Unsubmit puts back recdiscount 0, taxamount 1000 and status "A".
        assertEquals("0 1000 A", num(row, "recdiscount") + " " + num(row, "taxamount") + " " + bill().getString("billstatus"));
    }

    @Test
    void changeConfigurationNamesTheSixEntries() {
        // The map goes from entry name to its change settings.
        Map<String, Map<String, String>> entries = new XSaleOrderChangeOpService().getXBillEntryAndOp();
        assertEquals("itementry,plane_entry,recdiscountentry,recentryentity,reserveitementry,subentryentity",
            entries.keySet().stream().sorted().collect(Collectors.joining(",")));
        // itementry links back to the order row through billentrysrcid, changes via
        // billentrychangetype and adds rows with addrow2.
        assertEquals("billentrychangetype billentrysrcid addrow2", entries.get("itementry").get("changetype") + " "
            + entries.get("itementry").get("srcid") + " " + entries.get("itementry").get("btn_add"));
        assertEquals("subremark1 id", entries.get("plane_entry").get("changetype") + " " + entries.get("plane_entry").get("srcid"));
        // recdiscountentry has exactly three settings.
        assertEquals(3, entries.get("recdiscountentry").size());
    }
}
