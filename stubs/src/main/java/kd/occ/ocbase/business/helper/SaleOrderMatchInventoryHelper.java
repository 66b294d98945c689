/*
 * Base-library replacement (kd.occ.ocbase): inventory of other modules. Stock is stored as ocic_inventory
 * bills, one per location (references item, stockorg, warehouse) with the on-hand quantity qty in the
 * base unit; reservations as ocic_reserve bills (billid, billno, entryid of the order row, the location's
 * references and qty). A location can still sell its on-hand quantity less what it has reserved.
 * Locations are matched exactly: a plan row without warehouse is served by stock held without one.
 */
package kd.occ.ocbase.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.enums.ControlType;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchResultVO;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class SaleOrderMatchInventoryHelper {

    private static final String INVENTORY = "ocic_inventory";
    private static final String RESERVE = "ocic_reserve";

    /**
     * Reserves each order's reserve rows (reserveitementry) at their locations, order by order, after
     * dropping what the order held before. All or nothing per order: when a row asks more than its
     * location can still sell, nothing of that order is reserved. One result per order: billId,
     * billNo and subParamList, one entry per reserve row with entrySeq (its item row's seq),
     * allotControlType (the sale org's ControlType code) and errorMessage (empty when it fits).
     */
    public static List<JSONObject> reserveAllotResultByBill(List<DynamicObject> orders) {
        List<JSONObject> results = new ArrayList<>(orders.size());
        for (DynamicObject order : orders) {
            long orderId = DynamicObjectUtils.getPkValue(order);
            deleteReserves(List.of(orderId));
            Map<String, BigDecimal> sellable = getQtyMap(Set.of());
            Map<String, BigDecimal> asked = new HashMap<>();
            JSONArray subParams = new JSONArray();
            ControlType controlType = CustomerParamsUtil.getAllotControlType(DynamicObjectUtils.getPkValue(order, "saleorgid"));
            boolean isEnough = true;
            for (DynamicObject row : order.getDynamicObjectCollection("reserveitementry")) {
                String key = getKey(row, "itemid", "stockorgid", "warehouseid");
                BigDecimal qty = asked.merge(key, row.getBigDecimal("baseqty"), BigDecimal::add);
                BigDecimal available = sellable.getOrDefault(key, BigDecimal.ZERO);
                JSONObject subParam = new JSONObject();
                subParam.put("entrySeq", row.getInt("entryseq"));
                subParam.put("allotControlType", controlType == null ? null : controlType.toString());
                subParam.put("errorMessage", qty.compareTo(available) > 0 ? MessageFormat.format("可销量不足（可销{0}，需要{1}）",
                    available.stripTrailingZeros().toPlainString(), qty.stripTrailingZeros().toPlainString()) : "");
                isEnough = isEnough && qty.compareTo(available) <= 0;
                subParams.add(subParam);
            }
            if (isEnough) {
                for (DynamicObject row : order.getDynamicObjectCollection("reserveitementry")) {
                    DynamicObject reserve = BusinessDataServiceHelper.newDynamicObject(RESERVE);
                    reserve.set("billid", orderId);
                    reserve.set("billno", order.getString("billno"));
                    reserve.set("entryid", row.getLong("entryid"));
                    DynamicObjectUtils.setDynamicObjectLPkValue(reserve, "item", DynamicObjectUtils.getPkValue(row, "itemid"));
                    DynamicObjectUtils.setDynamicObjectLPkValue(reserve, "stockorg", DynamicObjectUtils.getPkValue(row, "stockorgid"));
                    DynamicObjectUtils.setDynamicObjectLPkValue(reserve, "warehouse", DynamicObjectUtils.getPkValue(row, "warehouseid"));
                    reserve.set("qty", row.getBigDecimal("baseqty"));
                    DataStore.save(reserve);
                }
            }
            JSONObject result = new JSONObject();
            result.put("billId", orderId);
            result.put("billNo", order.getString("billno"));
            result.put("subParamList", subParams);
            results.add(result);
        }
        return results;
    }

    /** Gives back everything the orders hold reserved. */
    public static void releaseAllotResultByBill(List<DynamicObject> orders) {
        deleteReserves(orders.stream().map(DynamicObjectUtils::getPkValue).collect(Collectors.toList()));
    }

    /**
     * Checks each item row's delivery-plan rows that name a stock org (sub_baseqty at sub_stockorgid,
     * sub_warehouseid) against the stock, the rows of all orders taken together in their order;
     * reservations these orders hold do not count against them. One result per item row with plan rows (combined goods left out),
     * keyed by the row's id: sellable quantity (queryAllotStatus) and on-hand stock (entityInvStatus)
     * each NO_ENOUGH when any of its plan rows goes beyond it.
     */
    public static List<InventoryMatchResultVO> verifyInventoryEnoughByBill(List<DynamicObject> orders) {
        Map<String, BigDecimal> sellable = getQtyMap(orders.stream().map(DynamicObjectUtils::getPkValue).collect(Collectors.toSet()));
        Map<String, BigDecimal> onHand = getQtyMap(null);
        Map<String, BigDecimal> asked = new HashMap<>();
        List<InventoryMatchResultVO> results = new ArrayList<>();
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("itementry")) {
                if (isCombineGoods(row) || row.getDynamicObjectCollection("subentryentity").isEmpty()) {
                    continue;
                }
                boolean allotEnough = true;
                boolean entityEnough = true;
                for (DynamicObject subRow : row.getDynamicObjectCollection("subentryentity")) {
                    if (DynamicObjectUtils.getPkValue(subRow, "sub_stockorgid") == 0L) {
                        continue;
                    }
                    String key = getKey(row, subRow);
                    BigDecimal qty = asked.merge(key, subRow.getBigDecimal("sub_baseqty"), BigDecimal::add);
                    allotEnough = allotEnough && qty.compareTo(sellable.getOrDefault(key, BigDecimal.ZERO)) <= 0;
                    entityEnough = entityEnough && qty.compareTo(onHand.getOrDefault(key, BigDecimal.ZERO)) <= 0;
                }
                InventoryMatchResultVO result = new InventoryMatchResultVO();
                result.setCustomerKey(String.valueOf(DynamicObjectUtils.getPkValue(row)));
                result.setQueryAllotStatus(allotEnough ? InventoryMatchStatusEnum.ENOUGH : InventoryMatchStatusEnum.NO_ENOUGH);
                result.setEntityInvStatus(entityEnough ? InventoryMatchStatusEnum.ENOUGH : InventoryMatchStatusEnum.NO_ENOUGH);
                results.add(result);
            }
        }
        return results;
    }

    /**
     * The stock location for a row of the item asking baseQty: the first stored location that can
     * still sell it all, else the one that can sell the most; null when the item is stocked nowhere.
     */
    public static DynamicObject matchInventory(long itemId, BigDecimal baseQty) {
        Map<String, BigDecimal> sellable = getQtyMap(Set.of());
        DynamicObject best = null;
        for (DynamicObject inv : DataStore.query(INVENTORY, new QFilter("item", "=", itemId).toArray())) {
            BigDecimal qty = sellable.getOrDefault(getKey(inv, "item", "stockorg", "warehouse"), BigDecimal.ZERO);
            if (qty.compareTo(baseQty) >= 0) {
                return inv;
            }
            if (best == null || qty.compareTo(sellable.get(getKey(best, "item", "stockorg", "warehouse"))) > 0) {
                best = inv;
            }
        }
        return best;
    }

    /** Whether the row is a combined-goods row, which holds no stock of its own. */
    public static boolean isCombineGoods(DynamicObject row) {
        return GoodsTypeEnum.COMBINEGOODS.getValue().equals(DynamicObjectUtils.getStrPkValue(row.getDynamicObject("itemid"), "itemtypeid"));
    }

    /** Per location, the on-hand quantity less the reservations of bills not in exceptBillIds; on-hand alone for null. */
    private static Map<String, BigDecimal> getQtyMap(Collection<Long> exceptBillIds) {
        Map<String, BigDecimal> map = new HashMap<>();
        DataStore.query(INVENTORY, null).forEach(inv -> map.merge(getKey(inv, "item", "stockorg", "warehouse"), inv.getBigDecimal("qty"), BigDecimal::add));
        if (exceptBillIds != null) {
            DataStore.query(RESERVE, null).stream().filter(reserve -> !exceptBillIds.contains(reserve.getLong("billid")))
                .forEach(reserve -> map.merge(getKey(reserve, "item", "stockorg", "warehouse"), reserve.getBigDecimal("qty").negate(), BigDecimal::add));
        }
        return map;
    }

    private static void deleteReserves(List<Long> billIds) {
        DataStore.query(RESERVE, new QFilter("billid", "in", billIds).toArray()).forEach(reserve -> DataStore.delete(RESERVE, reserve.getPkValue()));
    }

    private static String getKey(DynamicObject obj, String item, String stockOrg, String warehouse) {
        return DynamicObjectUtils.getPkValue(obj, item) + "_" + DynamicObjectUtils.getPkValue(obj, stockOrg) + "_"
            + DynamicObjectUtils.getPkValue(obj, warehouse);
    }

    private static String getKey(DynamicObject row, DynamicObject subRow) {
        return DynamicObjectUtils.getPkValue(row, "itemid") + "_" + DynamicObjectUtils.getPkValue(subRow, "sub_stockorgid") + "_"
            + DynamicObjectUtils.getPkValue(subRow, "sub_warehouseid");
    }
}
