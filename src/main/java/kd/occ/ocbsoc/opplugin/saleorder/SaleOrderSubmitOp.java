/*
 * Reserves inventory and applies rebates when sales orders are submitted.
 * beginOperationTransaction creates reserve entries, asks SaleOrderMatchInventoryHelper to reserve
 * each order, and keeps only orders with no error on a strongly controlled row. Rebate discounts
 * are computed for those orders; when the rebate-amount parameter is on, occupied amounts are
 * updated, and orders not returned by that update lose their discount and are dropped.
 * rollbackOperation reverses the discount calculation for the rolled-back entities.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.enums.ControlType;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;
import kd.occ.ocbsoc.common.util.SaleOrderUtil;

/** 
* @Description: 订货订单提交动作插件 
 * 
 * 1、创建预留分录并进行库存预留，强控时预留失败的订单不提交
 * 2、计算返利，并更新返利占用金额
 *
 */
public class SaleOrderSubmitOp extends OcBaseOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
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

        // 创建预留分录
        SaleOrderBusinessHelper.createReserveEntryColl(orderDynObjs);

        List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(orderDynObjs);

        // Orders rejected here get errors in operationResult and are not passed on to the rebate
        // steps.
        List<DynamicObject> successDynObjList = reserveAllotResultByBill(billDynObjList);
        orderDynObjs = successDynObjList.toArray(new DynamicObject[successDynObjList.size()]);

        // 对预留成功的订单计算返利
        SaleOrderHelper.calRecDiscount(orderDynObjs);

        boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
        // The occupy-amount update is skipped when the parameter is off or no order passed
        // reservation.
        if (isuserebateamount && !CommonUtils.isNull(successDynObjList)) {
            OperationResult operationResult =
                SaleOrderHelper.batchUpdateOccupyAmountBySubmit(successDynObjList.toArray(new DynamicObject[successDynObjList.size()]), false);

            List<DynamicObject> list =
                CommonUtils.getOperateSuccessDynObjList(this.operationResult, operationResult, successDynObjList);
            orderDynObjs = list.toArray(new DynamicObject[list.size()]);
            // After removing the orders kept by the update, successDynObjList holds only the ones
            // it left out, and their discount calculation is reversed.
            successDynObjList.removeAll(list);
            SaleOrderHelper.cancelCalRecDiscount(successDynObjList.toArray(new DynamicObject[successDynObjList.size()]));
        }

        // Only the surviving orders stay in the operation; with the rebate parameter off, these
        // are every order that passed reservation.
        e.setDataEntities(orderDynObjs);
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);

        // 取消返利计算
        SaleOrderHelper.cancelCalRecDiscount(e.dataEntitys);
    }

    private List<DynamicObject> reserveAllotResultByBill(List<DynamicObject> billDynObjList) {
        List<JSONObject> resultJsonList = SaleOrderMatchInventoryHelper.reserveAllotResultByBill(billDynObjList);

        // An empty result list accepts every order unchanged.
        if (CommonUtils.isNull(resultJsonList)) {
            return billDynObjList;
        }

        // Once results exist, an order is kept only if a result names it, so an order with no
        // result entry is dropped without an error.
        List<DynamicObject> successDynObjList = new ArrayList<DynamicObject>(billDynObjList.size());

        for (JSONObject jsonObject : resultJsonList) {
            long orderId = jsonObject.getLongValue("billId");
            String billNo = jsonObject.getString("billNo");
            JSONArray jsonArray = jsonObject.getJSONArray("subParamList");

            boolean isSuccess = true;
            for (Object object : jsonArray) {
                JSONObject subJsonObj = (JSONObject)object;

                String type = subJsonObj.getString("allotControlType");
                // A row's error blocks the order only under the row's strong control, and other
                // control types are ignored.
                if (!ControlType.STRONG_CONTROL.toString().equals(type)) {
                    continue;
                }

                String errorMessages = subJsonObj.getString("errorMessage");
                if (StringUtils.isNotEmpty(errorMessages)) {
                    // For example, bill SO001, entrySeq 2 and error text E give the message
                    // SO001:第2行商品E.
                    errorMessages = MessageFormat.format("{0}:第{1}行商品{2}", billNo, subJsonObj.getString("entrySeq"),
                        errorMessages);
                    OperateErrorInfo errorInfo =
                        new OperateErrorInfo("reservealloterrorcode_001", ErrorLevel.Error, orderId);
                    errorInfo.setMessage(errorMessages);
                    operationResult.addErrorInfo(errorInfo);
                    // Every failing row adds its own error, and one failure is enough to drop the
                    // whole order.
                    isSuccess = false;
                }
            }

            if (isSuccess) {
                for (DynamicObject orderDynObj : billDynObjList) {
                    // Orders are matched by primary key against the orderId read from billId.
                    if (DynamicObjectUtils.getPkValue(orderDynObj) == orderId) {
                        successDynObjList.add(orderDynObj);
                    }
                }
            }

        }
        return successDynObjList;

    }
}
