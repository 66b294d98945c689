/*
 * Base-library replacement (kd.occ.ocbase): bill-type parameters, stored as ocdbd_billtypeparam bills
 * naming the bill entity (entity, its name) and the bill type (reference billtype), and holding the
 * parameters as fields (for example tradetype).
 */
package kd.occ.ocbase.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BillTypeParameterHelper {

    private static final String BILLTYPEPARAM = "ocdbd_billtypeparam";

    /** The parameter bill of the entity's bill type, or null when none is stored. */
    public static DynamicObject getBillTypeParameterByConstants(String entityName, long billTypeId) {
        List<DynamicObject> params = DataStore.query(BILLTYPEPARAM,
            new QFilter("entity", "=", entityName).and("billtype", "=", billTypeId).toArray());
        return params.isEmpty() ? null : params.get(0);
    }
}
