/*
 * Base-library replacement (kd.occ.ocbase): money-use rules of other modules.
 */
package kd.occ.ocbase.business.helper;

import java.util.List;
import java.util.Map;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleParam;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;

public class MoneyUseRuleHelper {

    public static Map<String, OcdbdMoneyRuleResult> queryOrderAmountRate(List<OcdbdMoneyRuleParam> params) {
        throw new UnsupportedOperationException("issue 5: return-order jobs");
    }
}
