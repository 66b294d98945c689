/*
 * Base-library replacement (kd.occ.ocbase): reads operation results.
 */
package kd.occ.ocbase.common.util;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationResultUtil {

    /** Every message of the result, one after another; the result's own message when it has none. */
    public static String getErrorInfoMsg(OperationResult result) {
        String msg = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
            .collect(Collectors.joining());
        return msg.isEmpty() && result.getMessage() != null ? result.getMessage() : msg;
    }
}
