/*
 * Base-library replacement (kd.occ.ocbase): money-use rules of other modules, stored as ocdbd_moneyrule
 * bills: org and channel references (a rule without a channel serves every channel of its org),
 * optional startdate and enddate, enable ("1" incentives may be used, "0" not), amount (the order
 * amount from which they may) and amountrate (their cap, in percent).
 */
package kd.occ.ocbase.business.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleParam;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;

public class MoneyUseRuleHelper {

    /**
     * The rule of each parameter, by its unique key; parameters no rule serves are left out. Of the
     * org's rules in force on the parameter's date, one naming the channel comes before one naming
     * none.
     */
    public static Map<String, OcdbdMoneyRuleResult> queryOrderAmountRate(List<OcdbdMoneyRuleParam> params) {
        Map<String, OcdbdMoneyRuleResult> results = new HashMap<>(params.size());
        for (OcdbdMoneyRuleParam param : params) {
            DynamicObject found = null;
            for (DynamicObject rule : DataStore.query("ocdbd_moneyrule", new QFilter("org", "=", param.getOrgId()).toArray())) {
                long channelId = rule.getLong("channel_id");
                if ((channelId == 0L || channelId == param.getChannelId()) && inForce(rule, param.getBizDate())
                    && (found == null || found.getLong("channel_id") == 0L)) {
                    found = rule;
                }
            }
            if (found != null) {
                OcdbdMoneyRuleResult result = new OcdbdMoneyRuleResult();
                result.setEnable(found.getString("enable"));
                result.setAmount(found.getBigDecimal("amount"));
                result.setAmountRate(found.getBigDecimal("amountrate"));
                results.put(param.getParamUniqueKey(), result);
            }
        }
        return results;
    }

    private static boolean inForce(DynamicObject rule, Date date) {
        Date start = rule.getDate("startdate");
        Date end = rule.getDate("enddate");
        return date == null || (start == null || !date.before(start)) && (end == null || !date.after(end));
    }
}
