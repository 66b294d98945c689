/*
 * Base-library replacement (kd.occ.ocbase): common checks and helpers.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;

public class CommonUtils {

    /** True for null, an empty text, array, collection or map. */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            return ((String) obj).isEmpty();
        }
        if (obj instanceof Object[]) {
            return ((Object[]) obj).length == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        return obj instanceof Map && ((Map<?, ?>) obj).isEmpty();
    }

    /** The placeholder list of an IN condition, for example "(?,?,?)" for 3. */
    public static String getSqlInStr(int size) {
        return "(" + String.join(",", java.util.Collections.nCopies(size, "?")) + ")";
    }

    /** The option the module runs operations of other bills with. */
    public static OperateOption getOperateOption() {
        return OperateOption.create();
    }

    /**
     * Moves the messages of {@code result} into {@code operationResult} and returns the bills that
     * {@code result} has no error for.
     */
    public static List<DynamicObject> getOperateSuccessDynObjList(OperationResult operationResult,
        OperationResult result, List<DynamicObject> dynObjList) {
        if (result == null) {
            return new ArrayList<>(dynObjList);
        }
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        operationResult.getAllErrorInfo().addAll(infos);
        Set<String> failedPks = infos.stream().filter(info -> info.getLevel() != ErrorLevel.Warning)
            .map(info -> QFilter.normalize(info.getPkValue())).collect(Collectors.toSet());
        return dynObjList.stream().filter(obj -> !failedPks.contains(QFilter.normalize(obj.getPkValue())))
            .collect(Collectors.toList());
    }
}
