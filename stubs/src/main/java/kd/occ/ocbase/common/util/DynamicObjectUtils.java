/*
 * Base-library replacement (kd.occ.ocbase): null-safe reads of data objects and their references.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;

public class DynamicObjectUtils {

    public static DynamicObject[] convertArrays(ExtendedDataEntity[] datas) {
        return Arrays.stream(datas).map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }

    public static List<DynamicObject> convertDynamicObjList(ExtendedDataEntity[] datas) {
        return new ArrayList<>(Arrays.asList(convertArrays(datas)));
    }

    public static List<DynamicObject> convertDynamicObjList(DynamicObject[] dynObjs) {
        return dynObjs == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(dynObjs));
    }

    /** The object's primary key as a number, 0 for null. */
    public static long getPkValue(DynamicObject obj) {
        return obj == null ? 0L : Convert.toLong(obj.getPkValue());
    }

    /** The primary key of reference {@code name} of the object, 0 when either is missing. */
    public static long getPkValue(DynamicObject obj, String name) {
        return obj == null ? 0L : getPkValue(obj.getDynamicObject(name));
    }

    public static long getDynamicObjectLPkValue(DynamicObject obj, String name) {
        return getPkValue(obj, name);
    }

    /** The primary key of reference {@code name}, as it is held, or null. */
    public static Object getPkId(DynamicObject obj, String name) {
        DynamicObject ref = obj == null ? null : obj.getDynamicObject(name);
        return ref == null ? null : ref.getPkValue();
    }

    /** The primary key of reference {@code name} as text, or null. */
    public static String getStrPkValue(DynamicObject obj, String name) {
        Object pk = getPkId(obj, name);
        return pk == null ? null : String.valueOf(pk);
    }

    public static String getString(DynamicObject obj, String name) {
        return obj == null ? null : obj.getString(name);
    }

    public static boolean getBoolean(DynamicObject obj, String name) {
        return obj != null && obj.getBoolean(name);
    }

    /** Sets reference {@code name} to a reference holding only the key {@code pk}. */
    public static void setDynamicObjectLPkValue(DynamicObject obj, String name, long pk) {
        DynamicObject ref = null;
        if (pk != 0L) {
            ref = new DynamicObject(new DynamicObjectType(name));
            ref.set("id", pk);
        }
        obj.set(name, ref);
    }
}
