/*
 * Validates sales orders for the save, submit and audit operations and adds errors or warnings to
 * the bills that fail. Each operation first runs per-bill content checks: billCommonCheck covers
 * entries, receipt-offset lines and the money-use rule, and verifySubQty covers delivery-plan
 * quantities. The batch is then filtered through the sale organization's allowed time windows in
 * verifyOperateByParamTimeEntity. The bills that remain go to verifySaleOrderRebateAccountAmount,
 * which records each bill's pay status and, on submit and audit, rejects bills whose prepayment
 * check fails; submit first drops bills with fatal stock shortages through verifyInventoryEnough.
 * Several steps write back to the bills (billtypeid, billrebateamount, updatemoneytime,
 * autouserebateamount), so later steps see the updated values.
 */
package kd.occ.ocbsoc.opplugin.saleorder.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.ControlType;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.custparam.InventoryMatchType;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.enums.occba.ControlTypeEnum;
import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;
import kd.occ.ocbase.common.model.CheckResult;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchResultVO;
import kd.occ.ocbase.common.status.SaleOrderStatus;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.validator.BatchFastValidator;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;

/**
 * @Description 销售订单操作验证器
 */
public class SaleOrderOpValidator extends BatchFastValidator {

    /**
     * Logger written to only by verifyItemEntry, when a line has a nonzero quantity and price but
     * a zero tax-inclusive amount.
     */
    private static Log log = LogFactory.getLog(SaleOrderBusinessHelper.class);

    /**
     * Save check. Bills that pass billCommonCheck and fall within the save time windows have their
     * pay status recorded, unless options or the bill source exclude it. The import check runs for
     * every bill. Once any error exists in the validation context, nothing beyond the content
     * checks runs.
     */
    public void save(ExtendedDataEntity[] datas) {
        CheckResult result = null;
        List<ExtendedDataEntity> saveList = new ArrayList<>(datas.length);
        // Money-use rule results are loaded once for the whole batch and looked up per bill inside
        // billCommonCheck.
        Map<String, OcdbdMoneyRuleResult> resultMap = SaleOrderBusinessHelper
            .getMoneyRuleResultMapBySaleOrder(DynamicObjectUtils.convertArrays(datas));
        for (ExtendedDataEntity data : datas) {
            // The content check is skipped only when both notShowSaveMessage and
            // ignoreautopromotion are set; such bills never enter saveList and so get no
            // pay-status update.
            if (!getOption().containsVariable("notShowSaveMessage")
                || !getOption().containsVariable("ignoreautopromotion")) {
                result = billCommonCheck(data.getDataEntity(), resultMap);
                if (!result.isSuccess()) {
                    this.addErrorMessage(data, result.getMsg());
                } else {
                    saveList.add(data);
                }
            }
            // Runs whether or not the content check passed; it only acts when the importtype
            // option is set.
            verifySaleControlItemIdByImport(data);
        }
        // Any error already in the validation context stops the save check before the time windows
        // and pay status are touched.
        ValidateResultCollection vColl = getValidateContext().getValidateResults();
        if (vColl != null && vColl.errorSize() > 0) {
            return;
        }
        // verifyOperateByParamTimeEntity adds its own errors for bills outside the save windows;
        // the intersection keeps only bills that passed both the content check and the window
        // check.
        List<ExtendedDataEntity> billList = verifyOperateByParamTimeEntity(datas, "save");
        saveList.retainAll(billList);
        // Nothing to check when no bill passed both filters.
        if (CommonUtils.isNull(saveList)) {
            return;
        }
        boolean isForceUuid = getOption().containsVariable("forceuuid");
        // Only the first entry of the first remaining bill decides isCheck for the whole batch.
        // The entry list cannot be empty here, because billCommonCheck rejects bills without
        // entries and only passing bills are in saveList.
        DynamicObject entryDynObj = saveList.get(0).getDataEntity().getDynamicObjectCollection("itementry").get(0);
        boolean isCheck = (entryDynObj.getLong("srcbillid") == 0L) || "ocbsoc_advanceorder"
            .equals(DynamicObjectUtils.getStrPkValue(entryDynObj, "srcbillentity"));
        boolean ignoreRecCheck = getOption().containsVariable("ignorereccheck");
        // Defaults to true when the option is absent; an explicit false turns the pay-status step
        // off.
        String autoSaveStr = getOption().getVariableValue("autosaveorderpaystatus", Boolean.TRUE.toString());
        // The draft bills' pay status is checked only for bills that have no source or come from an
        // advance order, and only when none of these options are present.
        if (isForceUuid || !isCheck
            || ignoreRecCheck
            || !Boolean.parseBoolean(autoSaveStr)
            || getOption().containsVariable("bizchange")
            || getOption().containsVariable("importtype")) {
            return;
        }
        // Both flags false selects save mode: only draft bills are checked and their pay status
        // saved, and no error is added.
        verifySaleOrderRebateAccountAmount(saveList.toArray(new ExtendedDataEntity[saveList.size()]), false, false);
    }

    /**
     * Audit check. Bills whose delivery-plan quantities do not match get an error. The rest are
     * checked against prepayment only when their bill type's money-use setting asks for control at
     * audit, or when an ocbsoc_xsaleorder bill carries earlier used payment amounts. They must
     * also be inside the audit time windows.
     */
    @Override
    public void audit(ExtendedDataEntity[] datas) {
        List<ExtendedDataEntity> auditList = new ArrayList<>(datas.length);
        // Keyed by bill type id. Each value is split on underscores and its third part is compared
        // with the audit control-time value, so any value found must contain at least two
        // underscores.
        Map<Long, String> moneyUseSetDataMap = RebateServiceHelper.getMoneyUseSettingDataMap("ocbsoc_saleorder");
        for (ExtendedDataEntity data : datas) {
            DynamicObject orderDynObj = data.getDataEntity();
            StringBuilder msgStrBuff = verifySubQty(orderDynObj);
            if (msgStrBuff.length() > 0) {
                this.addErrorMessage(data, msgStrBuff.toString());
            } else {
                long billTypeId = DynamicObjectUtils.getPkValue(orderDynObj, "billtypeid");
                // The type of the first bill decides whether every bill in the batch is treated as
                // an ocbsoc_xsaleorder bill.
                boolean isChangeBill = "ocbsoc_xsaleorder"
                    .equals(datas[0].getDataEntity().getDynamicObjectType().getName());
                BigDecimal oldUsedAmount = BigDecimal.ZERO;
                if (isChangeBill) {
                    // For these bills the setting is looked up by the source bill type, and
                    // oldUsedAmount sums oldusedamount over receipt lines whose offset type is
                    // "2"; for other bills it stays zero.
                    billTypeId = DynamicObjectUtils.getPkValue(orderDynObj, "srcbilltypeid");
                    DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
                    List<DynamicObject> paymentRecList = recEntryColl.stream()
                        .filter(obj -> "2".equals(
                            DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
                        .collect(Collectors.toList());
                    if (!CommonUtils.isNull(paymentRecList)) {
                        oldUsedAmount = paymentRecList.stream().map(obj -> obj.getBigDecimal("oldusedamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    }
                }
                String valueStr = moneyUseSetDataMap.get(billTypeId);
                // A bill type without a setting is never added to auditList, so such bills get no
                // prepayment check at audit.
                if (StringUtils.isNotEmpty(valueStr)) {
                    String value = valueStr.split("_")[2];
                    // Added when old payment usage exists, or when the control time is audit and
                    // either the order's updatemoneytime is audit or the bill is an
                    // ocbsoc_xsaleorder bill.
                    if (oldUsedAmount.compareTo(BigDecimal.ZERO) > 0
                        || ((ControlTimeEnum.AUDIT.getValue().equals(value))
                        && (ControlTimeEnum.AUDIT.getValue().equals(orderDynObj.getString("updatemoneytime"))
                        || isChangeBill))) {
                        auditList.add(data);
                    }
                }
            }
        }
        // Bills outside the audit windows get an error here and are removed from the checked set.
        List<ExtendedDataEntity> billList = verifyOperateByParamTimeEntity(datas, "audit");
        auditList.retainAll(billList);
        // Audit mode: errors come only from the CANCEL rule with control time AUDIT; bills with
        // old payment usage get their pay status saved but no error at audit.
        verifySaleOrderRebateAccountAmount(auditList.toArray(new ExtendedDataEntity[0]), false, true);
    }

    /**
     * Submit check. It runs the content, delivery-plan and promotion checks per bill. Clean draft
     * bills then pass through the submit time windows, the inventory check and finally the
     * prepayment check in submit mode.
     */
    @Override
    public void submit(ExtendedDataEntity[] datas) {
        // With resetsubentry set, inventory matching is rerun on every entry before any check
        // reads the bills.
        if (getOption().containsVariable("resetsubentry")) {
            List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(datas);
            for (DynamicObject data : billDynObjList) {
                for (DynamicObject item : data.getDynamicObjectCollection("itementry")) {
                    SaleOrderBusinessHelper.inventoryMatchByEntry(data, item, false);
                }
            }
        }
        CheckResult result = null;
        List<ExtendedDataEntity> submitList = new ArrayList<>(datas.length);
        Map<String, OcdbdMoneyRuleResult> resultMap = SaleOrderBusinessHelper
            .getMoneyRuleResultMapBySaleOrder(DynamicObjectUtils.convertArrays(datas));
        for (ExtendedDataEntity data : datas) {
            DynamicObject billDynObj = data.getDataEntity();
            // For bills other than ocbsoc_xsaleorder, a set billtypedata replaces billtypeid, so
            // later lookups by billtypeid use it.
            if (!"ocbsoc_xsaleorder".equals(billDynObj.getDynamicObjectType().getName())) {
                DynamicObject billtypedata = billDynObj.getDynamicObject("billtypedata");
                if (billtypedata != null) {
                    billDynObj.set("billtypeid", billtypedata);
                }
            }
            result = billCommonCheck(billDynObj, resultMap);
            boolean isFromAdvanceOrder = false;
            if (!result.isSuccess()) {
                this.addErrorMessage(data, result.getMsg());
            } else {
                DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("itementry");
                StringBuilder msgStrBuff = verifySubQty(billDynObj);
                if (msgStrBuff.length() > 0) {
                    this.addErrorMessage(data, msgStrBuff.toString());
                }
                // True when any entry's source is an advance order; stays false when the content
                // check failed.
                isFromAdvanceOrder = !entryColl.stream()
                    .filter(obj -> "ocbsoc_advanceorder".equals(
                        DynamicObjectUtils.getStrPkValue(obj, "srcbillentity")))
                    .collect(Collectors.toList())
                    .isEmpty();
            }
            // True when any promotion entry has processstatus "0".
            boolean isShowPresent = isNonProcessStatus(billDynObj);
            // The grouping reduces to isShowPresent && (batch larger than one || from an advance
            // order || from a list page), so such a bill is only accepted when submitted alone
            // from outside a list page.
            if ((datas.length > 1 || isFromAdvanceOrder) && isShowPresent || (isShowPresent && isFromListPage())) {
                this.addErrorMessage(data, "需手工选择促销赠品，请逐个提交处理。");
            }
            // isVerifyRebateAccountAmount is evaluated inside the loop, so once this validator's
            // result holds any error, this bill and later bills are not queued. Queued draft bills
            // have updatemoneytime set to the no-control value before the prepayment check.
            if (isVerifyRebateAccountAmount() && StatusEnum.DRAFT.getValue()
                .equals(DynamicObjectUtils.getString(billDynObj, "billstatus"))) {
                billDynObj.set("updatemoneytime", ControlTimeEnum.NO_CONTROL.getValue());
                submitList.add(data);
            }
        }
        // Bills outside the submit windows are dropped here.
        List<ExtendedDataEntity> billList = verifyOperateByParamTimeEntity(datas, "submit");
        submitList.retainAll(billList);
        ExtendedDataEntity[] submitDatas = submitList.toArray(new ExtendedDataEntity[0]);
        // verifyInventoryEnough removes bills with a fatal stock shortage, so those bills get no
        // prepayment check.
        submitDatas = verifyInventoryEnough(submitDatas);
        verifySaleOrderRebateAccountAmount(submitDatas, true, false);
    }

    /**
     * Shared prepayment step, with the mode chosen by the two flags. Neither flag means save,
     * which only records pay status for draft bills. Submit first sets the automatic rebate
     * amounts, then records pay status and adds fatal errors. Audit records pay status and adds
     * fatal errors. Nothing happens when the array is empty or bizchange or importtype is set.
     */
    private void verifySaleOrderRebateAccountAmount(ExtendedDataEntity[] datas, boolean isSubmitVerify,
        boolean isAuditVerify) {
        if (datas == null || datas.length == 0 || getOption().containsVariable("bizchange") || getOption()
            .containsVariable("importtype")) {
            return;
        }
        List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(datas);
        if (!isSubmitVerify && !isAuditVerify) {
            billDynObjList = billDynObjList.stream()
                .filter(obj -> StatusEnum.DRAFT.getValue().equals(obj.getString("billstatus")))
                .collect(Collectors.toList());
        }
        // Runs for every passed bill before the service call, so the check sees the automatic
        // rebate amounts.
        if (isSubmitVerify) {
            for (ExtendedDataEntity data : datas) {
                DynamicObject billDynObj = data.getDataEntity();
                SaleOrderHelper.setAutoUseRebateAmount(billDynObj);
            }
        }
        // In submit and audit modes every passed bill is checked, not only drafts.
        List<OrderRecCheckResult> checkResultList = RebateServiceHelper.verifySaleOrderRebateAccountAmount(
            billDynObjList);
        String autoSaveStr = getOption().getVariableValue("autosaveorderpaystatus", Boolean.TRUE.toString());
        SaleOrderHelper.saveSaleOrderPaystatus(billDynObjList, checkResultList, Boolean.parseBoolean(autoSaveStr));
        // Save mode ends here: pay status is stored but no bill is rejected.
        if (!isSubmitVerify && !isAuditVerify) {
            return;
        }
        String message = "预付款余额不足，不允许交易";
        for (ExtendedDataEntity data : datas) {
            DynamicObject billDynObj = data.getDataEntity();
            long orderId = billDynObj.getLong("id");
            boolean isFailed = false;
            // Only the first result whose order id matches is used, because of the break below. A
            // bill with no matching result, or whose sumunrecamount is zero or negative, is never
            // rejected.
            for (OrderRecCheckResult orderRecCheckResult : checkResultList) {
                if (orderId != orderRecCheckResult.getOrderId()
                    || billDynObj.getBigDecimal("sumunrecamount").compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                // Again the first bill's type selects this path for every bill in the batch.
                if ("ocbsoc_xsaleorder"
                    .equals(datas[0].getDataEntity().getDynamicObjectType().getName())) {
                    DynamicObjectCollection recEntryColl = billDynObj
                        .getDynamicObjectCollection("recentryentity");
                    BigDecimal oldUsedAmount = recEntryColl.stream()
                        .filter(obj -> "2".equals(
                            DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
                        .map(obj -> obj.getBigDecimal("oldusedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    // With old payment usage, any status other than PAYMENT fails on submit
                    // whatever the control type and time; on audit this branch adds nothing.
                    if (oldUsedAmount.compareTo(BigDecimal.ZERO) > 0) {
                        if (!RecCheckStatusEnum.PAYMENT.equals(orderRecCheckResult.getRecCheckStatus())
                            && isSubmitVerify) {
                            this.addFatalErrorMessage(data, message);
                            isFailed = true;
                        }
                    } else if (ControlTypeEnum.CANCEL.equals(orderRecCheckResult.getControlType()) &&
                        (!RecCheckStatusEnum.PAYMENT.equals(orderRecCheckResult.getRecCheckStatus())
                            && ((ControlTimeEnum.SUBMIT.equals(orderRecCheckResult.getControlTime())
                            && isSubmitVerify) || (
                            ControlTimeEnum.AUDIT.equals(orderRecCheckResult.getControlTime())
                                && isAuditVerify)))) {
                        // Without old payment usage the ordinary rule applies: control type
                        // CANCEL, status not PAYMENT, and a control time matching the current
                        // mode, SUBMIT on submit or AUDIT on audit.
                        this.addFatalErrorMessage(data, message);
                        isFailed = true;
                    }
                } else if (ControlTypeEnum.CANCEL.equals(orderRecCheckResult.getControlType()) &&
                    (!RecCheckStatusEnum.PAYMENT.equals(orderRecCheckResult.getRecCheckStatus())
                        && ((ControlTimeEnum.SUBMIT.equals(orderRecCheckResult.getControlTime())
                        && isSubmitVerify) || (
                        ControlTimeEnum.AUDIT.equals(orderRecCheckResult.getControlTime())
                            && isAuditVerify)))) {
                    // Bills of other types go straight to the same ordinary rule.
                    this.addFatalErrorMessage(data, message);
                    isFailed = true;
                }
                break;
            }
            // A bill rejected on submit has its automatic rebate usage zeroed on every receipt
            // line and sumunrecamount recomputed, so the rejected bill keeps no automatic rebate
            // usage.
            if (isSubmitVerify && isFailed) {
                DynamicObjectCollection recEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
                for (DynamicObject recEntryDynObj : recEntryColl) {
                    recEntryDynObj.set("autouserebateamount", BigDecimal.ZERO);
                }
                SaleOrderHelper.calculateSumUnRecAmount(billDynObj);
            }
        }
    }

    /**
     * For imports only, adds one error for each entry of the map returned by
     * SaleOrderBusinessHelper.verifySaleControlItemIdBySaleOrder; the keys are ignored.
     */
    private void verifySaleControlItemIdByImport(ExtendedDataEntity data) {
        if (!getOption().containsVariable("importtype")) {
            return;
        }
        DynamicObject billDynObj = data.getDataEntity();
        Map<Long, String> itemIdMsgMap = SaleOrderBusinessHelper.verifySaleControlItemIdBySaleOrder(billDynObj);
        for (Map.Entry<Long, String> entryMap : itemIdMsgMap.entrySet()) {
            this.addErrorMessage(data, entryMap.getValue());
        }
    }

    /**
     * Checks stock for the whole batch in one call and returns the bills without a fatal shortage.
     * Each result's customer key is parsed as an entry id and matched to the bill's entries.
     * Allocation shortages only produce a warning, and only when the sale org's allot control is
     * WARNNING. Immediate-stock shortages are fatal under ERROR and a warning under WARNNING.
     */
    private ExtendedDataEntity[] verifyInventoryEnough(ExtendedDataEntity[] dataEntitys) {
        // An empty array, or a batch whose first bill is ocbsoc_xsaleorder, is returned unchecked.
        if (CommonUtils.isNull(dataEntitys) || "ocbsoc_xsaleorder"
            .equals(dataEntitys[0].getDataEntity().getDynamicObjectType().getName())) {
            return dataEntitys;
        }
        List<ExtendedDataEntity> successList = new ArrayList<>(dataEntitys.length);
        List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(dataEntitys);
        List<InventoryMatchResultVO> matchInvResultVOList = SaleOrderMatchInventoryHelper
            .verifyInventoryEnoughByBill(billDynObjList);
        for (ExtendedDataEntity data : dataEntitys) {
            DynamicObject billDynObj = data.getDataEntity();
            long saleOrgId = DynamicObjectUtils.getPkValue(billDynObj, "saleorgid");
            // Both control settings are read per bill from its own sale organization.
            InventoryMatchType entityInvControlType = CustomerParamsUtil.getInventoryMatch(saleOrgId);
            ControlType allotControlType = CustomerParamsUtil.getAllotControlType(saleOrgId);
            DynamicObjectCollection entriesColl = data.getDataEntity().getDynamicObjectCollection("itementry");
            List<Long> entryIdList = entriesColl.stream().map(obj -> DynamicObjectUtils.getPkValue(obj))
                .collect(Collectors.toList());

            // Long.parseLong requires every customer key to be numeric, else it throws
            // NumberFormatException.
            List<Long> allotInvNoEnoughEntryIdList = matchInvResultVOList.stream()
                .filter(matchInvResultVo -> entryIdList.contains(Long.parseLong(matchInvResultVo.getCustomerKey()))
                    && InventoryMatchStatusEnum.NO_ENOUGH.equals(matchInvResultVo.getQueryAllotStatus()))
                .map(matchInvResultVo -> Long.parseLong(matchInvResultVo.getCustomerKey()))
                .collect(Collectors.toList());
            if (!CommonUtils.isNull(allotInvNoEnoughEntryIdList)) {
                List<String> allotInvNoEnoughSeqList = entriesColl.stream().filter(
                    entryDynObj -> allotInvNoEnoughEntryIdList.contains(DynamicObjectUtils.getPkValue(entryDynObj)))
                    .map(entryDynObj -> entryDynObj.getString("seq")).collect(Collectors.toList());
                String allotInvNoEnoughMsg = MessageFormat
                    .format("第{0}行商品可销量不足", String.join(",", allotInvNoEnoughSeqList));
                if (ControlType.WARNNING.equals(allotControlType)) {
                    this.addWarningMessage(data, allotInvNoEnoughMsg);
                }
            }
            boolean isFailed = false;
            List<Long> entityInvNoEnoughEntryIdList = matchInvResultVOList.stream().filter(
                matchInvResultVo -> entryIdList.contains(Long.parseLong(matchInvResultVo.getCustomerKey()))
                    && InventoryMatchStatusEnum.NO_ENOUGH.equals(matchInvResultVo.getEntityInvStatus()))
                .map(matchInvResultVo -> Long.parseLong(matchInvResultVo.getCustomerKey()))
                .collect(Collectors.toList());
            if (!CommonUtils.isNull(entityInvNoEnoughEntryIdList)) {
                List<String> entityInvNoEnoughSeqList = entriesColl.stream().filter(
                    entryDynObj -> entityInvNoEnoughEntryIdList.contains(DynamicObjectUtils.getPkValue(entryDynObj)))
                    .map(entryDynObj -> entryDynObj.getString("seq")).collect(Collectors.toList());
                String entityInvNoEnoughMsg = MessageFormat
                    .format("第{0}行商品即时库存不足", String.join(",", entityInvNoEnoughSeqList));
                // Only the ERROR setting makes the shortage fatal and keeps the bill out of the
                // returned array.
                if (InventoryMatchType.ERROR.equals(entityInvControlType)) {
                    entityInvNoEnoughMsg = MessageFormat.format("{0}不允许交易。", entityInvNoEnoughMsg);
                    this.addFatalErrorMessage(data, entityInvNoEnoughMsg);
                    isFailed = true;
                } else if (InventoryMatchType.WARNNING.equals(entityInvControlType)) {
                    this.addWarningMessage(data, entityInvNoEnoughMsg);
                }
            }
            // Warnings never drop a bill.
            if (!isFailed) {
                successList.add(data);
            }
        }
        return successList.toArray(new ExtendedDataEntity[successList.size()]);
    }

    /**
     * Content check shared by save and submit. It collects every problem into one message instead
     * of stopping at the first: the per-line entry checks, the receipt-offset line checks and
     * totals, the money-use rule when rebate use is on, and the receivable cap. Only an empty item
     * list returns early. As a side effect it writes billrebateamount on draft bills.
     */
    private CheckResult billCommonCheck(DynamicObject billDynObj, Map<String, OcdbdMoneyRuleResult> resultMap) {
        CheckResult result = checkOrderEntryData(billDynObj);
        if (!result.isSuccess()) {
            return result;
        }
        DynamicObjectCollection recEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
        // Only positive account type ids are kept, so an order line type whose account id is 0
        // always fails verifyOrderLineAccountType.
        List<Long> accountTypeIdList = recEntryColl.stream()
            .filter(obj -> DynamicObjectUtils.getPkValue(obj, "accounttypeid") > 0L)
            .map(obj -> DynamicObjectUtils.getPkValue(obj, "accounttypeid")).collect(Collectors.toList());
        DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("itementry");
        StringBuilder msgStrBuff = new StringBuilder();
        // Read once per bill; when true, zero approved quantities are allowed.
        boolean isOrderQtyZero = SysParamsUtil.isOrderQtyZero();
        for (DynamicObject entryDynObj : entryColl) {
            msgStrBuff.append(verifyItemEntry(billDynObj, entryDynObj, isOrderQtyZero));
            msgStrBuff.append(verifyOrderLineAccountType(entryDynObj, accountTypeIdList));
        }

        // Running totals by offset type. Rebate sums types 1 and 4. All-used adds types 1, 2 and 4
        // and subtracts type 3. Payment sums type 2. Other types and null offsets add nothing.
        // Example: type 1 of 100, type 2 of 50 and type 3 of 30 give rebate 100, all-used 120 and
        // payment 50.
        BigDecimal sumRebateUsedAmount = BigDecimal.ZERO;
        BigDecimal sumAllUsedAmount = BigDecimal.ZERO;
        BigDecimal sumPaymentUsedAmount = BigDecimal.ZERO;
        for (DynamicObject recEntryDynObj : recEntryColl) {
            DynamicObject receiptOffsetDynObj = recEntryDynObj.getDynamicObject("receiptoffsetid");
            BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");
            int recSeq = recEntryDynObj.getInt("seq");
            // A null offset is only an error when the line uses an amount.
            if (receiptOffsetDynObj == null
                && usedAmount.compareTo(BigDecimal.ZERO) != 0) {
                msgStrBuff
                    .append(MessageFormat.format("第{0}行收款抵扣中的收款抵扣类型不能为空。", recSeq));
            } else if (receiptOffsetDynObj != null) {
                String type = receiptOffsetDynObj.getString("type");
                if ("1".equals(type)) {
                    sumRebateUsedAmount = sumRebateUsedAmount.add(usedAmount);
                    if (recEntryDynObj.getDynamicObject("accounttypeid") == null) {
                        msgStrBuff.append(MessageFormat.format("第{0}行收款抵扣中的抵扣账户不能为空。", recSeq));
                    }
                    sumAllUsedAmount = sumAllUsedAmount.add(usedAmount);
                } else if ("4".equals(type)) {
                    sumRebateUsedAmount = sumRebateUsedAmount.add(usedAmount);
                    sumAllUsedAmount = sumAllUsedAmount.add(usedAmount);
                } else if ("3".equals(type)) {
                    sumAllUsedAmount = sumAllUsedAmount.add(usedAmount.negate());
                } else if ("2".equals(type)) {
                    sumAllUsedAmount = sumAllUsedAmount.add(usedAmount);
                    // A type 2 line with zero usedamount counts its billamount toward the payment
                    // total instead.
                    sumPaymentUsedAmount = sumPaymentUsedAmount.add(usedAmount.compareTo(BigDecimal.ZERO) != 0
                        ? usedAmount : recEntryDynObj.getBigDecimal("billamount"));
                }
            }
            String accountType = DynamicObjectUtils
                .getString(recEntryDynObj.getDynamicObject("accounttypeid"), "accounttype");
            // Lines whose account's accounttype is not "C" must have isenough set whenever
            // billamount is positive.
            if (!"C".equals(accountType)) {
                BigDecimal billAmount = recEntryDynObj.getBigDecimal("billamount");
                if (billAmount.compareTo(BigDecimal.ZERO) > 0 && !recEntryDynObj.getBoolean("isenough")) {
                    msgStrBuff.append(MessageFormat.format("第{0}行收款抵扣中的本单金额超额，请修改订单数量。", recSeq));
                }
            }
        }

        BigDecimal sumreceivableamount = billDynObj.getBigDecimal("sumreceivableamount");
        // Unlike sumAllUsedAmount, this adds the usedamount of every line not of type 2, including
        // null-offset lines, and does not negate type 3.
        BigDecimal sumUsedAmount = recEntryColl.stream()
            .filter(obj -> !"2".equals(
                DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
            .map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
        if (isuserebateamount) {
            OcdbdMoneyRuleResult ruleResult = SaleOrderBusinessHelper.getMoneyRuleResultBySaleOrder(resultMap,
                    billDynObj);
            if ("0".equals(ruleResult.getEnable()) && sumRebateUsedAmount.compareTo(BigDecimal.ZERO) != 0) {
                msgStrBuff.append("订货渠道对应的资金使用规则中设置不允许使用激励。");
            }
            // Under enable "1", using any non-payment amount on a positive receivable below the
            // rule amount is an error.
            if ("1".equals(ruleResult.getEnable()) && sumUsedAmount.compareTo(BigDecimal.ZERO) > 0
                    && sumreceivableamount.compareTo(BigDecimal.ZERO) > 0
                    && sumreceivableamount.compareTo(ruleResult.getAmount()) < 0) {
                msgStrBuff.append("订货渠道对应的资金使用规则中设置的订单金额不满足，不允许使用激励。");
            }

            BigDecimal billRebateAmount = BigDecimal.ZERO;
            // At or above the rule amount, the rebate total is capped at receivable times
            // rate/100, and billRebateAmount is the receivable less payment usage, times the same
            // rate. Example: receivable 1000, rate 30 and payment 200 give a cap of 300 and
            // billRebateAmount 240; a rebate of 350 would fail.
            if ("1".equals(ruleResult.getEnable()) && sumreceivableamount.compareTo(ruleResult.getAmount()) >= 0) {
                BigDecimal amount = sumreceivableamount.multiply(ruleResult.getAmountRate().divide(BigDecimalConstants.ONEHUNDRED));
                if (sumRebateUsedAmount.compareTo(amount) > 0) {
                    msgStrBuff.append(MessageFormat.format("使用激励的本次抵扣金额之和不能大于应收金额的百分之{0}。", ruleResult.getAmountRate()));
                } else {
                    billRebateAmount = sumreceivableamount.subtract(sumPaymentUsedAmount).multiply(ruleResult.getAmountRate().divide(BigDecimalConstants.ONEHUNDRED));
                }
            }
            // Only draft bills are written, and they get zero whenever the rule yields no amount
            // or the cap is exceeded.
            if (SaleOrderStatus.DRAFT.getValue().equals(billDynObj.getString("billstatus"))) {
                billDynObj.set("billrebateamount", billRebateAmount);
            }
        }
        // Example: receivable 100 with all-used 120 fails.
        if (sumreceivableamount.compareTo(sumAllUsedAmount) < 0) {
            msgStrBuff.append("本次使用金额之和不能大于应收金额。");
        }
        if (msgStrBuff.length() > 0) {
            return CheckResult.returnFalse(msgStrBuff.toString());
        }
        return CheckResult.returnTrue();
    }

    /**
     * Checks one item line and returns its messages, empty if there are none.
     */
    private StringBuilder verifyItemEntry(DynamicObject billDynObj, DynamicObject entryDynObj,
        boolean isOrderQtyZero) {
        StringBuilder msgStrBuff = new StringBuilder();
        DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
        int seq = entryDynObj.getInt("seq");
        // Combined goods, and lines with no item, need no material.
        if (itemDynObj != null && !GoodsTypeEnum.COMBINEGOODS.getValue()
            .equals(DynamicObjectUtils.getStrPkValue(itemDynObj, "itemtypeid"))) {
            DynamicObject materialDynObj = entryDynObj.getDynamicObject("materialid");
            if (materialDynObj == null) {
                msgStrBuff.append(MessageFormat.format("第{0}行商品明细中的{1}不能为空。", seq,
                    entryDynObj.getDynamicObjectType().getProperty("materialid").getDisplayName()));
            }
        }
        // Only top-level lines are checked against the order line type; lines with a nonzero
        // combineparentid are skipped.
        if (entryDynObj.getLong("combineparentid") == 0L) {
            boolean isVerify = isVerifyItemByOrderLineType(DynamicObjectUtils.getPkValue(itemDynObj),
                    DynamicObjectUtils.getPkValue(entryDynObj, "auxptyid"),
                    entryDynObj.getDynamicObject("orderlinetypeid"));
            if (isVerify) {
                msgStrBuff.append(MessageFormat.format("第{0}行商品明细中的商品不满足订单行类型的商品控制要求，请咨询业务管理员。", seq));
            }
        }
        // The base quantity is only checked when the approved quantity is nonzero, so a line gets
        // at most one of the two messages.
        if (!isOrderQtyZero) {
            BigDecimal qty = entryDynObj.getBigDecimal("approveqty");
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                msgStrBuff.append(MessageFormat.format("第{0}行商品明细中的批准数量不能为0。", seq));
            } else if (entryDynObj.getBigDecimal("approvebaseqty").compareTo(BigDecimal.ZERO) == 0) {
                msgStrBuff.append(MessageFormat.format("第{0}行商品明细中的批准基本数量不能为0。", seq));
            }
        }
        long billTypeId = DynamicObjectUtils.getPkValue(billDynObj, "billtypeid");
        long billTypeDataId = DynamicObjectUtils.getPkValue(billDynObj, "billtypedata");
        // billtypedata, when set, takes precedence over billtypeid for the warehouse check.
        billTypeId = billTypeDataId > 0L ? billTypeDataId : billTypeId;
        msgStrBuff.append(verifyChannelWarehouseByBillType(billTypeId, entryDynObj));
        DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
        // Supply relation "B" skips the delivery-plan stock org check, and an empty plan list
        // passes.
        if (!CommonUtils.isNull(subPlanEntryColl) && !"B".equals(
            DynamicObjectUtils.getString(billDynObj, "supplyrelation"))) {
            Set<Long> stockOrgIdSet = subPlanEntryColl.stream()
                .map(obj -> DynamicObjectUtils.getPkValue(obj, "sub_stockorgid")).collect(Collectors.toSet());
            // A plan row without a stock organization gives id 0. Lines from a source bill get a
            // message naming the source bill number and source entry seq.
            if (stockOrgIdSet.contains(0L)) {
                if (entryDynObj.getLong("srcbillid") > 0L) {
                    msgStrBuff.append(
                        MessageFormat.format(
                            "订单编号{0}第{1}行生成的目标单据中第{2}行商品明细对应交付计划中的发货库存组织不能为空。",
                            entryDynObj.getString("srcbillnumber"),
                            entryDynObj.getInt("srcbillentryseq"), seq));
                } else {
                    msgStrBuff.append(MessageFormat.format("第{0}行商品明细对应交付计划中的发货库存组织不能为空。", seq));
                }
            }
        }
        // A line with nonzero quantity and price but a zero tax-inclusive amount is logged and
        // rejected; a zero quantity or price passes.
        if (BigDecimal.ZERO.compareTo(entryDynObj.getBigDecimal("approveqty")) != 0
                && BigDecimal.ZERO.compareTo(entryDynObj.getBigDecimal("actualtaxprice")) != 0
                && BigDecimal.ZERO.compareTo(entryDynObj.getBigDecimal("taxamount")) == 0) {
            log.info("taxamount is zero --> billno:" + billDynObj.getString("billno") + " seq:" + seq);
            msgStrBuff.append(MessageFormat.format("第{0}行商品明细中的价税合计不能为0。", seq));
        }
        return msgStrBuff;
    }

    /**
     * When the line's order line type has offsettype "1", its moneyaccountid must be among the
     * account type ids of the bill's receipt lines. Returns the message, or an empty string when
     * the line passes.
     */
    private String verifyOrderLineAccountType(DynamicObject entryDynObj, List<Long> accountTypeIdList) {
        if ("1".equals(DynamicObjectUtils.getString(entryDynObj.getDynamicObject("orderlinetypeid"), "offsettype"))) {
            long accountId = DynamicObjectUtils.getPkValue(entryDynObj.getDynamicObject("orderlinetypeid"),
                "moneyaccountid");
            if (!accountTypeIdList.contains(accountId)) {
                return MessageFormat.format("第{0}行商品明细的订单行类型对应的抵扣账户不存在。", entryDynObj.getInt("seq"));
            }
        }
        return "";
    }

    /**
     * Fails when the bill has no item entries; billCommonCheck returns this result before running
     * any other check.
     */
    private CheckResult checkOrderEntryData(DynamicObject billDynObj) {
        if (CommonUtils.isNull(billDynObj.getDynamicObjectCollection("itementry"))) {
            return CheckResult.returnFalse("至少要有一条商品明细分录。");
        }
        return CheckResult.returnTrue();
    }

    /**
     * True when no error info has been recorded in this validator's result yet, including when the
     * result or its error list is null.
     */
    private boolean isVerifyRebateAccountAmount() {
        return getValidateResult() == null || getValidateResult().getAllErrorInfo() == null
            || CommonUtils.isNull(getValidateResult().getAllErrorInfo());
    }

    /**
     * Returns true when the line violates its order line type. Rows for the same item and
     * auxiliary property with logicalrealtion "1" reject the line. If no row matches, the line is
     * rejected when any row of the type has "0". Example: a type listing only item A with "0"
     * rejects item B and accepts A. No line type, item id 0 or an empty row list always passes.
     */
    private boolean isVerifyItemByOrderLineType(long itemId, long auxptyId, DynamicObject lineTypeDynObj) {
        if (lineTypeDynObj == null || itemId == 0L) {
            return false;
        }
        DynamicObjectCollection entryColl = lineTypeDynObj.getDynamicObjectCollection("entryentity");
        if (CommonUtils.isNull(entryColl)) {
            return false;
        }
        Set<String> logicalRealtionSet = entryColl.stream()
            .filter(obj -> DynamicObjectUtils.getPkValue(obj, "itemid") == itemId
                && DynamicObjectUtils.getPkValue(obj, "auxptyid") == auxptyId)
            .map(obj -> obj.getString("logicalrealtion")).collect(Collectors.toSet());
        if (logicalRealtionSet.contains("1")) {
            return true;
        }
        if (CommonUtils.isNull(logicalRealtionSet)) {
            Set<String> set = entryColl.stream().map(obj -> obj.getString("logicalrealtion")).collect(Collectors.toSet());
            return set.contains("0");
        }
        return false;
    }

    /**
     * For bill types whose parameter tradetype is "C", the line's channel warehouse must map to an
     * ERP warehouse, and that warehouse must differ from every delivery-plan row's warehouse.
     * Returns one message or an empty string; bill type 0 and other trade types pass.
     */
    private String verifyChannelWarehouseByBillType(long billTypeId, DynamicObject entryDynObj) {
        String msg = "";
        if (billTypeId > 0L) {
            DynamicObject billTypeParam = BillTypeParameterHelper
                .getBillTypeParameterByConstants("ocbsoc_saleorder", billTypeId);
            String tradetype = DynamicObjectUtils.getString(billTypeParam, "tradetype");
            if ("C".equals(tradetype)) {
                int seq = entryDynObj.getInt("seq");
                long erpWarehouseId = DynamicObjectUtils.getPkValue(
                    entryDynObj.getDynamicObject("channelwarehouseid"), "erpwarehouseid");
                if (erpWarehouseId == 0L) {
                    msg = MessageFormat.format("第{0}行商品明细中的收货渠道仓库对应的ERP仓库不能为空。", seq);
                } else {
                    DynamicObjectCollection subPlanEntryColl = entryDynObj
                        .getDynamicObjectCollection("subentryentity");
                    Set<Long> warehouseIdSet = subPlanEntryColl.stream()
                        .map(obj -> DynamicObjectUtils.getPkValue(obj, "sub_warehouseid"))
                        .collect(Collectors.toSet());
                    if (warehouseIdSet.contains(erpWarehouseId)) {
                        msg = MessageFormat
                            .format("第{0}行商品明细中的收货渠道仓库对应的ERP仓库不能与交付计划行中的发货仓库相同。", seq);
                    }
                }
            }
        }
        return msg;
    }

    /**
     * Returns the bills allowed at the current time for operateKey and adds an error to the
     * others. Windows are configured per sale organization. A bill is only checked when its org's
     * flag is set, with sourceapply choosing which flag, and when windows exist for that org.
     */
    private List<ExtendedDataEntity> verifyOperateByParamTimeEntity(ExtendedDataEntity[] datas,
        String operateKey) {
        if (CommonUtils.isNull(datas)) {
            return new ArrayList<>(0);
        }
        List<ExtendedDataEntity> billList = new ArrayList<>(datas.length);
        List<DynamicObject> dynObjList = DynamicObjectUtils.convertDynamicObjList(datas);
        // Settings are fetched once for all distinct sale orgs in the batch.
        Set<Object> saleOrgIdSet = dynObjList.stream().map(obj -> DynamicObjectUtils.getPkId(obj, "saleorgid"))
            .collect(Collectors.toSet());
        Map<Object, List<DynamicObject>> paramTimeEntityMap = CustomerParamsUtil
            .getParamTimeEntityMap(saleOrgIdSet);
        Map<Object, Boolean> isByOcbsocMap = CustomerParamsUtil.isByOcbsoc(saleOrgIdSet);
        Map<Object, Boolean> isByOcbmallMap = CustomerParamsUtil.isByOcbmall(saleOrgIdSet);
        Date nowDate = KDDateUtils.now();
        String nowDateStr = DateUtil.getDateFormat(nowDate);
        boolean isVerify = false;
        for (ExtendedDataEntity data : datas) {
            DynamicObject billDynObj = data.getDataEntity();
            String sourceApply = billDynObj.getString("sourceapply");
            Object saleOrgId = DynamicObjectUtils.getPkId(billDynObj, "saleorgid");
            // sourceapply "2" or "4" uses the isByOcbmall flag, any other value the isByOcbsoc
            // flag. Unboxing needs an entry for every sale org in the batch.
            if ("2".equals(sourceApply) || "4".equals(sourceApply)) {
                isVerify = isByOcbmallMap.get(saleOrgId);
            } else {
                isVerify = isByOcbsocMap.get(saleOrgId);
            }
            List<DynamicObject> timeEntityDynObjList = paramTimeEntityMap.get(saleOrgId);
            if (!isVerify || CommonUtils.isNull(timeEntityDynObjList)) {
                billList.add(data);
                continue;
            }
            // On submit, a bill never saved is also held to the save-time windows. If it falls
            // outside them, the bill gets the error and the next bill is checked.
            if ("submit".equals(operateKey) && !billDynObj.getDataEntityState().getFromDatabase()) {
                timeEntityDynObjList = timeEntityDynObjList.stream()
                    .filter(obj -> obj.getString("operation").contains("save")).collect(Collectors.toList());
                boolean isAllow = verifyAllowOrder(timeEntityDynObjList, nowDate, nowDateStr);
                if (!isAllow) {
                    this.addErrorMessage(data, "当前时间超出下单时间范围，不允许下单，请联系管理员");
                    continue;
                }
            }
            // A window applies when its operation string contains operateKey as a substring. When
            // none applies, verifyAllowOrder gets an empty list and allows the bill.
            timeEntityDynObjList = timeEntityDynObjList.stream()
                .filter(obj -> obj.getString("operation").contains(operateKey)).collect(Collectors.toList());
            boolean isAllow = verifyAllowOrder(timeEntityDynObjList, nowDate, nowDateStr);
            if (!isAllow) {
                this.addErrorMessage(data, "当前时间超出下单时间范围，不允许下单，请联系管理员");
            } else {
                billList.add(data);
            }
        }
        return billList;
    }

    /**
     * Returns true when now lies in at least one window, bounds included, or when the list is
     * empty. begintimemillis and endtimemillis are used as seconds since midnight: 30600 splits
     * into 8, 30 and 0, which are joined onto today's date.
     */
    private boolean verifyAllowOrder(List<DynamicObject> timeEntityDynObjList,
        Date nowDate, String nowDateStr) {
        boolean isAllow = true;
        for (DynamicObject timeEntityDynObj : timeEntityDynObjList) {
            int beginTime = timeEntityDynObj.getInt("begintimemillis");
            int beginHour = beginTime / 3600;
            int beginMinute = (beginTime % 3600) / 60;
            int beginSecond = (beginTime % 3600) % 60;
            Date startDate = DateUtil.toDate4yyyyMMdd(String
                .join(" ", nowDateStr,
                    StringUtils.join(":", new Object[]{beginHour, beginMinute, beginSecond})));
            int endTime = timeEntityDynObj.getInt("endtimemillis");
            int endHour = endTime / 3600;
            int endMinute = (endTime % 3600) / 60;
            int endSecond = (endTime % 3600) % 60;
            Date endDate = DateUtil.toDate4yyyyMMdd(
                String.join(" ", nowDateStr, StringUtils.join(":", new Object[]{endHour, endMinute, endSecond})));
            // A window whose begin is after its end runs past midnight. For example, begin 79200
            // and end 7200 give yesterday 22:00:00 to today 2:00:00 while it is not yet 2:00:00,
            // else today 22:00:00 to tomorrow 2:00:00.
            if (beginTime > endTime && nowDate.compareTo(endDate) <= 0) {
                startDate = DateUtil.dayAdd(startDate, -1);
            } else if (beginTime > endTime) {
                endDate = DateUtil.dayAdd(endDate, 1);
            }
            // Each window overwrites isAllow, so the result comes from the first matching window,
            // or is false when the last window fails.
            isAllow = (nowDate.compareTo(startDate) >= 0 && nowDate.compareTo(endDate) <= 0);
            if (isAllow) {
                break;
            }
        }
        return isAllow;
    }

    /**
     * Submit uses this to require that a bill with such promotion entries is submitted on its own.
     */
    private boolean isNonProcessStatus(DynamicObject billDynObj) {
        DynamicObjectCollection promotionEntryColl = billDynObj.getDynamicObjectCollection("promotion_entry");
        List<DynamicObject> nonProcessDynObjList = promotionEntryColl.stream()
            .filter(obj -> "0".equals(obj.getString("processstatus"))).collect(Collectors.toList());
        return !CommonUtils.isNull(nonProcessDynObjList);
    }

    /**
     * For supply relation "A", each line whose item is not combined goods must have an approved
     * quantity equal to the sum of its delivery-plan quantities. Example: approved 10 with plan
     * rows of 4 and 5 sums to 9 and fails; an empty plan sums to 0. Messages for all failing lines
     * are concatenated.
     */
    private StringBuilder verifySubQty(DynamicObject billDynObj) {
        StringBuilder msgStrBuff = new StringBuilder();
        DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("itementry");
        for (DynamicObject entryDynObj : entryColl) {
            int seq = entryDynObj.getInt("seq");
            DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
            long itemId = DynamicObjectUtils.getPkValue(itemDynObj);
            // The supplyrelation test is per bill but sits inside the loop, so any other relation
            // skips every line.
            if (itemId <= 0L || GoodsTypeEnum.COMBINEGOODS.getValue()
                    .equals(DynamicObjectUtils.getStrPkValue(itemDynObj, "itemtypeid"))
                    || !"A".equals(billDynObj.getString("supplyrelation"))) {
                continue;
            }
            DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
            BigDecimal sumPlanQty = subPlanEntryColl.stream().map(obj -> obj.getBigDecimal("sub_qty"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            // compareTo ignores scale, so 10 and 10.00 count as equal.
            if (entryDynObj.getBigDecimal("approveqty").compareTo(sumPlanQty) != 0) {
                msgStrBuff.append(ResManager.loadKDString("第", "SaleOrderOpValidator_4",
                    "occ-ocbsoc-opplugin"))
                    .append(seq).append(ResManager.loadKDString("行商品明细中的", "SaleOrderOpValidator_5",
                        "occ-ocbsoc-opplugin"))
                    .append(entryColl.getDynamicObjectType().getProperty("approveqty").getDisplayName())
                    .append("必须等于交付计划行中的")
                    .append(subPlanEntryColl.getDynamicObjectType().getProperty("sub_qty").getDisplayName())
                    .append('。');
            }
        }
        return msgStrBuff;
    }
}
