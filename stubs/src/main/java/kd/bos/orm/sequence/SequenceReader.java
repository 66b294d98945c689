/*
 * Host platform stand-in (kd.bos): hands out primary keys ahead of a save.
 */
package kd.bos.orm.sequence;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SequenceReader {

    public SequenceReader(DBRoute route) {
    }

    /** Gives each bill whose key is still 0 a new key. */
    public void autoSetPrimaryKey(DynamicObject[] dataEntities, DynamicObjectType type) {
        for (DynamicObject dataEntity : dataEntities) {
            if (Long.valueOf(0L).equals(dataEntity.getPkValue())) {
                dataEntity.set("id", DB.genGlobalLongIds(1)[0]);
            }
        }
    }
}
