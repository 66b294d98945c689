package kd.occ.ocbsoc.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * Recalculates one sale order after its quantities or rates changed. Prices include tax; the
 * discount rate ({@code discount}) and the rebate discount rate ({@code recdiscount}) are percents
 * applied one after the other; amounts are rounded half-up to 2 places, prices to 6.
 */
public class SaleOrderAlgorithmForBotp {

    private final DynamicObject order;

    public SaleOrderAlgorithmForBotp(DynamicObject order) {
        this.order = order;
    }

    /**
     * Sets the delivery-plan row's base quantity ({@code sub_baseqty}) and, when the row has an
     * assist unit, its assist quantity ({@code sub_assistqty}) from {@code sub_qty}, converted for
     * the material of the item row the plan row belongs to.
     */
    public void calQtysBySubQty(DynamicObject subRow) {
        DynamicObject itemRow = subRow.getParent() instanceof DynamicObject ? (DynamicObject) subRow.getParent() : null;
        long materialId = DynamicObjectUtils.getPkValue(itemRow, "materialid");
        BigDecimal qty = subRow.getBigDecimal("sub_qty");
        long unitId = DynamicObjectUtils.getPkValue(subRow, "sub_unitid");
        long baseUnitId = DynamicObjectUtils.getPkValue(subRow, "sub_baseunitid");
        subRow.set("sub_baseqty", convert(qty, materialId, unitId, baseUnitId));
        long assistUnitId = DynamicObjectUtils.getPkValue(subRow, "sub_assistunitid");
        if (assistUnitId != 0L) {
            subRow.set("sub_assistqty", convert(qty, materialId, unitId, assistUnitId));
        }
    }

    /**
     * Sets item row {@code row}'s {@code approvebaseqty} and, when it has an assist unit,
     * {@code approveassistqty} from {@code approveqty}.
     */
    public void calQtysByApproveQty(int row) {
        DynamicObject entry = entry(row);
        long materialId = DynamicObjectUtils.getPkValue(entry, "materialid");
        BigDecimal qty = entry.getBigDecimal("approveqty");
        long unitId = DynamicObjectUtils.getPkValue(entry, "unit");
        entry.set("approvebaseqty", convert(qty, materialId, unitId, DynamicObjectUtils.getPkValue(entry, "baseunit")));
        long assistUnitId = DynamicObjectUtils.getPkValue(entry, "assistunitid");
        if (assistUnitId != 0L) {
            entry.set("approveassistqty", convert(qty, materialId, unitId, assistUnitId));
        }
    }

    /**
     * The row's amounts from {@code approveqty}: {@code taxamount} = qty x taxprice after the
     * discount and then the rebate discount; {@code amount} = taxamount / (1 + taxrate%);
     * {@code tax} the difference; {@code discountamount} = qty x taxprice less taxamount; the local
     * twins are the amounts times the header's {@code exchangerate} (0 counts as 1).
     */
    public void calByQty(int row) {
        DynamicObject entry = entry(row);
        BigDecimal qty = entry.getBigDecimal("approveqty");
        BigDecimal taxPrice = entry.getBigDecimal("taxprice");
        BigDecimal recRate = BigDecimal.ONE.subtract(percent(entry, "recdiscount"));
        BigDecimal taxAmount = round(baseTaxAmount(entry).multiply(recRate));
        BigDecimal amount = round(taxAmount.divide(BigDecimal.ONE.add(percent(entry, "taxrate")), 10,
            RoundingMode.HALF_UP));
        entry.set("actualtaxprice", taxPrice.multiply(BigDecimal.ONE.subtract(percent(entry, "discount")))
            .multiply(recRate).setScale(6, RoundingMode.HALF_UP));
        entry.set("taxamount", taxAmount);
        entry.set("amount", amount);
        entry.set("tax", taxAmount.subtract(amount));
        entry.set("discountamount", round(qty.multiply(taxPrice)).subtract(taxAmount));
        BigDecimal exchangeRate = exchangeRate();
        BigDecimal localTaxAmount = round(taxAmount.multiply(exchangeRate));
        BigDecimal localAmount = round(amount.multiply(exchangeRate));
        entry.set("localtaxamount", localTaxAmount);
        entry.set("localamount", localAmount);
        entry.set("localtax", localTaxAmount.subtract(localAmount));
    }

    /** {@code standardamount} = approveqty x {@code standardprice}. */
    public void calStandardAmount(int row) {
        DynamicObject entry = entry(row);
        entry.set("standardamount",
            round(entry.getBigDecimal("approveqty").multiply(entry.getBigDecimal("standardprice"))));
    }

    /**
     * Header totals over all item rows: {@code sumamount}, {@code sumtax}, {@code sumtaxamount} and
     * their local twins; {@code sumreceivableamount} is the rows' tax amounts before the rebate
     * discount, since the rebate used is one of the ways the receivable is paid.
     */
    public void calTotalFields() {
        String[] fields = {"amount", "tax", "taxamount", "localamount", "localtax", "localtaxamount"};
        BigDecimal[] sums = new BigDecimal[fields.length];
        Arrays.fill(sums, BigDecimal.ZERO);
        BigDecimal receivable = BigDecimal.ZERO;
        for (DynamicObject entry : order.getDynamicObjectCollection("itementry")) {
            for (int i = 0; i < fields.length; i++) {
                sums[i] = sums[i].add(entry.getBigDecimal(fields[i]));
            }
            receivable = receivable.add(baseTaxAmount(entry));
        }
        for (int i = 0; i < fields.length; i++) {
            order.set("sum" + fields[i], sums[i]);
        }
        order.set("sumreceivableamount", receivable);
    }

    /** The row's tax amount after its discount but before its rebate discount: qty x taxprice x (1 - discount%). */
    public static BigDecimal baseTaxAmount(DynamicObject entry) {
        return round(entry.getBigDecimal("approveqty").multiply(entry.getBigDecimal("taxprice"))
            .multiply(BigDecimal.ONE.subtract(percent(entry, "discount"))));
    }

    private DynamicObject entry(int row) {
        DynamicObjectCollection entries = order.getDynamicObjectCollection("itementry");
        return entries.get(row);
    }

    private BigDecimal exchangeRate() {
        BigDecimal rate = order.getBigDecimal("exchangerate");
        return rate.signum() == 0 ? BigDecimal.ONE : rate;
    }

    private static BigDecimal convert(BigDecimal qty, long materialId, long srcUnitId, long destUnitId) {
        return UnitConvertHelper.calculateDestQty(qty, materialId, srcUnitId, destUnitId);
    }

    private static BigDecimal percent(DynamicObject entry, String field) {
        return entry.getBigDecimal(field).divide(BigDecimalConstants.ONEHUNDRED);
    }

    private static BigDecimal round(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }
}
