/*
 * Base-library replacement (kd.occ.ocbase): base of the module's operation plug-ins.
 */
package kd.occ.ocbase.opplugin.base;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class OcBaseOperationServicePlugIn extends AbstractOperationServicePlugIn {

    /** Option variable that marks an operation started from a list page. */
    public static final String FROM_LIST_PAGE = "fromlistpage";

    /** Whether the operation was started from a list page (option {@value #FROM_LIST_PAGE}). */
    protected boolean isFromListPage() {
        return getOption() != null && getOption().containsVariable(FROM_LIST_PAGE);
    }
}
