package kd.occ.ocbsoc.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Field keys the sale-order operations load: header keys as they are, entry fields as
 * {@code entry.field}.
 */
public class SaleOrderUtil {

    /**
     * A new list of the sale-order fields the plug-ins, the validator and the helpers read: the
     * header, the item rows ({@code itementry}), their delivery-plan rows ({@code subentryentity}),
     * the receipt rows ({@code recentryentity}) and the promotion rows ({@code promotion_entry}).
     */
    public static List<String> getSaleOrderSelectorList() {
        List<String> keys = new ArrayList<>(List.of("billno", "billstatus", "billdate", "billtypeid", "billtypedata",
            "saleorgid", "settleorgid", "orderchannelid", "balancechannelid", "settlecurrencyid", "exchangerate", "uuid",
            "supplyrelation", "sourceapply", "updatemoneytime", "paystatus", "iscontrolorderqty", "sumqty", "sumamount",
            "sumtax", "sumtaxamount", "sumlocalamount", "sumlocaltax", "sumlocaltaxamount", "sumreceivableamount",
            "sumunrecamount", "sumrecamount", "billrebateamount"));
        addEntryKeys(keys, "itementry", "seq", "itemid", "materialid", "saleattrid", "auxptyid", "unit", "baseunit",
            "assistunitid", "approveqty", "approvebaseqty", "approveassistqty", "taxprice", "discount", "recdiscount",
            "actualtaxprice", "taxrate", "taxamount", "amount", "tax", "discountamount", "localtaxamount",
            "localamount", "localtax", "standardprice", "standardamount", "combineparentid", "combinationid",
            "isjoinpromotion", "orderlinetypeid", "channelwarehouseid", "entryreceivechannelid", "entrycontactname",
            "entrytelephone", "entryaddressid", "entrydetailaddress", "entryclosestatus", "srcbillentity",
            "srcbillid", "srcbillentryid", "srcbillnumber", "srcbillentryseq");
        addEntryKeys(keys, "subentryentity", "sub_itemid", "sub_saleattrid", "sub_unitid", "sub_baseunitid",
            "sub_assistunitid", "sub_qty", "sub_baseqty", "sub_assistqty", "sub_stockorgid", "sub_warehouseid",
            "sub_receivechannelid", "sub_contactname", "sub_telephone", "sub_addressid", "sub_detailaddress");
        addEntryKeys(keys, "recentryentity", "seq", "receiptoffsetid", "accounttypeid", "usedamount",
            "autouserebateamount", "billamount", "isenough", "isshareoffset");
        addEntryKeys(keys, "promotion_entry", "processstatus");
        return keys;
    }

    /**
     * A new list of the extra fields of change bills the change-bill code reads: the original
     * order ({@code sourcebillid}) and its bill type, the validation status and the receipt rows'
     * amounts used before the change.
     */
    public static List<String> getXSaleOrderSelectorList() {
        return new ArrayList<>(List.of("sourcebillid", "srcbilltypeid", "validstatus", "recentryentity.oldusedamount"));
    }

    private static void addEntryKeys(List<String> keys, String entry, String... fields) {
        for (String field : fields) {
            keys.add(entry + "." + field);
        }
    }
}
