/*
 * Host platform stand-in (kd.bos): the messages all validators of an operation gave.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        List<IOperateInfo> infos = new ArrayList<>();
        validateErrors.forEach(result -> infos.addAll(result.getAllErrorInfo()));
        return infos;
    }

    /** The count of messages at Error or FatalError level. */
    public int errorSize() {
        return (int) getAllErrorInfo().stream().filter(info -> info.getLevel() != ErrorLevel.Warning).count();
    }
}
