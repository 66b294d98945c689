/*
 * Undo-submit operation for sale orders. It loads both selector lists, and inside the transaction
 * calls cancelCalRecDiscount on every order in the event. Unlike SaleOrderUnSubmitOp, it does not
 * check the rebate parameter or filter orders first.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import java.util.List;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;
import kd.occ.ocbsoc.common.util.SaleOrderUtil;

/**
 * Desc:销售订单撤销操作服务
 *
 */
public class XSaleOrderUnSubmitOp extends OcBaseOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.addAll(SaleOrderUtil.getSaleOrderSelectorList());
		// Both lists are loaded, matching the submit plug-in, so the discount helper finds the
		// same fields.
		fieldKeys.addAll(SaleOrderUtil.getXSaleOrderSelectorList());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		SaleOrderHelper.cancelCalRecDiscount(e.getDataEntities());
	}

}
