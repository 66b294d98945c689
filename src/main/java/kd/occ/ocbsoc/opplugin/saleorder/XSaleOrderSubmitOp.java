/*
 * Submit operation for sale orders. It loads both sale order selector lists, then inside the
 * transaction calls calRecDiscount on the event's orders. It also has a protected
 * batchUpdateOccupyAmountBySubmit that sends a list of orders to the helper with the flag true and
 * returns only those reported as successful.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;
import kd.occ.ocbsoc.common.util.SaleOrderUtil;

/**
 * Desc:销售订单提交操作服务
 *
 */
public class XSaleOrderSubmitOp extends OcBaseOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.addAll(SaleOrderUtil.getSaleOrderSelectorList());
		fieldKeys.addAll(SaleOrderUtil.getXSaleOrderSelectorList());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}

	/**
	 * 占用金额更新
	 *
	 * @param billDynObjList
	 * @return
	 */
	protected List<DynamicObject> batchUpdateOccupyAmountBySubmit(List<DynamicObject> billDynObjList) {
		// The list is copied into an array for the helper call; an empty list yields an empty
		// array.
		OperationResult operationResult = SaleOrderHelper
				.batchUpdateOccupyAmountBySubmit(billDynObjList.toArray(new DynamicObject[billDynObjList.size()]),true);
		// Maps the helper's per-order result back onto the input list, passing this plug-in's
		// operationResult along, and returns the surviving orders.
		return CommonUtils.getOperateSuccessDynObjList(this.operationResult, operationResult, billDynObjList);
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// Receipt discounts are calculated for every order in the operation, with no filtering;
		// unsubmit reverses this with cancelCalRecDiscount.
		SaleOrderHelper.calRecDiscount(e.getDataEntities());
	}

}
