/*
 * Business-validation operation for sale orders. It registers XSaleOrderOpValidator and loads both
 * sale order selector lists. Inside the transaction it recomputes each order's billstatus, then
 * calls batchUpdateAccountAmountByBizValid. When that call returns a result, it narrows the
 * event's orders to the successful ones.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;
import kd.occ.ocbsoc.common.util.SaleOrderUtil;
import kd.occ.ocbsoc.opplugin.saleorder.validator.XSaleOrderOpValidator;

/**
 * Desc:业务验证
 *
 */
public class XSaleOrderBizValidOp extends OcBaseOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.addAll(SaleOrderUtil.getSaleOrderSelectorList());
		// The X selector list is loaded alongside the base list so both the validator and the
		// account update find their fields.
		fieldKeys.addAll(SaleOrderUtil.getXSaleOrderSelectorList());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] orderDynObjs = e.getDataEntities();
		for (DynamicObject orderDynObj : orderDynObjs) {
			// billstatus is replaced with the value getOrderBillStatus derives before the account
			// update runs, so that update sees the recalculated status rather than the loaded one.
			orderDynObj.set("billstatus", SaleOrderBusinessHelper.getOrderBillStatus(orderDynObj));
		}
		OperationResult operationResult = SaleOrderHelper.batchUpdateAccountAmountByBizValid(orderDynObjs);
		// A null result leaves the event's orders unchanged; only a non-null result is used to
		// drop orders that failed.
		if (operationResult != null) {
			List<DynamicObject> successDynObjList = CommonUtils
					.getOperateSuccessDynObjList(this.operationResult, operationResult, DynamicObjectUtils.convertDynamicObjList(orderDynObjs));
			e.setDataEntities(successDynObjList.toArray(new DynamicObject[successDynObjList.size()]));
		}

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The validator's otherOP runs the rebate balance check only when the op key is
		// "bizvalid".
		e.addValidator(new XSaleOrderOpValidator());
	}

}
