/*
 * Handles return order audit. It registers the return order validator and, inside the audit
 * transaction, settles the rebate usage recorded on the receipt entries. With the rebate-amount
 * parameter on, each entry that has a positive used amount and is not yet marked returned becomes
 * a use-amount release record. All records are posted in one batch, and then those entries are
 * flagged returned and the bills are saved. With the parameter off, positive used amounts are
 * reset to zero and only the bills that changed are saved.
 */
package kd.occ.ocbsoc.opplugin.returnorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.handle.ReturnOrderHandler;

/**
 * <p>功能描述：退货单审核</p>
 */

public class ReturnOrderAuditOp extends OcBaseOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the header, item entry and receipt entry fields that this plugin and the validator
        // read from the data entities. A field read elsewhere must have its key added here, or it
        // will not be loaded.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("returnchannel");
        fieldKeys.add("balancechannelid");
        fieldKeys.add("settlecurrencyid");
        fieldKeys.add("salechannel");
        fieldKeys.add("settleorgid");
        fieldKeys.add("sumtaxamount");
        fieldKeys.add("billtype");
        fieldKeys.add("billtypedata");
        fieldKeys.add("paytype");
        fieldKeys.add("supplyrelation");
        fieldKeys.add(String.join(".","itementry","seq"));
        fieldKeys.add(String.join(".","itementry","stockorgid"));
        fieldKeys.add(String.join(".","itementry","materialid"));
        fieldKeys.add(String.join(".","itementry","srcbillentity"));
        fieldKeys.add(String.join(".","itementry","unit"));
        fieldKeys.add(String.join(".","itementry","qty"));
        fieldKeys.add(String.join(".","itementry","serialunit"));
        fieldKeys.add(String.join(".","itementry","serialqty"));
        fieldKeys.add(String.join(".","itementry","mainbillid"));
        fieldKeys.add(String.join(".","itementry","mainbillentryid"));
        fieldKeys.add(String.join(".","itementry","lotnumber"));
        fieldKeys.add(String.join(".","itementry","seq"));
        fieldKeys.add(String.join(".","recentryentity","receiptoffsetid"));
        fieldKeys.add(String.join(".","recentryentity","accounttypeid"));
        fieldKeys.add(String.join(".","recentryentity","usedamount"));
        fieldKeys.add(String.join(".","recentryentity","isreturn"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator's audit checks, such as the required stock organization, run before the
        // transaction begins.
        e.addValidator(new ReturnOrderOpValidator());
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //启用退货返利时回补返利账户使用量
        if (SysParamsUtil.isUseRebateAmount()) {
            //退货单id与记账数据映射关系
            Map<Long, List<DynamicObject>> returnOrderId2RecEntryListMap = new HashMap<>(e.getDataEntities().length);
            List<AccountRecord> accountRecordList = new ArrayList<>(e.getDataEntities().length);
            //计算退款合计
            ReturnOrderHandler.calculateReturnOrderPaymentRecEntry(e.getDataEntities());
            for (DynamicObject returnOrder : e.getDataEntities()) {
                DynamicObjectCollection recEntryColl = returnOrder.getDynamicObjectCollection("recentryentity");
                //记账数据
                List<DynamicObject> recEntryList = returnOrderId2RecEntryListMap.get(DynamicObjectUtils.getPkValue(returnOrder));
                // Each bill gets its own list on first sight. Two bills in the array with the same
                // primary key would share one list.
                if (recEntryList == null) {
                    recEntryList = new ArrayList<>(recEntryColl.size());
                    returnOrderId2RecEntryListMap.put(DynamicObjectUtils.getPkValue(returnOrder), recEntryList);
                }
                for (DynamicObject recEntry : recEntryColl) {
                    // Entries with zero or negative usage are skipped. So are entries already
                    // flagged returned, which keeps an entry whose usage was released before from
                    // being released again.
                    if (recEntry.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO) <= 0
                            || recEntry.getBoolean("isreturn")) {
                        continue;
                    }
                    //回补使用量
                    accountRecordList.add(ReturnOrderHandler.createAccountRecord(returnOrder, recEntry, AccountUpdateTypeEnum.useAmountRelease));
                    recEntryList.add(recEntry);
                }
            }
            //批量回补使用量
            ReturnOrderHandler.batchUpdateRebateAccount(e, super.getOperationResult(), accountRecordList);
            //更新退货单退款冲回状态
            for (DynamicObject returnOrder : e.getDataEntities()) {
                // Flags are set only after the batch update has been called, and only on the
                // entries that produced records. Setting the flag earlier would mark entries whose
                // release had not yet been posted.
                List<DynamicObject> recEntryList = returnOrderId2RecEntryListMap.get(DynamicObjectUtils.getPkValue(returnOrder));
                if (recEntryList != null) {
                    for (DynamicObject recEntry : recEntryList) {
                        recEntry.set("isreturn", Boolean.TRUE);
                    }
                }
            }
            // Every bill in the batch is saved here, including bills with no flagged entries, so
            // the new flags are persisted.
            SaveServiceHelper.save(e.getDataEntities());
        } else {//未启用返利功能
            // With rebates off, used amounts are cleared rather than released. For example, an
            // entry at 50 becomes 0 and its bill is queued for saving, while a bill whose entries
            // are all zero or negative is left unsaved.
            List<DynamicObject> returnOrderList = new ArrayList<>(e.getDataEntities().length);
            for (DynamicObject returnOrder : e.getDataEntities()) {
                boolean isChanged = false;
                DynamicObjectCollection recEntryColl = returnOrder.getDynamicObjectCollection("recentryentity");
                for (DynamicObject recEntry : recEntryColl) {
                    if (recEntry.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO) > 0) {
                        recEntry.set("usedamount", BigDecimal.ZERO);
                        isChanged = true;
                    }
                }
                if (isChanged) {
                    returnOrderList.add(returnOrder);
                }
            }
            // The save call is skipped entirely when no bill changed.
            if (!CollectionUtils.isEmpty(returnOrderList)) {
                SaveServiceHelper.save(returnOrderList.stream().toArray(DynamicObject[]::new));
            }
        }
    }
}
