/*
 * Base-library replacement (kd.occ.ocbase): what a money-use rule is looked up by.
 */
package kd.occ.ocbase.common.entity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OcdbdMoneyRuleParam {

    private final long orgId;
    private final long channelId;
    private final Date bizDate;

    public OcdbdMoneyRuleParam(long orgId, long channelId, Date bizDate) {
        this.orgId = orgId;
        this.channelId = channelId;
        this.bizDate = bizDate;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getChannelId() {
        return channelId;
    }

    public Date getBizDate() {
        return bizDate;
    }

    /** org_channel_date: equal parameters give equal keys. */
    public String getParamUniqueKey() {
        return orgId + "_" + channelId + "_" + (bizDate == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(bizDate));
    }
}
