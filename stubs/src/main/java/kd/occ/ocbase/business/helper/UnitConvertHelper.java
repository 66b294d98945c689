/*
 * Base-library replacement (kd.occ.ocbase): unit conversion by the rates stored as bd_unitconvert bills
 * (material, srcunit, destunit, rate: one source unit is rate destination units; a bill without a
 * material serves every material).
 */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class UnitConvertHelper {

    /**
     * The quantity in the destination unit. The same unit, or units with no rate stored either
     * way, convert one to one.
     */
    public static BigDecimal calculateDestQty(BigDecimal qty, Long materialId, Long srcUnitId, long destUnitId) {
        if (qty == null || srcUnitId == null || srcUnitId == destUnitId) {
            return qty;
        }
        for (DynamicObject conv : DataStore.query("bd_unitconvert", null)) {
            long material = conv.getLong("material_id");
            if (material != 0L && materialId != null && material != materialId) {
                continue;
            }
            BigDecimal rate = conv.getBigDecimal("rate");
            if (conv.getLong("srcunit_id") == srcUnitId && conv.getLong("destunit_id") == destUnitId) {
                return qty.multiply(rate);
            }
            if (conv.getLong("srcunit_id") == destUnitId && conv.getLong("destunit_id") == srcUnitId
                && rate.signum() != 0) {
                return qty.divide(rate, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            }
        }
        return qty;
    }
}
