/*
 * Runs the sign operation on delivery records. Before the transaction, updateDeliveryRecord
 * rebuilds serial-number main files from each detail row's existing lot and saves the records.
 * After the transaction, records are split by pursalemodel, and detail rows with a positive
 * this-sign quantity are converted through BOTP into purchase in-bills or channel in-bills. The
 * generated bills are then auto-audited. Conversion and audit errors are merged into this plugin's
 * operation result, and the ids they carry are removed from the success list.
 */
package kd.occ.ocbsoc.opplugin.delivery;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.BotpHelper;
import kd.occ.ocbase.common.enums.PurSaleModelEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.handle.DeliveryRecordHandler;

public class DeliveryRecordSignPlugin extends OcBaseOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] deliverRecords = e.getDataEntities();
        // Only null is guarded here; an empty array still reaches updateDeliveryRecord.
        if (deliverRecords == null) {
            return;
        }
        updateDeliveryRecord(deliverRecords);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        DynamicObject[] deliverRecords = e.getDataEntities();
        if (deliverRecords == null) {
            return;
        }
        List<DynamicObject> purInDynObjList = new ArrayList<>(10);
        List<DynamicObject> channelInDynObjList = new ArrayList<>(10);
        // org-sale models push to purchase in-bills, all others to channel in-bills
        for (DynamicObject dynObj : deliverRecords) {

            // Only the two org-sale models go to purchase in-bills; every other value, including
            // an empty one, falls to the channel branch.
            if (PurSaleModelEnum.SUBSTEP_ORG_SALE.getValue().equals(dynObj.getString("pursalemodel"))
                || PurSaleModelEnum.SYNC_ORG_SALE.getValue().equals(dynObj.getString("pursalemodel"))) {
                purInDynObjList.add(dynObj);
            } else {
                channelInDynObjList.add(dynObj);
            }
        }
        if (!CommonUtils.isNull(purInDynObjList)) {
            // This call can already add per-record errors to this.operationResult when no row in
            // the group has a positive sign quantity.
            List<ListSelectedRow> needPushRowList = getNeedPushSelectedRowList(purInDynObjList);

            OperationResult pushOperationResult = new OperationResult();
            // Conversion errors are collected into pushOperationResult rather than thrown, so the
            // audit step still runs on whatever bills were produced.
            List<DynamicObject> purInBillList = BotpHelper
                .getConvertResultBill(needPushRowList, "ocbsoc_delivery_record", "im_purinbill",
                    "1047911093026233344", pushOperationResult);
            // The audit links each generated bill back through the billentry fields srcbillid and
            // srcbillnumber, which are the source-link fields of the purchase in-bill.
            OperationResult operationResult = BotpHelper
                .autoAditConvertDestBill("im_purinbill", purInBillList, "billentry", "srcbillid",
                    "srcbillnumber");
            // Audit results are folded into the push result first so that the failed-id list below
            // covers both conversion and audit errors.
            pushOperationResult.mergeOperateResult(operationResult);
            this.operationResult.mergeOperateResult(pushOperationResult);
            if (!CommonUtils.isNull(this.operationResult.getSuccessPkIds())) {
                // For example, if records 11 and 12 were signed and conversion reported an error
                // carrying pk 12, only 11 stays in the success ids.
                List<Object> failedBillIdList = pushOperationResult.getAllErrorOrValidateInfo().stream()
                    .map(obj -> obj.getPkValue()).collect(Collectors.toList());
                this.operationResult.getSuccessPkIds().removeAll(failedBillIdList);
            }
        }
        if (!CommonUtils.isNull(channelInDynObjList)) {
            List<ListSelectedRow> needPushRowList = getNeedPushSelectedRowList(channelInDynObjList);
            OperationResult pushOperationResult = new OperationResult();
            List<DynamicObject> channelInBillList = BotpHelper
                .getConvertResultBill(needPushRowList, "ocbsoc_delivery_record", "ococic_channelinbill",
                    "1125282269960051712", pushOperationResult);
            // The channel in-bill uses sourceid and sourcecode as its source-link fields instead
            // of the purchase in-bill's srcbillid and srcbillnumber.
            OperationResult operationResult = BotpHelper
                .autoAditConvertDestBill("ococic_channelinbill", channelInBillList, "billentry", "sourceid",
                    "sourcecode");
            pushOperationResult.mergeOperateResult(operationResult);
            this.operationResult.mergeOperateResult(pushOperationResult);
            if (!CommonUtils.isNull(this.operationResult.getSuccessPkIds())) {
                List<Object> failedBillIdList = pushOperationResult.getAllErrorOrValidateInfo().stream()
                    .map(obj -> obj.getPkValue()).collect(Collectors.toList());
                this.operationResult.getSuccessPkIds().removeAll(failedBillIdList);
            }
        }
    }

    /**
     * Builds one selected row per deliverydetail entry whose thissignbotpqty is above zero, keyed
     * by the parent record's pk and the entry pk, which is the form BOTP conversion expects.
     * Errors are added only when the whole group yields no row. A record whose rows are all zero
     * gets no error and is simply not pushed if another record in the group has a positive row.
     */
    private List<ListSelectedRow> getNeedPushSelectedRowList(List<DynamicObject> deliveryRecordList) {

        List<ListSelectedRow> needPushRowList = new ArrayList<>(deliveryRecordList.size() * 20);
        for (DynamicObject billDynObj : deliveryRecordList) {
            DynamicObjectCollection billEntryColl = billDynObj.getDynamicObjectCollection("deliverydetail");
            for (DynamicObject entryDynObj : billEntryColl) {
                // Zero and negative sign quantities are both skipped, so only rows actually being
                // signed are converted.
                if (entryDynObj.getBigDecimal("thissignbotpqty").compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                ListSelectedRow srcBill = new ListSelectedRow(((DynamicObject) entryDynObj.getParent()).getPkValue());
                srcBill.setEntryEntityKey("deliverydetail");
                srcBill.setEntryPrimaryKeyValue(entryDynObj.getPkValue());
                needPushRowList.add(srcBill);
            }
        }

        if (needPushRowList.isEmpty()) {
            // The {0} slot at the front takes the record's bill number.
            String errorMessages = "{0}:".concat("\u672c\u6b21\u7b7e\u6536\u6570\u91cf\u4e0d\u80fd\u4e3a0\u3002");

            for (DynamicObject billDynObj : deliveryRecordList) {
                // Each error is bound to the record's pk, which lets the failed-id removal in
                // afterExecuteOperationTransaction drop that record from the success list.
                OperateErrorInfo errorInfo = new OperateErrorInfo("signerrorcode_001", ErrorLevel.Error,
                    billDynObj.getPkValue());
                errorInfo.setMessage(
                    MessageFormat.format(errorMessages, billDynObj.getString("billno"), errorMessages));
                this.operationResult.addErrorInfo(errorInfo);
            }
        }

        return needPushRowList;
    }

    /**
     * Rebuilds the lot map in the shape batchCreateItemSnMainFile takes, but from lots already
     * stored on the detail rows instead of creating new ones. For example, a row with lotnumber
     * "L01", pk 1001 and ociclot pk 55 gives the entry "L01_1001" → 55.
     */
    private void updateDeliveryRecord(DynamicObject[] deliverRecords) {

        List<DynamicObject> deliverList = new ArrayList<>(deliverRecords.length);
        Map<Object, Object> lotMap = new HashMap<>(20);
        for (DynamicObject deliveryRecord : deliverRecords) {
            deliverList.add(deliveryRecord);
            DynamicObjectCollection billEntryColl = deliveryRecord.getDynamicObjectCollection("deliverydetail");
            for (DynamicObject entryDynObj : billEntryColl) {
                lotMap.put(StringUtils.join("_", new Object[]{entryDynObj.getString("lotnumber"),
                        DynamicObjectUtils.getPkValue(entryDynObj)}),
                    DynamicObjectUtils.getPkValue(entryDynObj, "ociclot"));
            }
        }

        if (!CommonUtils.isNull(deliverList)) {
            Map<Object, Object> snMainMap = DeliveryRecordHandler.batchCreateItemSnMainFile(deliverList, lotMap);
            DeliveryRecordHandler.setDeliveryBillSnMainFile(deliverList, snMainMap);
            // This runs before the transaction, so a full save is used to write the serial-number
            // references together with the records.
            SaveServiceHelper.save(deliverRecords);
        }

    }
}
