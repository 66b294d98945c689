/*
 * Supplies the change-model configuration for sale order entries. It returns a map keyed by entry
 * entity key, where each value maps role names such as entity, changetype and srcid to the field
 * or control keys used for that entry. Six entries are configured. Only itementry, subentryentity
 * and recentryentity also name an entry toolbar and add, delete and modify buttons.
 * reserveitementry, plane_entry and recdiscountentry carry just entity, changetype and srcid, so
 * reading a button key from them through HashMap.get yields null.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import java.util.HashMap;
import java.util.Map;

import kd.occ.ocbase.business.service.changemodel.IXBillChangeService;

/**
 * Desc:销售订单变更操作的分录及按钮配置
 */
public class XSaleOrderChangeOpService implements IXBillChangeService {

    public Map<String, Map<String, String>> getXBillEntryAndOp() {
        // The initial capacity of 6 matches the six entries added below.
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>(6);

        // 商品明细
        Map<String, String> item = new HashMap<String, String>(7);
        item.put("entity", "itementry");
        item.put("entry_toolbar", "tbmainentry");
        item.put("btn_add", "addrow2");
        item.put("btn_delete", "deleterow2");
        item.put("btn_modify", "modifyrow2");
        item.put("changetype", "billentrychangetype");
        item.put("srcid", "billentrysrcid");
        // Keying by the map's own "entity" value keeps each outer key equal to the inner entity
        // entry; all six keys are distinct, so no configuration overwrites another.
        result.put(item.get("entity"), item);

        // 交货计划
        Map<String, String> plan = new HashMap<String, String>(7);
        plan.put("entity", "subentryentity");
        plan.put("entry_toolbar", "tbdeliverentry");
        plan.put("btn_add", "plan_addrow");
        plan.put("btn_delete", "plan_deleterow");
        plan.put("btn_modify", "plan_modifyrow");
        plan.put("changetype", "planentrychangetype");
        plan.put("srcid", "planentrysrcid");
        result.put(plan.get("entity"), plan);

        // 收款计划
        Map<String, String> rec = new HashMap<String, String>(7);
        rec.put("entity", "recentryentity");
        rec.put("entry_toolbar", "tbrecentry");
        rec.put("btn_add", "plan_addrow1");
        rec.put("btn_delete", "plan_deleterow1");
        rec.put("btn_modify", "plan_modifyrow1");
        rec.put("changetype", "recentrychangetype");
        rec.put("srcid", "recentrysrcid");
        result.put(rec.get("entity"), rec);

        // 预留
        Map<String, String> reserveitementry = new HashMap<>(3);
        reserveitementry.put("entity", "reserveitementry");
        // For this entry, the changetype and srcid roles point at the general fields seq and id
        // instead of dedicated change fields.
        reserveitementry.put("changetype", "seq");
        reserveitementry.put("srcid", "id");
        result.put(reserveitementry.get("entity"), reserveitementry);

        Map<String, String> planeEntry = new HashMap<>(3);
        planeEntry.put("entity", "plane_entry");
        // plane_entry uses subremark1 for changetype and id for srcid.
        planeEntry.put("changetype", "subremark1");
        planeEntry.put("srcid", "id");
        result.put(planeEntry.get("entity"), planeEntry);

        // 收款折扣
        Map<String, String> recDiscount = new HashMap<>(3);
        recDiscount.put("entity", "recdiscountentry");
        recDiscount.put("changetype", "discountentrychangetype");
        recDiscount.put("srcid", "discountentrysrcid");
        result.put(recDiscount.get("entity"), recDiscount);
        // A fresh map is built on every call, so a caller changing the returned map does not
        // affect other callers.
        return result;
    }
}
