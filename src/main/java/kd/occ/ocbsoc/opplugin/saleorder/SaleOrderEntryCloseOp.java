/*
 * Closes selected sale order entry rows and hands the closed entry ids to a rebate helper inside
 * the transaction. beforeExecuteOperationTransaction receives the rows as entries. For each one it
 * records the parent order's primary key, the entry key itementry and the entry's primary key in a
 * ListSelectedRowCollection, stored as JSON in the operate option variable selectedrowcollection.
 * beginOperationTransaction runs afterwards, reads that variable back, derives the entry id list
 * and keeps only the entities the helper outcome leaves as successful.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;
import kd.occ.ocbsoc.common.util.SaleOrderUtil;

/**
 * 销售订单分录关闭
 */
public class SaleOrderEntryCloseOp extends OcBaseOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(SaleOrderUtil.getSaleOrderSelectorList());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Each data entity here is an entry row. Its parent is the order, and the order's key
        // becomes the row's primary key value.
        DynamicObject[] selectEntryDynObjs = e.getDataEntities();
        if(!CommonUtils.isNull(selectEntryDynObjs)){
            ListSelectedRowCollection rowList  = new ListSelectedRowCollection();
            for(DynamicObject entryDynObj : selectEntryDynObjs){
                ListSelectedRow row = new ListSelectedRow(((DynamicObject)entryDynObj.getParent()).getPkValue());
                row.setEntryEntityKey("itementry");
                row.setEntryPrimaryKeyValue(entryDynObj.getPkValue());
                rowList.add(row);
            }
            // Serialising the selection to a string lets it reach the later transaction step
            // through the operate option. For example, two entries of one order give two rows that
            // share the same order key.
            operateOption.setVariableValue("selectedrowcollection", SerializationUtils.toJsonString(rowList));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if(operateOption.containsVariable("selectedrowcollection")){
            // The entities here are passed to the helper as orders together with the recorded
            // entry ids.
            DynamicObject[] orderDynObjs = e.getDataEntities();
            ListSelectedRowCollection rowList  = SerializationUtils.fromJsonString(
                    operateOption.getVariableValue("selectedrowcollection"),
                    ListSelectedRowCollection.class);
            // Only entry keys are used; the order keys stored in the rows are ignored. Each entry
            // key is converted to Long for the helper.
            List<Long> entryIdList = rowList.stream().map(o -> Convert.toLong(o.getEntryPrimaryKeyValue())).collect(Collectors.toList());
            OperationResult operationResult = SaleOrderHelper.releaseRebateAccountByEntryClose(orderDynObjs, entryIdList);
            List<DynamicObject>  successDynObjList  = CommonUtils.getOperateSuccessDynObjList(this.operationResult, operationResult,
                    DynamicObjectUtils.convertDynamicObjList(orderDynObjs));
            e.setDataEntities(successDynObjList.toArray(new DynamicObject[successDynObjList.size()]));
        }
         else{
             // Without the variable no entries were recorded, so the entity set is emptied and no
             // order continues through the operation.
             e.setDataEntities(new DynamicObject[]{});
        }
    }
}
