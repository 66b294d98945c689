/*
 * Base-library replacement (kd.occ.ocbase): bill-type parameters.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class BillTypeParameterHelper {

    public static DynamicObject getBillTypeParameterByConstants(String entityName, long billTypeId) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }
}
