/*
 * Keeps sales-order picking figures in step with a picking bill when it is saved, or when it runs
 * under the "delete" operation key. Inside the operation transaction it collects signed quantity
 * deltas for each order detail. These come from changed lines and from lines removed since the
 * stored version, and they are applied in one batch update of the order sub-entry table. It then
 * reloads the referenced sales orders and flips their header status and matching entry statuses
 * between "A" and "D". isAddQty, fixed to true here, decides the direction of both the quantity
 * sign and the status flip.
 */
package kd.occ.ocbsoc.opplugin.deliveryorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.constants.DBRouteConst;
import kd.occ.ocbase.common.pagemodel.ocbsoc.OcbsocDeliveryorder;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;

/**
 * 拣货单保存插件
 */
public class DeliveryOrderSaveOp extends OcBaseOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registers the picking-bill validator so that it runs before the transaction logic below.
        e.addValidator(new DeliveryOrderOpValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] billDynObjs = e.getDataEntities();
        // The operation key is checked so that a delete started from the list page still adjusts
        // the orders. Every other list-page operation returns early without touching them.
        boolean isDelete = "delete".equals(e.getOperationKey());
        if ((isFromListPage() && !isDelete) || CommonUtils.isNull(billDynObjs)) {
            return;
        }

        // 修改已拣货数量
        String sql = "UPDATE T_OCBSOC_ORDERSUBENTRY_R "
                + "SET FJOINPICKINGQTY=FJOINPICKINGQTY+?,FJOINPICKINGBASEQTY=FJOINPICKINGBASEQTY+? " + "WHERE FDETAILID=?";
        // These collections are shared by all bills in the batch, so an order or order entry used
        // by several bills is loaded and updated only once.
        Set<Long> orderIdSet = new HashSet<>(100);
        List<Object[]> paramsList = new ArrayList<>(100);
        Set<Long> orderEntryIdSet = new HashSet<>(100);
        for (DynamicObject billDynObj : billDynObjs) {
            paramsList.addAll(this.updateJoinQty(billDynObj));
            if (!isDelete) { // 删除时不用
                paramsList.addAll(this.updateDeleteEntry(billDynObj));
            }

            // 拣货状态
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("entryentity");
            // Ids are taken from every line, not only from lines whose quantity changed, so status
            // is re-mapped for every order the bill references.
            orderIdSet.addAll(entryColl.stream().map(obj -> obj.getLong("orderid")).collect(Collectors.toSet()));
            orderEntryIdSet
                    .addAll(entryColl.stream().map(obj -> obj.getLong("orderentryid")).collect(Collectors.toSet()));
        }

        if (!CommonUtils.isNull(paramsList)) {
            // Each row is (pick quantity delta, base quantity delta, order detail id), matching
            // the three placeholders in sql in that order.
            DB.executeBatch(DBRouteConst.DRP, sql, paramsList);
        }

        // The status mapping below does not read the quantities written above; it only maps the
        // current status codes.
        this.updatePickingStatus(orderIdSet, orderEntryIdSet);
    }

    /**
     * 仅更新拣货数量有变化的明细，其它跳过
     * 
     * @param billDynObj 单据数据包
     * @return 更新数量
     */
    private List<Object[]> updateJoinQty(DynamicObject billDynObj) {
        DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("entryentity");
        List<Object[]> paramsList = new ArrayList<>(entryColl.size());
        for (DynamicObject entryDynObj : entryColl) {
            Object[] paramObj = new Object[3];

            // 拣货数量
            BigDecimal qty = entryDynObj.getBigDecimal("deliveryqty");
            BigDecimal oldqty = entryDynObj.getBigDecimal("olddeliveryqty");
            // Only the difference from olddeliveryqty is sent: deliveryqty 8 with olddeliveryqty 5
            // adds 3 to the order detail.
            qty = qty.subtract(oldqty);
            // A line whose quantity difference is zero produces no row, even if its base-unit
            // difference is nonzero.
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            paramObj[0] = this.isAddQty() ? qty : qty.negate(); // 提交为正数，撤销为负数
            // 基本单位拣货数量
            BigDecimal baseqty = entryDynObj.getBigDecimal("deliverybaseqty");
            BigDecimal oldBaseqty = entryDynObj.getBigDecimal("olddeliverybaseqty");
            baseqty = baseqty.subtract(oldBaseqty);
            paramObj[1] = this.isAddQty() ? baseqty : baseqty.negate(); // 提交为正数，撤销为负数

            // 订单明细ID
            paramObj[2] = entryDynObj.getLong("orderdetailid");

            paramsList.add(paramObj);
        }

        return paramsList;
    }

    /**
     * 已删除的明细，扣减订单的已拣货数量
     * 
     * @param billDynObj 单据数据包
     * @return 订单修改的已拣货数量
     */
    private List<Object[]> updateDeleteEntry(DynamicObject billDynObj) {
        DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("entryentity");
        List<Object[]> paramsList = new ArrayList<>(entryColl.size());
        // A bill id of zero or below has no stored lines to compare against, so an empty list is
        // returned.
        long pickingBillId = billDynObj.getLong("id");
        if (pickingBillId > 0) {
            // Detail ids still present on the bill in memory. Any stored line whose detail id is
            // missing from this set is treated as removed.
            Set<Long> detailIdSet = entryColl.stream().map(obj -> obj.getLong("orderdetailid"))
                    .collect(Collectors.toSet());
            QFilter filter = new QFilter("id", "=", pickingBillId);
            String selectFields = String.join(",", OcbsocDeliveryorder.EF_deliveryqty_query,
                    OcbsocDeliveryorder.EF_deliverybaseqty_query, OcbsocDeliveryorder.EF_orderdetailid_query);
            DynamicObjectCollection pickingDynObjColl = QueryServiceHelper.query("ocbsoc_deliveryorder", selectFields,
                    filter.toArray());
            for (DynamicObject entryDynObj : pickingDynObjColl) {
                long orderDetailId = entryDynObj.getLong(OcbsocDeliveryorder.EF_orderdetailid_query);
                // Example: stored lines exist for details 11 (qty 5) and 12 (qty 3), and the
                // current bill keeps only 11. The result is a single row (-3, -base qty, 12).
                if (detailIdSet.contains(orderDetailId)) {
                    continue;
                }

                Object[] paramObj = new Object[3];

                // 拣货数量
                BigDecimal qty = entryDynObj.getBigDecimal(OcbsocDeliveryorder.EF_deliveryqty_query);
                // This negation ignores isAddQty, so removed lines always subtract.
                paramObj[0] = qty.negate(); // 取反

                // 基本单位拣货数量
                BigDecimal baseqty = entryDynObj.getBigDecimal(OcbsocDeliveryorder.EF_deliverybaseqty_query);
                paramObj[1] = baseqty.negate(); // 取反

                // 订单明细ID
                paramObj[2] = orderDetailId;

                paramsList.add(paramObj);
            }
        }

        return paramsList;
    }

    /**
     * 更新订单来源的拣货状态
     * 
     * @param orderIdSet 订单ID集合
     * @param orderEntryIdSet 订单明细ID集合
     */
    private void updatePickingStatus(Set<Long> orderIdSet, Set<Long> orderEntryIdSet) {
        QFilter filter = new QFilter("id", "in", orderIdSet);
        DynamicObject[] orderDynObjs = BusinessDataServiceHelper.load("ocbsoc_saleorder",
                String.join(",", "id", "pickingstatus", "entrypickingstatus"),
                filter.toArray());
        List<DynamicObject> orderDynList = new ArrayList<>(orderIdSet.size());
        for (DynamicObject orderDynObj : orderDynObjs) {
            // The header status is mapped for every loaded order. Entry status is mapped only for
            // entries whose id came from the bill lines.
            orderDynObj.set("pickingstatus",
                    this.getPickingStatus(orderDynObj.getString("pickingstatus")));
            DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
            for (DynamicObject entryDynObj : entryColl) {
                if (orderEntryIdSet.contains(entryDynObj.getLong("id"))) {
                    entryDynObj.set("entrypickingstatus",
                            this.getPickingStatus(entryDynObj.getString("entrypickingstatus")));
                }
            }
            orderDynList.add(orderDynObj);
        }
        // All loaded orders are saved in one call, including those whose codes stayed the same.
        SaveServiceHelper.update(orderDynList.toArray(new DynamicObject[orderDynList.size()]));
    }

    /**
     * 获取拣货状态
     * 
     * @param pickingStatus 拣货状态
     * @return 拣货状态
     */
    private String getPickingStatus(String pickingStatus) {
        // With isAddQty true, "A" becomes "D"; otherwise "D" becomes "A". Any other code,
        // including null, is returned unchanged.
        if (this.isAddQty()) {
            if ("A".equals(pickingStatus)) {
                return "D";
            }
        } else {
            if ("D".equals(pickingStatus)) {
                return "A";
            }
        }
        return pickingStatus;
    }

    /**
     * 是否增加数量
     * 
     * @return 是/否
     */
    protected boolean isAddQty() {
        // Returning false here reverses the sign of every delta from updateJoinQty and the
        // direction of getPickingStatus.
        return true;
    }
}
