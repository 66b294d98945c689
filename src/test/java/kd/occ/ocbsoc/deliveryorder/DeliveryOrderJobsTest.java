/*
 * Tests the picking-bill save, submit, delete and unsubmit operations. Each test loads sale order
 * 101, which has a single detail row, and delivery order 201, which links to it. It then runs
 * operations through OperationServiceHelper and reads back columns of the order tables and the
 * stored order's picking statuses. DataStore.reset gives each test fresh data, and the
 * multiple-picking property is cleared after each test so a test that sets it leaves the next one
 * untouched. The fixture starts with 6 already linked, in both FJOINPICKINGQTY and olddeliveryqty,
 * so the expected values are 6 plus the change.
 */
package kd.occ.ocbsoc.deliveryorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.constants.DBRouteConst;
import kd.occ.ocbsoc.runner.OperationRunner;

/** The picking-bill jobs, run through the operation engine as the runner runs them. */
class DeliveryOrderJobsTest {

    /**
     * Placeholders in order: the sale order's bill status, the detail's total picked quantity, and
     * the picking row's quantity, which load passes twice so deliveryqty and deliverybaseqty
     * match. The detail holds 10 and the linked column starts at 6, equal to olddeliveryqty, so a
     * save moves the linked amount by qty minus 6.
     */
    private static final String INPUT = """
        {"ocbsoc_saleorder": [{"id": 101, "billno": "SO-001", "billstatus": "%s", "closestatus": "A",
          "changestatus": "A", "pickingstatus": "A", "itementry": [{"id": 1011, "seq": 1,
          "entrypickingstatus": "A", "entryclosestatus": "A", "subentryentity": [{"id": 10111,
          "sub_qty": 10, "sub_joinpickingqty": 0, "sub_totalpickingqty": %s}]}]}],
         "ocbsoc_deliveryorder": [{"id": 201, "billno": "PK-001", "entryentity": [{"id": 2011, "seq": 1,
          "orderid": 101, "orderentryid": 1011, "orderdetailid": 10111, "deliveryqty": %s,
          "deliverybaseqty": %s, "olddeliveryqty": 6, "olddeliverybaseqty": 6}]}],
         "tables": {"T_OCBSOC_ORDER_F": [{"FID": 101, "FSUMQTY": 10}],
          "T_OCBSOC_ORDERENTRY": [{"FENTRYID": 1011, "FAPPROVEBASEQTY": 10}],
          "T_OCBSOC_ORDERENTRY_R": [{"FENTRYID": 1011}],
          "T_OCBSOC_ORDERSUBENTRY_R": [{"FDETAILID": 10111, "FJOINPICKINGQTY": 6, "FJOINPICKINGBASEQTY": 6}]}}
        """;

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty("ocbsoc.multiplepicking");
    }

    private static void load(String billStatus, int totalPicked, int qty) {
        OperationRunner.load(String.format(INPUT, billStatus, totalPicked, qty, qty));
    }

    /**
     * Each named option becomes a variable with the value "true"; the operation always targets
     * delivery order 201.
     */
    private static OperationResult run(String op, String... options) {
        OperateOption option = OperateOption.create();
        for (String name : options) {
            option.setVariableValue(name, "true");
        }
        return OperationServiceHelper.executeOperate(op, "ocbsoc_deliveryorder", new Object[]{201L}, option);
    }

    /**
     * Returns the first column of the first row on the DRP route, or null when the query yields no
     * row.
     */
    private static Object cell(String sql) {
        return DB.query(DBRouteConst.DRP, sql, new Object[0], rs -> rs.next() ? rs.getObject(1) : null);
    }

    private static BigDecimal joinQty() {
        return (BigDecimal) cell("SELECT FJOINPICKINGQTY FROM T_OCBSOC_ORDERSUBENTRY_R WHERE FDETAILID = 10111");
    }

    /**
     * Joins the header picking status with the first entry's status, so the untouched fixture
     * reads "AA".
     */
    private static String pickingStatus() {
        return DataStore.get("ocbsoc_saleorder", 101L).getString("pickingstatus")
            + DataStore.get("ocbsoc_saleorder", 101L).getDynamicObjectCollection("itementry").get(0)
                .getString("entrypickingstatus");
    }

    @Test
    void saveAddsTheChangedQuantityAndMarksTheOrderPicking() {
        load("C", 0, 10);
        OperationResult result = run("save");
        assertTrue(result.isSuccess());
        // 6 linked plus (10 − 6) changed gives 10; compareTo keeps the stored decimal's scale out
        // of the check.
        assertEquals(0, new BigDecimal(10).compareTo(joinQty()));
        assertEquals("DD", pickingStatus());
    }

    @Test
    void saveIsRefusedForAnOrderNotAuditedOrOverLinked() {
        // Bill status B makes the validator refuse the save; the error must name SO-001, and
        // neither the linked quantity nor the statuses may move.
        load("B", 0, 10);
        OperationResult result = run("save");
        assertFalse(result.isSuccess());
        assertTrue(result.getValidateResult().getAllErrorInfo().get(0).getMessage().contains("SO-001"));
        assertEquals(0, new BigDecimal(6).compareTo(joinQty()));
        assertEquals("AA", pickingStatus());

        DataStore.reset();
        // Quantity 17 would link 6 + 11 = 17 against a detail of 10, so the save is refused and
        // the column stays at 6.
        load("C", 0, 17);
        assertFalse(run("save").isSuccess());
        assertEquals(0, new BigDecimal(6).compareTo(joinQty()));
    }

    @Test
    void fromAListPageSaveSkipsTheUpdatesButDeleteRunsThem() {
        load("C", 0, 10);
        // With fromlistpage set, save succeeds but leaves the linked quantity and the statuses as
        // loaded.
        assertTrue(run("save", "fromlistpage").isSuccess());
        assertEquals(0, new BigDecimal(6).compareTo(joinQty()));
        assertEquals("AA", pickingStatus());

        // Delete with the same option removes bill 201 and still moves the linked column to 10 and
        // the statuses to DD.
        assertTrue(run("delete", "fromlistpage").isSuccess());
        assertNull(DataStore.get("ocbsoc_deliveryorder", 201L));
        assertEquals(0, new BigDecimal(10).compareTo(joinQty()));
        assertEquals("DD", pickingStatus());
    }

    @Test
    void submitAddsPickedQuantitiesAndSetsPartStatusByTheSetting() {
        load("C", 0, 4);
        assertTrue(run("submit").isSuccess());
        // Submit with quantity 4 and nothing picked yet writes 4 into the detail, entry and header
        // picking totals.
        assertEquals(0, new BigDecimal(4).compareTo(
            (BigDecimal) cell("SELECT FTOTALPICKINGQTY FROM T_OCBSOC_ORDERSUBENTRY_R WHERE FDETAILID = 10111")));
        assertEquals(0, new BigDecimal(4).compareTo(
            (BigDecimal) cell("SELECT FTOTALPICKINGBASEQTY FROM T_OCBSOC_ORDERENTRY_R WHERE FENTRYID = 1011")));
        assertEquals(0, new BigDecimal(4).compareTo((BigDecimal) cell("SELECT FSUMPICKINGQTY FROM T_OCBSOC_ORDER_F")));
        // Without the setting the entry status reads C and the header B; with
        // ocbsoc.multiplepicking true the entry reads B instead.
        assertEquals("C", cell("SELECT FPICKINGSTATUS FROM T_OCBSOC_ORDERENTRY_R"));
        assertEquals("B", cell("SELECT FPICKINGSTATUS FROM T_OCBSOC_ORDER_F"));

        // Reset clears the data but not system properties, which clearSettings undoes after the
        // test.
        DataStore.reset();
        System.setProperty("ocbsoc.multiplepicking", "true");
        load("C", 0, 4);
        assertTrue(run("submit").isSuccess());
        assertEquals("B", cell("SELECT FPICKINGSTATUS FROM T_OCBSOC_ORDERENTRY_R"));
    }

    @Test
    void submitIsRefusedWhenPickedQuantityPassesTheOrderQuantity() {
        // 8 already picked plus 10 more passes the detail's 10, so submit is refused, no id
        // succeeds, the header sum stays zero and the bill status is never written.
        load("C", 8, 10);
        OperationResult result = run("submit");
        assertFalse(result.isSuccess());
        assertEquals(List.of(), result.getSuccessPkIds());
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) cell("SELECT FSUMPICKINGQTY FROM T_OCBSOC_ORDER_F")));
        assertNull(DataStore.get("ocbsoc_deliveryorder", 201L).getString("billstatus"));
    }

    @Test
    void unsubmitIsRefusedOnlyForAPushedOrder() {
        load("C", 0, 10);
        assertTrue(run("unsubmit").isSuccess());
        // This outbound bill is loaded after the first unsubmit and names sale order 101 as its
        // source, which makes the second unsubmit fail with a message containing "[1]".
        OperationRunner.load("""
            {"im_saloutbill": [{"id": 301, "billentry": [{"id": 3011, "srcbillentity": "ocbsoc_saleorder",
              "srcbillid": 101}]}]}
            """);
        OperationResult result = run("unsubmit");
        assertFalse(result.isSuccess());
        assertTrue(result.getValidateResult().getAllErrorInfo().get(0).getMessage().contains("[1]"));
    }
}
