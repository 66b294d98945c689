/*
 * After a delivery service bill is confirmed or has its confirmation cancelled, this plugin
 * collects the sales order ids that the bill's delivery detail rows point to and runs the matching
 * operation on those sales orders. The operation runs once the transaction ends.
 * onPreparePropertys loads the detail entry and its mainbillid field so that
 * endOperationTransaction can read them. confirmdelivery maps to deliverycomplete and
 * cancelconfirm maps to canceldeliverycomplete. Any other operation key sends nothing.
 */
package kd.occ.ocbsoc.opplugin.nb2b;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;

/**
 * <p>功能描述：配送服务确认配送操作插件，确认配送/取消确认时同步更新销售订单的配送完成状态</p>
 */
public class DeliveryServiceConfirmDeliveryOpPlugin extends OcBaseOperationServicePlugIn {

    private static final String OP_CONFIRMDELIVERY = "confirmdelivery"; 
    private static final String OP_CANCELCONFIRM = "cancelconfirm";
    private static final String OP_DELIVERYCOMPLETE = "deliverycomplete";
    private static final String OP_CANCELDELIVERYCOMPLETE = "canceldeliverycomplete";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Without these keys the detail collection and its mainbillid would not be loaded into the
        // data entities that endOperationTransaction reads.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("deliverydetail");
        fieldKeys.add("mainbillid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] billDynObjs = e.getDataEntities();
        if (CommonUtils.isNull(billDynObjs)) {
            return;
        }
        // Ids are not deduplicated, so two detail rows pointing at the same sales order put that
        // id into the array twice.
        List<Long> saleOrderId = new ArrayList<>();
        for (DynamicObject bill : billDynObjs) {
            DynamicObjectCollection entryList = bill.getDynamicObjectCollection("deliverydetail");
            if (entryList != null && !entryList.isEmpty()) {
                saleOrderId.addAll(entryList.stream().map(r -> r.getLong("mainbillid")).collect(Collectors.toList()));
            }
        }
        // No operation is run when none of the bills has delivery detail rows.
        if (!saleOrderId.isEmpty()) {
            if (OP_CONFIRMDELIVERY.equals(e.getOperationKey())) {
                OperationServiceHelper.executeOperate(OP_DELIVERYCOMPLETE, "ocbsoc_saleorder", saleOrderId.toArray(),
                        CommonUtils.getOperateOption());
            } else if (OP_CANCELCONFIRM.equals(e.getOperationKey())) {
                OperationServiceHelper.executeOperate(OP_CANCELDELIVERYCOMPLETE, "ocbsoc_saleorder", saleOrderId.toArray(),
                        CommonUtils.getOperateOption());
            }

        }
        super.endOperationTransaction(e);
    }

}
