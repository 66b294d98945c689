/*
 * Base-library replacement (kd.occ.ocbase): sale-order services of other modules. Prices are stored as
 * ocdbd_price bills (references org, channel: none serves every channel, item, unit; taxprice); items
 * under sale control as ocdbd_salecontrol bills (references org, channel: none for every channel, item).
 * A sale order's money-use rule is looked up by its settlement org (settleorgid), ordering channel
 * (orderchannelid) and bill date (billdate); a change bill names its original order by sourcebillid.
 */
package kd.occ.ocbase.business.helper.saleorder;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.helper.MoneyUseRuleHelper;
import kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleParam;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class SaleOrderBusinessHelper {

    /**
     * Rebuilds each order's reserve rows (reserveitementry): one per delivery-plan row that names a
     * stock org, with its item row's id (entryid) and seq (entryseq), the plan row's id (subentryid),
     * the item, stockorgid, warehouseid and the quantities qty and baseqty. Combined goods are left out.
     */
    public static void createReserveEntryColl(DynamicObject[] orders) {
        for (DynamicObject order : orders) {
            DynamicObjectCollection reserveRows = order.getDynamicObjectCollection("reserveitementry");
            reserveRows.clear();
            for (DynamicObject entry : order.getDynamicObjectCollection("itementry")) {
                if (SaleOrderMatchInventoryHelper.isCombineGoods(entry)) {
                    continue;
                }
                for (DynamicObject subRow : entry.getDynamicObjectCollection("subentryentity")) {
                    if (DynamicObjectUtils.getPkValue(subRow, "sub_stockorgid") == 0L) {
                        continue;
                    }
                    DynamicObject reserveRow = reserveRows.addNew();
                    reserveRow.set("seq", reserveRows.size());
                    reserveRow.set("entryid", DynamicObjectUtils.getPkValue(entry));
                    reserveRow.set("entryseq", entry.getInt("seq"));
                    reserveRow.set("subentryid", DynamicObjectUtils.getPkValue(subRow));
                    reserveRow.set("itemid", entry.get("itemid"));
                    reserveRow.set("stockorgid", subRow.get("sub_stockorgid"));
                    reserveRow.set("warehouseid", subRow.get("sub_warehouseid"));
                    reserveRow.set("qty", subRow.getBigDecimal("sub_qty"));
                    reserveRow.set("baseqty", subRow.getBigDecimal("sub_baseqty"));
                }
            }
        }
    }

    /** The money-use rules of the orders, by their parameters' unique keys (orders no rule serves are left out). */
    public static Map<String, OcdbdMoneyRuleResult> getMoneyRuleResultMapBySaleOrder(DynamicObject[] orders) {
        List<OcdbdMoneyRuleParam> params = new ArrayList<>(orders.length);
        for (DynamicObject order : orders) {
            params.add(getMoneyRuleParam(order));
        }
        return MoneyUseRuleHelper.queryOrderAmountRate(params);
    }

    /**
     * The order's rule from the map; when none is found, the module's default rule as the return-order
     * validator also takes it: incentives allowed ("1") from amount 0, capped at 30 percent.
     */
    public static OcdbdMoneyRuleResult getMoneyRuleResultBySaleOrder(Map<String, OcdbdMoneyRuleResult> resultMap, DynamicObject order) {
        OcdbdMoneyRuleResult result = resultMap == null ? null : resultMap.get(getMoneyRuleParam(order).getParamUniqueKey());
        if (result == null) {
            result = new OcdbdMoneyRuleResult();
            result.setEnable("1");
            result.setAmount(BigDecimal.ZERO);
            result.setAmountRate(BigDecimal.valueOf(30.0));
        }
        return result;
    }

    /** The status of the change bill's original order (sourcebillid); the bill's own status when that order is not stored. */
    public static String getOrderBillStatus(DynamicObject order) {
        DynamicObject srcOrder = DataStore.get("ocbsoc_saleorder", order.getLong("sourcebillid"));
        return srcOrder == null ? order.getString("billstatus") : srcOrder.getString("billstatus");
    }

    /**
     * Replaces the item row's delivery-plan rows with one for its whole quantity at the stock location
     * SaleOrderMatchInventoryHelper.matchInventory gives for its base quantity; none when the item is
     * stocked nowhere, and none for combined goods. On save the plan row gets only the location and
     * sub_qty (the save syncs the rest from the item row); otherwise it also takes the row's item,
     * units and quantities.
     */
    public static void inventoryMatchByEntry(DynamicObject order, DynamicObject entry, boolean isSave) {
        DynamicObjectCollection subRows = entry.getDynamicObjectCollection("subentryentity");
        subRows.clear();
        long itemId = DynamicObjectUtils.getPkValue(entry, "itemid");
        DynamicObject inventory = itemId == 0L || SaleOrderMatchInventoryHelper.isCombineGoods(entry) ? null
            : SaleOrderMatchInventoryHelper.matchInventory(itemId, entry.getBigDecimal("approvebaseqty"));
        if (inventory == null) {
            return;
        }
        DynamicObject subRow = subRows.addNew();
        subRow.set("seq", 1);
        subRow.set("sub_stockorgid", inventory.get("stockorg"));
        subRow.set("sub_warehouseid", inventory.get("warehouse"));
        subRow.set("sub_qty", entry.getBigDecimal("approveqty"));
        if (!isSave) {
            subRow.set("sub_itemid", entry.get("itemid"));
            subRow.set("sub_saleattrid", entry.get("saleattrid"));
            subRow.set("sub_unitid", entry.get("unit"));
            subRow.set("sub_baseunitid", entry.get("baseunit"));
            subRow.set("sub_assistunitid", entry.get("assistunitid"));
            subRow.set("sub_baseqty", entry.getBigDecimal("approvebaseqty"));
            subRow.set("sub_assistqty", entry.getBigDecimal("approveassistqty"));
        }
    }

    /** Matches every item row of the orders, as on save. */
    public static void matchInventoryByBill(DynamicObject[] orders) {
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("itementry")) {
                inventoryMatchByEntry(order, entry, true);
            }
        }
    }

    /**
     * Sets each parameter's row's taxprice from the stored price of its sale org, item and unit, one
     * naming the order's channel before one naming none; rows without a price keep theirs. Only the
     * tax price is set: the rows' amounts are left as they are.
     */
    public static void setTaxPriceByPriceFetchResult(DynamicObject[] orders, List<PriceFetchParam> params) {
        List<DynamicObject> orderList = List.of(orders);
        for (PriceFetchParam param : params) {
            if (!orderList.contains(param.getOrder())) {
                continue;
            }
            DynamicObject found = null;
            for (DynamicObject price : DataStore.query("ocdbd_price", new QFilter("org", "=", param.getSaleOrgId())
                .and("item", "=", param.getItemId()).and("unit", "=", param.getUnitId()).toArray())) {
                long channelId = price.getLong("channel_id");
                if ((channelId == 0L || channelId == param.getChannelId()) && (found == null || found.getLong("channel_id") == 0L)) {
                    found = price;
                }
            }
            if (found != null) {
                param.getOrder().getDynamicObjectCollection("itementry").get(param.getRow()).set("taxprice", found.getBigDecimal("taxprice"));
            }
        }
    }

    /**
     * The order's items under sale control for its sale org and ordering channel (a control bill
     * without a channel holds for every channel), each with a message naming its first row.
     */
    public static Map<Long, String> verifySaleControlItemIdBySaleOrder(DynamicObject order) {
        Map<Long, String> itemIdMsgMap = new LinkedHashMap<>();
        long channelId = DynamicObjectUtils.getPkValue(order, "orderchannelid");
        List<DynamicObject> controls = DataStore.query("ocdbd_salecontrol",
            new QFilter("org", "=", DynamicObjectUtils.getPkValue(order, "saleorgid")).toArray());
        for (DynamicObject entry : order.getDynamicObjectCollection("itementry")) {
            long itemId = DynamicObjectUtils.getPkValue(entry, "itemid");
            if (controls.stream().anyMatch(control -> control.getLong("item_id") == itemId
                && (control.getLong("channel_id") == 0L || control.getLong("channel_id") == channelId))) {
                itemIdMsgMap.putIfAbsent(itemId, MessageFormat.format("第{0}行商品已被销售管控，不允许下单。", entry.getInt("seq")));
            }
        }
        return itemIdMsgMap;
    }

    private static OcdbdMoneyRuleParam getMoneyRuleParam(DynamicObject order) {
        return new OcdbdMoneyRuleParam(DynamicObjectUtils.getPkValue(order, "settleorgid"),
            DynamicObjectUtils.getPkValue(order, "orderchannelid"), order.getDate("billdate"));
    }
}
