package kd.occ.ocbsoc.common.util;

import java.util.List;

public class SaleOrderUtil {

    public static List<String> getSaleOrderSelectorLis() {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static List<String> getXSaleOrderSelectorList() {
        throw new UnsupportedOperationException("issue 4: batch edit and change bills");
    }
}
