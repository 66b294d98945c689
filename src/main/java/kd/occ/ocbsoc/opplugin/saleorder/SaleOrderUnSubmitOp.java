/*
 * Handles undoing submission of sale orders by hooking the operation's load and transaction steps.
 * Inside the transaction, it first runs when the rebate-amount system parameter is on: it calls
 * batchUpdateOccupyAmountByCancel and keeps only the orders reported as successful. It then calls
 * cancelCalRecDiscount on whatever orders remain. After the transaction it converts the event's
 * orders to a list and passes them to releaseAllotResultByBill.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;
import kd.occ.ocbsoc.common.util.SaleOrderUtil;

/**
 * 销售订单撤销
 */
public class SaleOrderUnSubmitOp extends OcBaseOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		// Adds the sale order selector fields to the keys the operation loads, so the helpers
		// called in the transaction hooks can read them on each order.
		fieldKeys.addAll(SaleOrderUtil.getSaleOrderSelectorList());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] orderDynObjs = e.getDataEntities();
		// releaseAllotResultByBill takes a List, so the event's array is converted first.
		List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(orderDynObjs);
		// 清理配货结果
		SaleOrderMatchInventoryHelper.releaseAllotResultByBill(billDynObjList);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] orderDynObjs = e.getDataEntities();

		// When this parameter is off, nothing is filtered and cancelCalRecDiscount receives every
		// order from the event.
		boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
		if (isuserebateamount) {
			OperationResult operationResult = SaleOrderHelper.batchUpdateOccupyAmountByCancel(orderDynObjs, false);
			// The helper's result is combined with this plug-in's own operationResult to keep only
			// successful orders; for example, 3 orders with 1 failure leave 2.
			List<DynamicObject> successDynObjList = CommonUtils
					.getOperateSuccessDynObjList(this.operationResult, operationResult, DynamicObjectUtils.convertDynamicObjList(orderDynObjs));
			// Reassigned so cancelCalRecDiscount works on the filtered set rather than the
			// original array.
			orderDynObjs = successDynObjList.toArray(new DynamicObject[successDynObjList.size()]);
			// Writing the filtered array back to the event means later steps reading the event see
			// only the orders that succeeded.
			e.setDataEntities(orderDynObjs);

		}

		SaleOrderHelper.cancelCalRecDiscount(orderDynObjs);
	}

}
