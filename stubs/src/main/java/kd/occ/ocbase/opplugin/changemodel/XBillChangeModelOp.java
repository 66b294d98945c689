/*
 * Base-library replacement (kd.occ.ocbase): the change-bill model's taking effect, in its plainest form.
 * Bound after a change bill's business validation, it writes each change bill the operation kept onto its
 * original bill (sourcebillid), of the entity the change bill's name gives without its "x"
 * (ocbsoc_xsaleorder: ocbsoc_saleorder), and stores it. The entries and their source-id and change-type
 * fields come from the change bill's IXBillChangeService, which the module's metadata names
 * (operations.properties: entity.xbillchangeservice=class).
 */
package kd.occ.ocbase.opplugin.changemodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.service.changemodel.IXBillChangeService;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;

public class XBillChangeModelOp extends OcBaseOperationServicePlugIn {

    /** The fields of the change bill itself, which the original keeps as they are. */
    private static final Set<String> OWN_FIELDS =
        Set.of("id", "billno", "billtypeid", "sourcebillid", "srcbilltypeid", "validstatus");

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String entity = billEntityType.getName();
        Map<String, Map<String, String>> entries = changeService(entity).getXBillEntryAndOp();
        for (DynamicObject xBill : e.getDataEntities()) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(xBill.get("sourcebillid"),
                entity.replaceFirst("_x", "_"));
            if (bill != null) {
                takeChange(bill, xBill, entries, OWN_FIELDS);
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }
        }
    }

    /**
     * The target takes the change's values but the skipped ones; each configured entry that either
     * holds is merged: a change row whose source id names a target row replaces that row's values and
     * keeps its id, one that names none is added as a new row, and a target row no change row names is
     * removed. A row's own entries are merged the same way.
     */
    private static void takeChange(DynamicObject target, DynamicObject change, Map<String, Map<String, String>> entries,
        Set<String> skipped) {
        change.getValues().forEach((name, value) -> {
            if (!(value instanceof DynamicObjectCollection) && !skipped.contains(name)) {
                target.set(name, value);
            }
        });
        for (Map.Entry<String, Map<String, String>> entry : entries.entrySet()) {
            String key = entry.getKey();
            if (!change.getValues().containsKey(key) && !target.getValues().containsKey(key)) {
                continue;
            }
            String srcId = entry.getValue().get("srcid");
            Set<String> rowSkipped = new HashSet<>(Arrays.asList("id", srcId, entry.getValue().get("changetype")));
            DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
            Map<Long, DynamicObject> oldRows = new LinkedHashMap<>();
            rows.forEach(row -> oldRows.put(DynamicObjectUtils.getPkValue(row), row));
            List<DynamicObject> newRows = new ArrayList<>();
            for (DynamicObject changeRow : change.getDynamicObjectCollection(key)) {
                DynamicObject row = oldRows.remove(changeRow.getLong(srcId));
                row = row == null ? new DynamicObject(rows.getDynamicObjectType()) : row;
                takeChange(row, changeRow, entries, rowSkipped);
                newRows.add(row);
            }
            rows.clear();
            rows.addAll(newRows);
        }
    }

    private static IXBillChangeService changeService(String entity) {
        try {
            return (IXBillChangeService) Class.forName(MetadataServiceHelper.getModuleMetadata()
                .getProperty(entity + ".xbillchangeservice")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(entity, e);
        }
    }
}
