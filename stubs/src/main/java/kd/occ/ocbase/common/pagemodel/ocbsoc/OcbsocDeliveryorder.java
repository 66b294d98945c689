/*
 * Base-library replacement (kd.occ.ocbase): field names of the picking bill (ocbsoc_deliveryorder)
 * as flat queries select them.
 */
package kd.occ.ocbase.common.pagemodel.ocbsoc;

public class OcbsocDeliveryorder {

    public static final String EF_deliveryqty_query = "entryentity.deliveryqty";
    public static final String EF_deliverybaseqty_query = "entryentity.deliverybaseqty";
    public static final String EF_orderdetailid_query = "entryentity.orderdetailid";
}
