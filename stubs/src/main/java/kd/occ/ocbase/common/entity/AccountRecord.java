/*
 * Base-library replacement (kd.occ.ocbase): one change of a rebate or prepaid account, asked for by a bill.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;

/**
 * Mutable holder of one account change, each field behind a getter and setter; amount starts at
 * zero rather than null, while billId, billNo and updateType start null.
 */
public class AccountRecord {

    /** Settlement channel, account type and currency name the account. */
    private long channelId;
    private long accountTypeId;
    private long currencyId;
    private long orgId;
    private BigDecimal amount = BigDecimal.ZERO;
    private Object billId;
    private String billNo;
    private AccountUpdateTypeEnum updateType;

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public long getAccountTypeId() {
        return accountTypeId;
    }

    public void setAccountTypeId(long accountTypeId) {
        this.accountTypeId = accountTypeId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public AccountUpdateTypeEnum getUpdateType() {
        return updateType;
    }

    public void setUpdateType(AccountUpdateTypeEnum updateType) {
        this.updateType = updateType;
    }
}
