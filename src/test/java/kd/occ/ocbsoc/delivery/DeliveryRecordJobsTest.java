/*
 * Tests run the delivery-record operations (save, sign, confirmdelivery, cancelconfirm) through
 * OperationServiceHelper against the in-memory DataStore, which is filled from a JSON fixture.
 * Each test empties the store and loads the fixture with two chosen gaps. It then runs one
 * operation on records 301, 302 and 303 and reads the saved records and any generated bills back
 * from the store. Sign is expected to turn records of model B and C into purchase in-bills and the
 * model A record into a channel in-bill.
 */
package kd.occ.ocbsoc.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbsoc.opplugin.nb2b.DeliveryServiceConfirmDeliveryOpPlugin;
import kd.occ.ocbsoc.runner.OperationRunner;

/** The delivery-record jobs, run through the operation engine as the runner runs them. */
class DeliveryRecordJobsTest {

    /**
     * The first %s is spliced into row 3021 just before its quantity, so an empty string leaves
     * that row with no materialid. The second %s is row 3031's signed quantity. Lot 901 is number
     * L1 for material 7, and serial file 951 is number SN-OLD for material 6.
     */
    private static final String INPUT = """
        {"ocbsoc_saleorder": [{"id": 101}, {"id": 102}],
         "ococic_lot": [{"id": 901, "number": "L1", "material": {"id": 7}}],
         "ococic_snmainfile": [{"id": 951, "number": "SN-OLD", "material": {"id": 6}}],
         "ocbsoc_delivery_record": [
          {"id": 301, "billno": "DR-1", "pursalemodel": "B", "distributionchannelid": {"id": 55}, "deliverydetail": [
            {"id": 3011, "mainbillid": 101, "materialid": {"id": 7}, "unit": {"id": 1}, "lotnumber": "L1",
             "ociclot": {"id": 901}, "thissignbotpqty": 4,
             "snentity": [{"id": 30111, "serialnumber": "SN-1"}, {"id": 30112, "serialnumber": "SN-OLD"}]},
            {"id": 3012, "mainbillid": 101, "materialid": {"id": 8}, "lotnumber": "L1", "thissignbotpqty": 0},
            {"id": 3013, "mainbillid": 102, "materialid": {"id": 8}, "lotnumber": " ", "thissignbotpqty": 1}]},
          {"id": 302, "billno": "DR-2", "pursalemodel": "C", "distributionstatus": "0", "deliverydetail": [
            {"id": 3021, "mainbillid": 102, %s "thissignbotpqty": 2}]},
          {"id": 303, "billno": "DR-3", "pursalemodel": "A", "distributionstatus": "2",
           "distributionchannelid": {"id": 55}, "deliverydetail": [
            {"id": 3031, "mainbillid": 102, "materialid": {"id": 9}, "thissignbotpqty": %s}]}]}
        """;

    @BeforeEach
    void reset() {
        // Without this, lots and bills created by one test would change the counts checked in the
        // next.
        DataStore.reset();
    }

    private static void load(String material302, int qty303) {
        OperationRunner.load(String.format(INPUT, material302, qty303));
    }

    /**
     * Always targets all three records, in key order 301, 302, 303.
     */
    private static OperationResult run(String op) {
        return OperationServiceHelper.executeOperate(op, "ocbsoc_delivery_record", new Object[]{301L, 302L, 303L},
            OperateOption.create());
    }

    private static DynamicObject row(long recordId, int index) {
        // Reads the stored copy, so it shows what the operation saved rather than what was loaded.
        return DataStore.get("ocbsoc_delivery_record", recordId).getDynamicObjectCollection("deliverydetail").get(index);
    }

    private static DynamicObject sn(int index) {
        return row(301L, 0).getDynamicObjectCollection("snentity").get(index);
    }

    private static List<DynamicObject> bills(String entity) {
        return DataStore.query(entity, null);
    }

    @Test
    void saveMarksRecordsFillsDistributionStatusAndLinksLotsAndSerialFiles() {
        load("\"materialid\": {\"id\": 8},", 1);
        // Clears row 3011's lot link first, so the save must relink it by lot number L1 and
        // material 7.
        DataStore.save(withoutLot(DataStore.get("ocbsoc_delivery_record", 301L)));
        assertTrue(run("save").isSuccess());
        // Joins each record's billstatus and distributionstatus: 301 had no distributionstatus and
        // should get 1, while 302 keeps 0 and 303 keeps 2.
        assertEquals("B1 B0 B2", List.of(301L, 302L, 303L).stream().map(id -> DataStore.get("ocbsoc_delivery_record", id))
            .map(r -> r.getString("billstatus") + r.getString("distributionstatus")).collect(Collectors.joining(" ")));
        assertEquals(901L, row(301L, 0).getLong("ociclot_id"));
        // SN-1 had no file, so save should create one carrying row 3011's material 7 and lot 901.
        DynamicObject snFile = DataStore.get("ococic_snmainfile", sn(0).getLong("snmainfile_id"));
        assertEquals("SN-1 7 901", snFile.getString("number") + " " + snFile.getLong("material_id") + " "
            + snFile.getLong("lot_id"));
    }

    private static DynamicObject withoutLot(DynamicObject record) {
        record.getDynamicObjectCollection("deliverydetail").get(0).set("ociclot", null);
        return record;
    }

    @Test
    void lotsAreFoundByNumberAndMaterialAndSerialFilesByNumber() {
        load("\"materialid\": {\"id\": 8},", 1);
        run("save");
        // Row 3012 has lot number L1 but material 8, so lot 901 does not match and a new lot is
        // expected.
        DynamicObject otherMaterial = DataStore.get("ococic_lot", row(301L, 1).getLong("ociclot_id"));
        assertNotEquals(901L, otherMaterial.getPkValue());
        assertEquals("L1 8", otherMaterial.getString("number") + " " + otherMaterial.getLong("material_id"));
        // Row 3013's lot number is blank, so no lot is linked.
        assertNull(row(301L, 2).getDynamicObject("ociclot"));
        // SN-OLD matches file 951 by number alone, even though that file's material is 6, and the
        // file's material is left unchanged.
        assertEquals(951L, sn(1).getLong("snmainfile_id"));
        assertEquals(6L, DataStore.get("ococic_snmainfile", 951L).getLong("material_id"));
        // A second save must not duplicate anything: the lots stay 901 plus the material-8 lot,
        // and the serial files stay 951 plus the SN-1 file.
        run("save");
        assertEquals(2, bills("ococic_lot").size());
        assertEquals(2, bills("ococic_snmainfile").size());
    }

    @Test
    void signLinksSerialFilesToExistingLotsAndPushesAuditedInBillsByModel() {
        load("\"materialid\": {\"id\": 8},", 1);
        OperationResult result = run("sign");
        assertTrue(result.isSuccess());
        assertEquals(List.of(301L, 302L, 303L), result.getSuccessPkIds());
        assertEquals(901L, DataStore.get("ococic_snmainfile", sn(0).getLong("snmainfile_id")).getLong("lot_id"));
        // Sign links the new SN-1 file to the existing lot 901 but creates no lot for row 3012.
        assertEquals(1, bills("ococic_lot").size());
        List<DynamicObject> purIn = bills("im_purinbill");
        assertEquals(2, purIn.size());
        assertEquals("C C", purIn.get(0).getString("billstatus") + " " + purIn.get(1).getString("billstatus"));
        // Row 3012 signed 0 and is left out, so DR-1 gives two rows: 4 of material 7 in lot 901,
        // and 1 of material 8 with no lot, shown as 0.
        assertEquals("4 7 901 301 DR-1|1 8 0 301 DR-1", rows(purIn.get(0), "srcbillid", "srcbillnumber"));
        assertEquals("2 8 0 302 DR-2", rows(purIn.get(1), "srcbillid", "srcbillnumber"));
        List<DynamicObject> channelIn = bills("ococic_channelinbill");
        assertEquals(1, channelIn.size());
        assertEquals("C", channelIn.get(0).getString("billstatus"));
        // The channel in-bill names its source through sourceid and sourcecode instead of
        // srcbillid and srcbillnumber.
        assertEquals("1 9 0 303 DR-3", rows(channelIn.get(0), "sourceid", "sourcecode"));
    }

    /** Each target row as "qty material lot sourceId sourceNo", joined by "|". */
    private static String rows(DynamicObject bill, String idField, String noField) {
        return bill.getDynamicObjectCollection("billentry").stream().map(r -> r.getBigDecimal("qty").toPlainString()
            + " " + r.getLong("material_id") + " " + r.getLong("lot_id") + " " + r.getString(idField) + " "
            + r.getString(noField)).collect(Collectors.joining("|"));
    }

    @Test
    void signGivesEachRecordOfAGroupWithNothingSignedAnError() {
        // Quantity 0 leaves record 303's only row with nothing signed.
        load("\"materialid\": {\"id\": 8},", 0);
        OperationResult result = run("sign");
        assertFalse(result.isSuccess());
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        assertEquals(1, infos.size());
        assertEquals("signerrorcode_001", ((OperateErrorInfo) infos.get(0)).getErrorCode());
        // Only 303 gets an error; the message starts with its bill number and a colon.
        assertEquals(303L, infos.get(0).getPkValue());
        assertTrue(infos.get(0).getMessage().startsWith("DR-3:"));
        assertEquals(0, bills("ococic_channelinbill").size());
        // The failed record blocks only its own channel in-bill, while 301 and 302 still produce
        // purchase in-bills.
        assertEquals(2, bills("im_purinbill").size());
    }

    @Test
    void signTakesARecordThatFailsConversionOutOfTheSuccessKeys() {
        // An empty fragment leaves row 3021 without a material.
        load("", 1);
        OperationResult result = run("sign");
        assertFalse(result.isSuccess());
        // 302 is dropped from the success keys, while 301 and 303 stay.
        assertEquals(List.of(301L, 303L), result.getSuccessPkIds());
        assertEquals(302L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        // The message has the form "billno: row id has no material".
        assertEquals("DR-2: row 3021 has no material", result.getAllErrorOrValidateInfo().get(0).getMessage());
        // Only 301's purchase in-bill is created; 302 produces none.
        assertEquals(List.of(301L), bills("im_purinbill").stream().map(b -> b.getDynamicObjectCollection("billentry")
            .get(0).getLong("srcbillid")).collect(Collectors.toList()));
    }

    @Test
    void confirmAndCancelRunTheSaleOrdersDeliveryCompleteOperationsAndOtherKeysNone() {
        load("\"materialid\": {\"id\": 8},", 1);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The sale-order calls are checked through what they print to standard error, so that
        // output is captured.
        System.setErr(new PrintStream(log, true));
        try {
            assertTrue(run("confirmdelivery").isSuccess());
            assertTrue(run("cancelconfirm").isSuccess());
            // Calling the plug-in directly with operation key save is expected to print no
            // sale-order line, which is why exactly two lines are expected.
            new DeliveryServiceConfirmDeliveryOpPlugin().endOperationTransaction(new EndOperationTransactionArgs("save",
                new DynamicObject[]{DataStore.get("ocbsoc_delivery_record", 301L)}));
        } finally {
            // Restored in finally, so a failing assertion does not leave standard error
            // redirected.
            System.setErr(err);
        }
        // The rows point to sale orders 101, 101, 102, 102 and 102, yet each operation should run
        // once, on the distinct keys 101 and 102.
        String keys = " ocbsoc_saleorder success=true keys=[101, 102] messages=0";
        assertEquals(List.of("deliverycomplete" + keys, "canceldeliverycomplete" + keys), log.toString().lines()
            .filter(line -> line.contains("ocbsoc_saleorder")).map(line -> line.substring(line.indexOf("Helper ") + 7))
            .collect(Collectors.toList()));
    }
}
