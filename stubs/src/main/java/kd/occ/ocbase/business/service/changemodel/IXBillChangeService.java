/*
 * Base-library replacement (kd.occ.ocbase): a bill's change configuration, read by the change-bill model.
 */
package kd.occ.ocbase.business.service.changemodel;

import java.util.Map;

public interface IXBillChangeService {

    /** Per entry key, the entry's change fields and buttons. */
    Map<String, Map<String, String>> getXBillEntryAndOp();
}
