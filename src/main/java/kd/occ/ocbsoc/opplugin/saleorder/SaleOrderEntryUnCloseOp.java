/*
 * Reopens selected sale order entry rows and passes the reopened entry ids to a rebate helper
 * within the transaction. In beforeExecuteOperationTransaction each selected entry is stored as a
 * row holding its order's primary key, the entry key itementry and its own primary key. These rows
 * are serialised to JSON under the operate option variable selectedrowcollection.
 * beginOperationTransaction must run after that step: it deserialises the rows, collects the entry
 * ids and narrows the entity set to those the helper outcome marks successful.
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
 * 销售订单分录打开
 */
public class SaleOrderEntryUnCloseOp extends OcBaseOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        // Adding the selector list makes those sale order fields load alongside any keys already
        // requested.
        fieldKeys.addAll(SaleOrderUtil.getSaleOrderSelectorList());
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] selectEntryDynObjs = e.getDataEntities();
        if(!CommonUtils.isNull(selectEntryDynObjs)){
            ListSelectedRowCollection rowList  = new ListSelectedRowCollection();
            for(DynamicObject entryDynObj : selectEntryDynObjs){
                // The incoming entities are entry rows, so the order key is taken from each row's
                // parent rather than from the row itself.
                ListSelectedRow row = new ListSelectedRow(((DynamicObject)entryDynObj.getParent()).getPkValue());
                row.setEntryEntityKey("itementry");
                row.setEntryPrimaryKeyValue(entryDynObj.getPkValue());
                rowList.add(row);
            }
            // The JSON string carries the selection across to the transaction step, since that
            // step reads it only from the operate option. If no entries were selected, the
            // variable is never set.
            operateOption.setVariableValue("selectedrowcollection", SerializationUtils.toJsonString(rowList));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if(operateOption.containsVariable("selectedrowcollection")){
            DynamicObject[] orderDynObjs = e.getDataEntities();
            ListSelectedRowCollection rowList  = SerializationUtils.fromJsonString(
                    operateOption.getVariableValue("selectedrowcollection"),
                    ListSelectedRowCollection.class);
            // The entry primary keys alone are converted to Long. Three selected entries give a
            // list of three ids, even when they belong to one order.
            List<Long> entryIdList = rowList.stream().map(o -> Convert.toLong(o.getEntryPrimaryKeyValue())).collect(Collectors.toList());
            OperationResult operationResult = SaleOrderHelper.releaseRebateAccountByEntryUnClose(orderDynObjs, entryIdList);
            // The list returned from this plugin's operationResult, the helper result and the
            // orders becomes the new entity set, so failed orders stop here.
            List<DynamicObject>  successDynObjList  = CommonUtils.getOperateSuccessDynObjList(this.operationResult, operationResult,
                    DynamicObjectUtils.convertDynamicObjList(orderDynObjs));
            e.setDataEntities(successDynObjList.toArray(new DynamicObject[successDynObjList.size()]));
        }
        else{
            // An empty array means nothing proceeds when no selection was recorded earlier.
            e.setDataEntities(new DynamicObject[]{});
        }
    }
}
