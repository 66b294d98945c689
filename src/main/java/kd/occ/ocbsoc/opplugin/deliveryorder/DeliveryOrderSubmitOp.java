/*
 * Applies a submitted picking bill to its source sales orders inside the operation transaction.
 * onPreparePropertys first makes sure each bill line carries its order links and quantities.
 * beginOperationTransaction then takes three steps in order: it adds the pick quantities to the
 * order sub-entry totals, then to the order entry totals with a recomputed entry status, then to
 * the order header sum with a recomputed header status. All writes are batched SQL on the DRP
 * route. Each status is derived in SQL from totals stored by the preceding batch, so each quantity
 * batch has to run before its status statement.
 */
package kd.occ.ocbsoc.opplugin.deliveryorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.occ.ocbase.common.constants.DBRouteConst;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;

/**
 * 拣货单提交插件
 */
public class DeliveryOrderSubmitOp extends OcBaseOperationServicePlugIn {

    /**
     * Sign switch for every quantity parameter in this class: true adds the bill quantities, false
     * subtracts them.
     */
    protected boolean isAddQty() {
        return true;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The methods below read orderdetailid, orderid, orderentryid, deliveryqty and
        // deliverybaseqty from each line, so these keys must stay in the list.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("orderdetailid");
        fieldKeys.add("orderid");
        fieldKeys.add("orderentryid");
        fieldKeys.add("deliveryqty");
        fieldKeys.add("deliverybaseqty");
        fieldKeys.add("olddeliveryqty");
        fieldKeys.add("olddeliverybaseqty");
        fieldKeys.add("orderbillno");
        fieldKeys.add(String.join(".", "entryentity", "seq"));
        fieldKeys.add("billno");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] billDynObjs = e.getDataEntities();
        if (CommonUtils.isNull(billDynObjs)) {
            return;
        }

        // 修改订单子分录中已拣货数量
        this.updateSubEntryPickingQty(billDynObjs);

        // 修改订单明细已拣货数量
        this.updateEntryPickingQty(billDynObjs);

        // 修改订单拣货状态
        this.updatePickingStatus(billDynObjs);
    }

    /**
     * 更新订单子分录中已拣货数量
     * 
     * @param billDynObjs 单据数据包
     */
    private void updateSubEntryPickingQty(DynamicObject[] billDynObjs) {
        String sql = "UPDATE T_OCBSOC_ORDERSUBENTRY_R "
                + "SET FTOTALPICKINGQTY=FTOTALPICKINGQTY+?,FTOTALPICKINGBASEQTY=FTOTALPICKINGBASEQTY+? " + "WHERE FDETAILID=?";
        List<Object[]> paramsList = new ArrayList<>(100);
        for (DynamicObject billDynObj : billDynObjs) {
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDynObj : entryColl) {
                // Unlike the save plugin, this sends the full line quantity rather than a delta
                // against olddeliveryqty, and every line produces a row, even one with zero
                // quantity.
                Object[] paramObj = new Object[3];

                // 拣货数量
                BigDecimal qty = entryDynObj.getBigDecimal("deliveryqty");
                paramObj[0] = this.isAddQty() ? qty : qty.negate(); // 提交为正数，撤销为负数
                // 基本单位拣货数量
                BigDecimal baseqty = entryDynObj.getBigDecimal("deliverybaseqty");
                paramObj[1] = this.isAddQty() ? baseqty : baseqty.negate(); // 提交为正数，撤销为负数
                // 订单明细ID
                paramObj[2] = entryDynObj.getLong("orderdetailid");

                paramsList.add(paramObj);
            }
        }

        // The batch is skipped when no bill has any lines.
        if (!CommonUtils.isNull(paramsList)) {
            DB.executeBatch(DBRouteConst.DRP, sql, paramsList);
        }
    }

    /**
     * 修改订单明细已拣货数量
     * 
     * @param billDynObjs 单据数据包
     */
    private void updateEntryPickingQty(DynamicObject[] billDynObjs) {
        String sql = "UPDATE T_OCBSOC_ORDERENTRY_R "
                + "SET FTOTALPICKINGQTY=FTOTALPICKINGQTY+?,FTOTALPICKINGBASEQTY=FTOTALPICKINGBASEQTY+? " + "WHERE FENTRYID=?";
        List<Object[]> paramsList = new ArrayList<>(100);
        Set<Long> orderEntryIdSet = new HashSet<>(100);
        for (DynamicObject billDynObj : billDynObjs) {
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDynObj : entryColl) {
                Object[] paramObj = new Object[3];

                // 拣货数量
                BigDecimal qty = entryDynObj.getBigDecimal("deliveryqty");
                paramObj[0] = this.isAddQty() ? qty : qty.negate(); // 提交为正数，撤销为负数
                // 基本单位拣货数量
                BigDecimal baseqty = entryDynObj.getBigDecimal("deliverybaseqty");
                paramObj[1] = this.isAddQty() ? baseqty : baseqty.negate(); // 提交为正数，撤销为负数
                // 订单分录ID
                paramObj[2] = entryDynObj.getLong("orderentryid");

                // Rows are keyed on the order entry id, so two bill lines from the same order
                // entry each add their quantity to that one entry row.
                paramsList.add(paramObj);

                orderEntryIdSet.add(entryDynObj.getLong("orderentryid"));
            }
        }

        if (!CommonUtils.isNull(paramsList)) {
            DB.executeBatch(DBRouteConst.DRP, sql, paramsList);
        }

        // Without order entries there is no status to update, and an empty IN list is not valid SQL.
        if (CommonUtils.isNull(orderEntryIdSet)) {
            return;
        }
        // 修改拣货状态，两处 IN 条件各用一份分录ID
        StringBuilder updateSql = new StringBuilder();
        // paramsList is cleared and reused to hold a single row for the status statement. The id
        // list holds the set twice because the SQL has two IN lists, each with size placeholders:
        // ids {5, 9} give the row [5, 9, 5, 9].
        int size = orderEntryIdSet.size();
        paramsList.clear();
        List<Long> orderEntryIdList = new ArrayList<>(orderEntryIdSet);
        orderEntryIdList.addAll(orderEntryIdSet);
        paramsList.add(orderEntryIdList.toArray());
        boolean isMultiplePicking = SysParamsUtil.isMultiplePicking();
        // Status comes from the stored base-unit total against the approved base quantity. With
        // approved 10, a total of 4 gives "B" when multiple picking is on and "C" otherwise; 0
        // gives "D", 10 or more gives "C", and a negative total falls through to "D". ISNULL turns
        // a null result into "D".
        updateSql.append("UPDATE T_OCBSOC_ORDERENTRY_R T SET FPICKINGSTATUS=(")
                .append("SELECT ISNULL(TT.FPICKINGSTATUS,'D') FROM ")
                .append(" (SELECT T1.FENTRYID,CASE WHEN T1.FTOTALPICKINGBASEQTY > 0 AND T1.FTOTALPICKINGBASEQTY < T2.FAPPROVEBASEQTY THEN ")
                .append(isMultiplePicking ? "'B'" : "'C'")
                .append(" ELSE CASE WHEN T1.FTOTALPICKINGBASEQTY = 0 THEN 'D' ELSE CASE WHEN T1.FTOTALPICKINGBASEQTY >= T2.FAPPROVEBASEQTY THEN 'C' ELSE 'D' END END ")
                .append(" END FPICKINGSTATUS ");
        updateSql.append(" FROM T_OCBSOC_ORDERENTRY_R T1").append(" INNER JOIN T_OCBSOC_ORDERENTRY T2")
                .append(" ON T1.FENTRYID=T2.FENTRYID").append(" WHERE T1.FENTRYID IN ").append(CommonUtils.getSqlInStr(size))
                .append(" ) TT WHERE T.FENTRYID=TT.FENTRYID")
                .append(") WHERE T.FENTRYID IN ").append(CommonUtils.getSqlInStr(size));
        DB.executeBatch(DBRouteConst.DRP, updateSql.toString(), paramsList);
    }

    /**
     * 更新订单中的总拣货数量、拣货状态
     * 
     * @param billDynObjs 单据数据包
     */
    private void updatePickingStatus(DynamicObject[] billDynObjs) {
        String sql = "UPDATE T_OCBSOC_ORDER_F " + "SET FSUMPICKINGQTY=FSUMPICKINGQTY+? " + "WHERE FID=?";
        Set<Long> orderIdSet = new HashSet<>(100);
        List<Object[]> paramsList = new ArrayList<>(100);
        for (DynamicObject billDynObj : billDynObjs) {
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("entryentity");
            // Lines are grouped per order so that each order gets one row with the summed
            // deliveryqty: lines of order 7 with 3 and 2 add 5 to FSUMPICKINGQTY. The base
            // quantity is not used here.
            Map<Long, List<DynamicObject>> map = entryColl.stream()
                    .collect(Collectors.groupingBy(obj -> obj.getLong("orderid")));
            for (Map.Entry<Long, List<DynamicObject>> mapEntry : map.entrySet()) {
                Object[] paramObj = new Object[2];

                // 拣货数量
                BigDecimal qty = mapEntry.getValue().stream().map(obj -> obj.getBigDecimal("deliveryqty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                paramObj[0] = this.isAddQty() ? qty : qty.negate(); // 提交为正数，撤销为负数
                // 订单ID
                paramObj[1] = mapEntry.getKey();

                paramsList.add(paramObj);

                orderIdSet.add(mapEntry.getKey());
            }
        }

        if (!CommonUtils.isNull(paramsList)) {
            DB.executeBatch(DBRouteConst.DRP, sql, paramsList);
        }

        // 修改拣货状态
        StringBuilder updateSql = new StringBuilder();
        int size = orderIdSet.size();
        paramsList.clear();
        // All order ids go into one parameter row that fills the size placeholders of the single
        // IN list.
        paramsList.add(orderIdSet.toArray());
        // Compares the updated header sum with FSUMQTY. With FSUMQTY 10, a sum of 4 gives "B"
        // whatever the multiple-picking setting, 0 gives "D", 10 or more gives "C", and a negative
        // sum gives "D".
        updateSql.append("UPDATE T_OCBSOC_ORDER_F SET").append(" FPICKINGSTATUS=")
                .append(" CASE WHEN FSUMPICKINGQTY > 0 AND FSUMPICKINGQTY < FSUMQTY THEN'B'")
                .append(" ELSE CASE WHEN FSUMPICKINGQTY = 0 THEN 'D' ELSE ")
                .append(" CASE WHEN FSUMPICKINGQTY >= FSUMQTY THEN 'C' ELSE 'D' END END ").append(" END")
                .append(" WHERE FID IN ").append(CommonUtils.getSqlInStr(size));
        DB.executeBatch(DBRouteConst.DRP, updateSql.toString(), paramsList);
    }
}
