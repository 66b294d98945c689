/*
 * Host platform stand-in (kd.bos): stores bills in the in-memory store, without running an operation.
 * Sale-order unique records (ocbsoc_saleorderunique) go to their table, whose unique index refuses a
 * repeated uuid; then none of the call's records are stored and the exception's cause is the SQLException.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        List<Object[]> uniqueRows = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            if ("ocbsoc_saleorderunique".equals(dataEntity.getDynamicObjectType().getName())) {
                dataEntity.set("id", DB.genGlobalLongIds(1)[0]);
                uniqueRows.add(new Object[]{dataEntity.getPkValue(), dataEntity.getString("uuid"),
                    dataEntity.get("createtime")});
            } else {
                DataStore.save(dataEntity);
            }
        }
        if (!uniqueRows.isEmpty()) {
            DB.executeBatch(new DBRoute("ocbsoc"),
                "INSERT INTO T_OCBSOC_ORDERUNIQUE (FID, FUUID, FCREATETIME) VALUES (?, ?, ?)", uniqueRows);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
