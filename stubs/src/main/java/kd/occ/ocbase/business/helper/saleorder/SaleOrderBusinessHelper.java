/*
 * Base-library replacement (kd.occ.ocbase): sale-order services of other modules.
 */
package kd.occ.ocbase.business.helper.saleorder;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;

public class SaleOrderBusinessHelper {

    public static void createReserveEntryColl(DynamicObject[] orders) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static Map<String, OcdbdMoneyRuleResult> getMoneyRuleResultMapBySaleOrder(DynamicObject[] orders) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static OcdbdMoneyRuleResult getMoneyRuleResultBySaleOrder(Map<String, OcdbdMoneyRuleResult> resultMap, DynamicObject order) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static String getOrderBillStatus(DynamicObject order) {
        throw new UnsupportedOperationException("issue 4: batch edit and change bills");
    }

    public static void inventoryMatchByEntry(DynamicObject order, DynamicObject entry, boolean isSave) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static void matchInventoryByBill(DynamicObject[] orders) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static void setTaxPriceByPriceFetchResult(DynamicObject[] orders, List<PriceFetchParam> params) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static Map<Long, String> verifySaleControlItemIdBySaleOrder(DynamicObject order) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }
}
