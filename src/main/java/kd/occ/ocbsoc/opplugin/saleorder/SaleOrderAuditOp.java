/*
 * Sale order audit plugin. It adds the sale order field list so those fields are loaded, and
 * registers SaleOrderOpValidator. When the rebate-amount system parameter is on, it runs two
 * rebate helper calls inside the transaction before the audit completes. Orders the helper result
 * reports as failed are dropped from the entity set, so the audit continues with only the rest.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;
import kd.occ.ocbsoc.common.util.SaleOrderUtil;
import kd.occ.ocbsoc.opplugin.saleorder.validator.SaleOrderOpValidator;

/**
 * 销售订单审核操作插件
 *
 */
public class SaleOrderAuditOp extends OcBaseOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
       super.endOperationTransaction(e);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Appending keeps any keys already in the framework's list and adds the sale order
        // selector fields.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(SaleOrderUtil.getSaleOrderSelectorList());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new SaleOrderOpValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        //审核解锁返利金额占用 、占用返利余额
        DynamicObject[] orderDynObjs = e.getDataEntities();
        // When the parameter is off, neither helper runs and the entity set stays exactly as
        // loaded.
        boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
        if(isuserebateamount){
            SaleOrderHelper.releaseRebateAccountByRecCheck(orderDynObjs, false);
            OperationResult operationResult = SaleOrderHelper.batchUpdateOccupyAmountByAudit(orderDynObjs, false);
            // The helper's result and this plugin's operationResult are passed with the order
            // list, and the returned list replaces the entity set. The rest of the operation sees
            // only the orders it returns, for example two of three if one failed.
            List<DynamicObject>  successDynObjList  = CommonUtils.getOperateSuccessDynObjList(this.operationResult, operationResult,
                    DynamicObjectUtils.convertDynamicObjList(orderDynObjs));
            orderDynObjs = successDynObjList.toArray(new DynamicObject[successDynObjList.size()]);
            e.setDataEntities(orderDynObjs);
        }
    }
}
