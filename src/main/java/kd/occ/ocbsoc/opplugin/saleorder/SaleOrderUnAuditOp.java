/*
 * Handles sales order unaudit. When the rebate-amount parameter is on, beginOperationTransaction
 * updates occupied amounts through SaleOrderHelper and narrows the data entities to the orders
 * returned as successful. It then cancels the rebate discount calculation for the orders still in
 * hand. endOperationTransaction releases the inventory reservation results for the entities it
 * receives.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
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
* @Description: 订货订单反审批插件
 *
 *  1、释放用户账户冻结的金额
 */
public class SaleOrderUnAuditOp extends OcBaseOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] orderDynObjs = e.getDataEntities();
        // 释放预留的商品
        List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(orderDynObjs);
        // Releasing happens after the transaction ends, for every entity passed to this hook.
        SaleOrderMatchInventoryHelper.releaseAllotResultByBill(billDynObjList);
    }

    protected void batchUpdateOccupyAmountByUnAudit(DynamicObject[] orderDynObjs) {
        SaleOrderHelper.batchUpdateOccupyAmountByUnAudit(orderDynObjs, false);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.addAll(SaleOrderUtil.getSaleOrderSelectorList());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] orderDynObjs = e.getDataEntities();
        // With the parameter off, no amounts are updated and every order stays in the operation.
        boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
        if (isuserebateamount) {
            OperationResult operationResult = SaleOrderHelper.batchUpdateOccupyAmountByUnAudit(orderDynObjs, false);
            // 更新返利账户
            List<DynamicObject> successDynObjList = CommonUtils.getOperateSuccessDynObjList(this.operationResult,
                operationResult, DynamicObjectUtils.convertDynamicObjList(orderDynObjs));
            // Orders the update did not return are removed from the data entities.
            orderDynObjs = successDynObjList.toArray(new DynamicObject[successDynObjList.size()]);

            e.setDataEntities(orderDynObjs);
        }
        
        // 取消返利计算
        SaleOrderHelper.cancelCalRecDiscount(orderDynObjs);
    }
}
