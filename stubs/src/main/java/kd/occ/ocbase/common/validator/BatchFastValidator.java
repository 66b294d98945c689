/*
 * Base-library replacement (kd.occ.ocbase): base of the module's validators. It sends the bills of a
 * save, submit, audit or unaudit to the method of that name, and any other key to otherOP.
 */
package kd.occ.ocbase.common.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;

public abstract class BatchFastValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        switch (String.valueOf(getOperateKey())) {
            case "save" -> save(datas);
            case "submit" -> submit(datas);
            case "audit" -> audit(datas);
            case "unaudit" -> unaudit(datas);
            default -> otherOP(getOperateKey(), datas);
        }
    }

    public void save(ExtendedDataEntity[] datas) {
    }

    public void submit(ExtendedDataEntity[] datas) {
    }

    public void audit(ExtendedDataEntity[] datas) {
    }

    public void unaudit(ExtendedDataEntity[] datas) {
    }

    public void otherOP(String opKey, ExtendedDataEntity[] datas) {
    }

    /** Whether the operation was started from a list page. */
    protected boolean isFromListPage() {
        return getOption() != null && getOption().containsVariable(OcBaseOperationServicePlugIn.FROM_LIST_PAGE);
    }
}
