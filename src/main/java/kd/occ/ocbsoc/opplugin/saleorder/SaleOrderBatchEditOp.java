/*
 * Batch-changes the quantity of one material and unit across a list of sale orders, inside the
 * operation transaction. For each request record, it loads the listed orders that have the
 * material and works out a new whole-number quantity per matching order row by spreading the
 * signed change value in proportion. The results are keyed as "orderId_rowIndex". It then locks
 * the affected orders, moves submitted or audited orders back with unsubmit/unaudit, writes the
 * new quantities (spreading them over the row's sub rows and passing them to linked upstream sale
 * orders), saves, and submits and audits the same orders again. The calculation fills the unSubmit
 * and unAudit id lists that the status steps read, so it must run before them; once acquired,
 * locks are released in a finally block whatever the outcome.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForBotp;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;

/**
 * 功能描述：销售订单批量修改数量
 **/
public class SaleOrderBatchEditOp extends OcBaseOperationServicePlugIn {

    /**
     * Logs IOExceptions from opening or closing a data mutex; those errors are logged and not
     * rethrown.
     */
    private static final Log log = LogFactory.getLog(SaleOrderBatchEditOp.class);

    /**
     * Runs the batch edit for each request record, then hands over to the parent. A null or empty
     * array goes straight to the parent. A KDBizException from one record stops the loop, so later
     * records are not processed.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 获取数据包
        DynamicObject[] datas = e.getDataEntities();
        if (datas == null || datas.length <= 0) {
            super.beginOperationTransaction(e);
            return;
        }
        for (DynamicObject data : datas) {
            batchEditSaleOrder(data);
        }
        super.beginOperationTransaction(e);
    }

    /**
     * Handles one request record. Its entryentity rows list candidate order ids, and its header
     * fields (item, unit, stock org, warehouse and change values) say what to change. A query
     * keeps only orders that have an item row for this material before the full data is loaded, so
     * listed orders without the material are dropped without error.
     */
    private void batchEditSaleOrder(DynamicObject data) {
        DynamicObject item = data.getDynamicObject("item");
        DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
        // 1、获取需要修改明细数据单据集合
        List<Long> orderIds = entryentity.stream().map(r -> r.getLong("orderid")).collect(Collectors.toList());
        // Collectors.toList does not return null, so in practice only the empty check applies; an
        // empty entry list ends this record quietly.
        if (orderIds == null || orderIds.isEmpty()) {
            return;
        }
        // 存储需要走提交、审核后重新提审、复审的销售订单id
        List<Long> unSubmitBillIds = new ArrayList<>();
        // getNeedChangeQtyMap fills both lists and then prunes them to orders that really change;
        // the status steps below read them.
        List<Long> unAuditBillIds = new ArrayList<>();
        // 2、过滤需要修改的单据
        QFilter filter = new QFilter("id", "in", orderIds);
        filter.and("itementry.itemid", "=", item.getLong("id"));
        // Only ids are queried; the full data is loaded by id afterwards because the calculation
        // needs itementry and its sub rows.
        DynamicObjectCollection datas = QueryServiceHelper.query("ocbsoc_saleorder", "id",
            filter.toArray());
        List<Long> dataIds = datas.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        // 3.获取需要修改的单据
        DynamicObjectType dataType = MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder");
        DynamicObject[] saleOrderList = BusinessDataServiceHelper.load(dataIds.toArray(), dataType);
        if (saleOrderList == null || saleOrderList.length == 0) {
            return;
        }
        // 4、计算单据调配明细需要被修改的数量
        Map<String, BigDecimal> needChangeQtyMap = getNeedChangeQtyMap(saleOrderList, unSubmitBillIds, unAuditBillIds, data);
        // 可修改的单据集合
        if (needChangeQtyMap.size() == 0) {
            throw new KDBizException("无可调配的单。");
        }
        // One id per changed row, so an order with two changed rows appears twice here and in the
        // lock request.
        List<Long> changeIds = needChangeQtyMap.keySet().stream().map(r -> Long.parseLong(r.split("_")[0])).collect(Collectors.toList());
        List<Map<String, Object>> mutexData = new ArrayList<>();
        // 单据编号映射
        Map<String, String> billNoMap = Arrays.asList(saleOrderList).stream().collect(Collectors.toMap(k -> k.getString("id"), v -> v.getString("billno"), (r1, r2) -> r1));
        // 获取互斥锁
        createDataMutex(billNoMap, changeIds, mutexData);
        // The order of steps matters: unsubmit and unaudit first so the save can rewrite the
        // orders, then save, then submit and audit again. A KDBizException from any step is
        // rethrown with a prefix and later steps do not run; other exception types pass through
        // unchanged.
        try {
            // 5、取消提交、审核，将单据变为保存状态
            letOrderToSaveStatus(unSubmitBillIds, unAuditBillIds);
            // 6、批量编辑销售订单明细
            batchEditSaleOrder(needChangeQtyMap, data);
            // 7、将单据重新提交、审核
            resetOrderStatus(unSubmitBillIds, unAuditBillIds);
        } catch (KDBizException e) {
            throw new KDBizException("批量修改失败。" + e.getMessage());
        } finally {
            // The locks are released whether the steps succeed or fail. An IOException from the
            // mutex is caught and logged here, so it does not replace an exception already on its
            // way out.
            try (
                DataMutex dataMutex = DataMutex.create()) {
                dataMutex.batchRelease(mutexData);
            } catch (IOException ee) {
                log.error(ee);
            }
        }
    }

    /**
     * Asks for a strict lock on each changed order id. If any lock cannot be had, it releases the
     * whole request and throws one error that lists the bill numbers held elsewhere. The lock
     * parameters are appended to mutexData so the caller can release the same set later.
     */
    private void createDataMutex(Map<String, String> billNoMap, List<Long> changeIds, List<Map<String, Object>> mutexData) {
        if (changeIds.isEmpty()) {
            return;
        }
        // 创建互斥锁参数
        createMutexInfo(changeIds, mutexData);
        // 检核互斥锁
        StringBuilder sb = new StringBuilder();
        try (
            DataMutex dataMutex = DataMutex.create()) {
            // batchrequire returns a flag per locked object; FALSE marks an order locked by
            // someone else. Its key is looked up in billNoMap, which is keyed by the order id
            // string.
            Map<String, Boolean> dataMap = dataMutex.batchrequire(mutexData);
            for (Map.Entry<String, Boolean> mutexItem : dataMap.entrySet()) {
                if (Boolean.FALSE.equals(mutexItem.getValue())) {
                    sb.append(String.format("单据%s:其他人正在编辑该记录，请稍后再试或联系系统管理员。", billNoMap.get(mutexItem.getKey())));
                }
            }
        } catch (IOException e) {
            // An IOException here is only logged, and the method goes on with whatever failures
            // were collected.
            log.error(e);
        }
        // Every requested lock is released before the error is thrown, not just the ones that
        // failed.
        if (sb.length() > 0) {
            try (
                DataMutex dataMutex = DataMutex.create()) {
                dataMutex.batchRelease(mutexData);
            } catch (IOException e) {
                log.error(e);
            }
            throw new KDBizException("批量修改失败。".concat(sb.toString()));
        }
    }

    /**
     * Builds one lock request per id: sale-order entity, operation key batchedit, group
     * default_netctrl, strict mode. A null or empty id list leaves mutexData untouched.
     */
    private void createMutexInfo(List<Long> ids, List<Map<String, Object>> mutexData) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        for (Long id : ids) {
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("dataObjId", id.toString());
            dataMap.put("entityKey", "ocbsoc_saleorder");
            dataMap.put("operationKey", "batchedit");
            dataMap.put("groupId", "default_netctrl");
            dataMap.put("isStrict", true);
            mutexData.add(dataMap);
        }
    }

    /**
     * Applies the computed quantities to freshly loaded orders and saves them all in one save
     * call. For each key it finds the item row by position, sets approveqty, reshapes the sub rows
     * and reruns the sale-order algorithm so quantities, amounts and header totals follow. Linked
     * upstream sale-order rows are collected and updated through SaleOrderHelper before the save.
     */
    private void batchEditSaleOrder(Map<String, BigDecimal> needChangeQtyMap, DynamicObject data) {
        // 销售订单变更的数量集合(key:上游billId_billEntryId,value:变更数量)
        Map<String, BigDecimal> sourceBillNeedChangeQtyMap = new HashMap<>();
        // 获取需要被修改的销售订单
        List<Long> ids = needChangeQtyMap.keySet().stream().map(r -> Long.parseLong(r.split("_")[0])).collect(Collectors.toList());
        DynamicObjectType dataType = MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder");
        DynamicObject[] saleOrderList = BusinessDataServiceHelper.load(ids.toArray(), dataType);
        if (saleOrderList == null || saleOrderList.length == 0) {
            return;
        }
        long stockOrgId = data.getLong("stockorg_id");
        long warehouseId = data.getLong("warehouse_id");
        // Money rules are fetched once for all orders and then looked up per order inside the
        // loop.
        Map<String, OcdbdMoneyRuleResult> resultMap = SaleOrderBusinessHelper.getMoneyRuleResultMapBySaleOrder(saleOrderList);
        for (DynamicObject saleOrder : saleOrderList) {
            long billId = saleOrder.getLong("id");
            OcdbdMoneyRuleResult ruleResult = SaleOrderBusinessHelper.getMoneyRuleResultBySaleOrder(resultMap, saleOrder);
            // The whole key map is scanned for every order, and keys of other orders are skipped.
            for (Map.Entry<String, BigDecimal> qtyEntry : needChangeQtyMap.entrySet()) {
                // 需要变更数量单据ID
                long needChangeBillId = Long.parseLong(qtyEntry.getKey().split("_")[0]);
                // 需要变更数量分录的序号
                int needChangeRowId = Integer.parseInt(qtyEntry.getKey().split("_")[1]);
                // 变更数量单据ID与循环销售订单不一致，跳过
                if (billId != needChangeBillId) {
                    continue;
                }
                DynamicObjectCollection itemEntry = saleOrder.getDynamicObjectCollection("itementry");
                // The index comes from getNeedChangeQtyMap, which counted every itementry row,
                // skipped ones included, so it addresses the same row on the reloaded order.
                DynamicObject entry = itemEntry.get(needChangeRowId);
                // 源单
                Map<String, HashSet<Long>> sourceBill = BFTrackerServiceHelper.findSourceBills("ocbsoc_saleorder",
                    new Long[] {needChangeBillId});
                // findSourceBills runs once per changed row. When the row's srcbillid is among the
                // upstream sale orders found, srcbillid_srcbillentryid maps to the new quantity.
                // Unlike the position-based keys here, these keys name the upstream row by its
                // entry id.
                if (sourceBill != null && !sourceBill.isEmpty()) {
                    long sourceBillEntryId = entry.getLong("srcbillentryid");
                    long sourceBillId = entry.getLong("srcbillid");
                    if (sourceBill.get("ocbsoc_saleorder") != null
                        && sourceBill.get("ocbsoc_saleorder").contains(sourceBillId)) {
                        sourceBillNeedChangeQtyMap.put(sourceBillId + "_" + sourceBillEntryId, qtyEntry.getValue());
                    }
                }
                // 处理逻辑同销售订单逻辑保持一致
                SaleOrderAlgorithmForBotp saleOrderAlgo = new SaleOrderAlgorithmForBotp(saleOrder);
                // approveqty takes the new quantity first; in the stock-org branch below it is
                // overwritten with the adjusted row total.
                entry.set("approveqty", qtyEntry.getValue());
                // 从明细
                DynamicObjectCollection subEntryList = entry.getDynamicObjectCollection("subentryentity");
                // 变更数量单据明细从明细不为空，则变更从明细数量
                if (subEntryList != null && !subEntryList.isEmpty()) {
                    // 无库存组织
                    if (stockOrgId == 0L) {
                        // With no stock org, the new row quantity is spread over all sub rows in
                        // proportion to their old quantities. Example: sub rows 10 and 30 with a
                        // new total of 60 give 15 and 45.
                        List<BigDecimal> oldSubQty = subEntryList.stream().map(r -> r.getBigDecimal("sub_qty")).collect(Collectors.toList());
                        // 获取新的从明细数
                        BigDecimal newSumQty = qtyEntry.getValue();
                        List<BigDecimal> newSubQty = divideEqually(newSumQty, oldSubQty);
                        AtomicInteger atomic = new AtomicInteger();
                        for (DynamicObject subEntry : subEntryList) {
                            int index = atomic.getAndIncrement();
                            // Sub rows with zero quantity keep zero, and rows whose quantity is
                            // unchanged are not recalculated. The counter walks the list in the
                            // same order divideEqually returned.
                            if (subEntry.getBigDecimal("sub_qty").compareTo(BigDecimal.ZERO) != 0 && subEntry.getBigDecimal("sub_qty").compareTo(newSubQty.get(index)) != 0) {
                                subEntry.set("sub_qty", newSubQty.get(index));
                                saleOrderAlgo.calQtysBySubQty(subEntry);
                            }
                        }
                    } else {
                        // With a stock org, only sub rows of that org take part, and only those of
                        // the warehouse when one is given; other sub rows keep their quantities.
                        List<BigDecimal> oldSubQty = subEntryList.stream()
                            .filter(r -> r.getLong("sub_stockorgid_id") == stockOrgId && ((warehouseId == 0L) || (warehouseId != 0 && r.getLong("sub_warehouseid_id") == warehouseId)))
                            .map(r -> r.getBigDecimal("sub_qty"))
                            .collect(Collectors.toList());
                        // 获取新的从明细数
                        BigDecimal newSumQty = qtyEntry.getValue();
                        // Example: matching sub rows 10 and 10, another sub row 20, new matching
                        // total 30. divideEqually gives 15 and 15, and approveqty becomes 40 + 30
                        // - 20 = 50.
                        List<BigDecimal> newSubQty = divideEqually(newSumQty, oldSubQty);
                        // The line keeps its other plan rows, so its total moves by the matching rows' change.
                        entry.set("approveqty", subEntryList.stream().map(r -> r.getBigDecimal("sub_qty")).reduce(newSumQty, BigDecimal::add)
                            .subtract(oldSubQty.stream().reduce(BigDecimal.ZERO, BigDecimal::add)));
                        AtomicInteger atomic = new AtomicInteger();
                        for (DynamicObject subEntry : subEntryList) {
                            // The test must match the filter above exactly so that the counter
                            // lines up with the positions in newSubQty.
                            if (subEntry.getLong("sub_stockorgid_id") == stockOrgId && ((warehouseId == 0L) || (warehouseId != 0 && subEntry.getLong("sub_warehouseid_id") == warehouseId))) {
                                int index = atomic.getAndIncrement();
                                if (subEntry.getBigDecimal("sub_qty").compareTo(BigDecimal.ZERO) != 0 && subEntry.getBigDecimal("sub_qty").compareTo(newSubQty.get(index)) != 0) {
                                    subEntry.set("sub_qty", newSubQty.get(index));
                                    saleOrderAlgo.calQtysBySubQty(subEntry);
                                }
                            }
                        }
                    }
                }
                //计所有和数量相关金额
                saleOrderAlgo.calQtysByApproveQty(needChangeRowId);
                //计算所有和执行数量相关金额
                saleOrderAlgo.calByQty(needChangeRowId);
                //计算标准价金额
                saleOrderAlgo.calStandardAmount(needChangeRowId);
                // The recalculations above ran on this row after approveqty and the sub rows were
                // set. The helper now updates the order from the same algorithm instance, and the
                // header totals follow.
                SaleOrderHelper.editCombEntry(saleOrder, needChangeRowId, saleOrderAlgo);
                //把金额同步给主头
                saleOrderAlgo.calTotalFields();
                // setRecEntry uses the money rule found for this order; sumrecamount is then reset
                // to zero.
                SaleOrderHelper.setRecEntry(saleOrder, ruleResult);
                saleOrder.set("sumrecamount", BigDecimal.ZERO);
            }
        }
        // Upstream orders are changed before this order is saved; a non-empty error message from
        // the helper stops the operation before the save.
        if (!sourceBillNeedChangeQtyMap.isEmpty()) {
            // 同步修改源单数量
            String errorMsg = SaleOrderHelper.batchEditSourceOrder(sourceBillNeedChangeQtyMap, true);
            if (StringUtils.isNotNull(errorMsg)) {
                throw new KDBizException(errorMsg);
            }
        }
        // 跳过操作校验
        OperateOption ignoreMutexOp = OperateOption.create();
        // Submit and audit later get these same two variables, while unsubmit and unaudit get only
        // ignoreValidation.
        ignoreMutexOp.setVariableValue("ignoreValidation", "true");
        ignoreMutexOp.setVariableValue("ignoreautopromotion", "true");
        // 执行修改
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ocbsoc_saleorder",
            saleOrderList, ignoreMutexOp);
        // All orders go into one save call; any failure throws with the messages gathered from the
        // result.
        if (!saveResult.isSuccess()) {
            // 修改失败报错
            throw new KDBizException(OperationResultUtil.getErrorInfoMsg(saveResult));
        }
    }

    /**
     * Splits newSumQty over the list in proportion to each old quantity, rounding each share
     * half-up to a whole number and keeping zero entries at zero. Shares are then nudged by one
     * unit so they add up to the new total. Example: old 1, 1, 1 and new 5 give 2, 2, 2 (total 6),
     * and the walk lowers the first share, giving 1, 2, 2.
     */
    private List<BigDecimal> divideEqually(BigDecimal newSumQty, List<BigDecimal> oldSubQty) {
        // If the old and new totals are equal, the old list is returned as is.
        BigDecimal oldSumQty = oldSubQty.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal balance = newSumQty.subtract(oldSumQty);
        // Equal totals return the same list object unchanged.
        if (balance.signum() == 0) {
            return oldSubQty;
        }
        // An empty input list with a non-zero new total makes no share and ends with an empty
        // list.
        BigDecimal totalNew = BigDecimal.ZERO;
        List<BigDecimal> newSubQty = new ArrayList<>(oldSubQty.size());
        for (BigDecimal oldQty : oldSubQty) {
            // 均摊后保留0或者均摊后保留整数位，则均摊数值取整
            // 均摊计算需要保留的整数位数
            BigDecimal newQty = BigDecimal.ZERO;
            // Zero entries are never divided, so they get no part of the new total.
            if (oldQty.compareTo(BigDecimal.ZERO) != 0) {
                newQty = newSumQty.multiply(oldQty).divide(oldSumQty, 0, RoundingMode.HALF_UP);
                totalNew = totalNew.add(newQty);
            }
            newSubQty.add(newQty);
        }
        // If the rounded shares already add up, no correction is made.
        if (totalNew.compareTo(newSumQty) == 0) {
            return newSubQty;
        }
        List<BigDecimal> newQtyList = new ArrayList<>(oldSubQty.size());
        // Each non-zero share moves by at most one unit, in list order, and shares stop moving
        // once the running total equals newSumQty.
        for (BigDecimal oldQty : newSubQty) {
            if (oldQty.compareTo(BigDecimal.ZERO) != 0) {
                if (totalNew.compareTo(newSumQty) > 0) {
                    totalNew = totalNew.subtract(BigDecimal.ONE);
                    oldQty = oldQty.subtract(BigDecimal.ONE);
                }
                if (totalNew.compareTo(newSumQty) < 0) {
                    totalNew = totalNew.add(BigDecimal.ONE);
                    oldQty = oldQty.add(BigDecimal.ONE);
                }
            }
            newQtyList.add(oldQty);
        }
        return newQtyList;
    }

    /**
     * Restores the workflow status. Every order that was submitted or audited is submitted again,
     * then the ones that were audited are also audited. The audited ids are appended to
     * unSubmitBillIds, which changes the caller's list.
     */
    private void resetOrderStatus(List<Long> unSubmitBillIds, List<Long> unAuditBillIds) {
        //2、 保存单据后，重新提交、审核
        OperateOption ignoreMutexOp = OperateOption.create();
        ignoreMutexOp.setVariableValue("ignoreValidation", "true");
        ignoreMutexOp.setVariableValue("ignoreautopromotion", "true");
        // Audited orders are in the submit call too, so they go through submit again before the
        // audit call.
        if (!unSubmitBillIds.isEmpty() || !unAuditBillIds.isEmpty()) {
            unSubmitBillIds.addAll(unAuditBillIds);
            //提交订单
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ocbsoc_saleorder",
                unSubmitBillIds.toArray(), ignoreMutexOp);
            if (!submitResult.isSuccess()) {
                // 提交失败报错
                throw new KDBizException(OperationResultUtil.getErrorInfoMsg(submitResult));
            }
        }
        // Reached only after a successful submit, since a failed submit throws first.
        if (!unAuditBillIds.isEmpty()) {
            //审核订单
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ocbsoc_saleorder",
                unAuditBillIds.toArray(), ignoreMutexOp);
            if (!auditResult.isSuccess()) {
                // 审核失败报错
                throw new KDBizException(OperationResultUtil.getErrorInfoMsg(auditResult));
            }
        }
    }

    /**
     * Moves the collected orders out of their workflow status so the save can rewrite them.
     * Submitted orders are unsubmitted and audited ones unaudited, each in one batch call. A
     * failure throws before the next call, and an empty list makes no call.
     */
    private void letOrderToSaveStatus(List<Long> unSubmitBillIds, List<Long> unAuditBillIds) {
        // 1、保存单据前，取消提交、审核
        OperateOption ignoreMutexOp = OperateOption.create();
        ignoreMutexOp.setVariableValue("ignoreValidation", "true");
        OperationResult result;
        if (!unSubmitBillIds.isEmpty()) {
            result = OperationServiceHelper.executeOperate("unsubmit", "ocbsoc_saleorder",
                unSubmitBillIds.toArray(), ignoreMutexOp);
            if (!result.isSuccess()) {
                // 取消提交失败报错
                throw new KDBizException(OperationResultUtil.getErrorInfoMsg(result));
            }
        }
        if (!unAuditBillIds.isEmpty()) {
            result = OperationServiceHelper.executeOperate("unaudit", "ocbsoc_saleorder",
                unAuditBillIds.toArray(), ignoreMutexOp);
            if (!result.isSuccess()) {
                // 取消审核失败报错
                throw new KDBizException(OperationResultUtil.getErrorInfoMsg(result));
            }
        }
    }

    /**
     * Works out the new quantity for each order row of the requested material and unit and returns
     * only rows whose quantity changes. A zero or negative changevalue is a decrease and a
     * positive one an increase. Rows are first collected with their current quantity, then scaled
     * by the change ratio and rounded to whole numbers. The rounding gap is then placed on single
     * rows. The two id lists are filled as a side effect.
     */
    private Map<String, BigDecimal> getNeedChangeQtyMap(DynamicObject[] saleOrderList,
        List<Long> unSubmitBillIds, List<Long> unAuditBillIds, DynamicObject data) {
        // 变化量value
        BigDecimal changeValue = data.getBigDecimal("changevalue");
        // value is the size of the change; only the sign of changeValue picks the branch below.
        BigDecimal value = changeValue.abs();
        BigDecimal actualChangeTotalQty = BigDecimal.ZERO;
        String maxChangeKey = "";
        // maxChangeKey and maxQty track the row with the largest current quantity, which takes the
        // rounding gap on an increase.
        BigDecimal maxQty = BigDecimal.ZERO;
        // 订单总可变更量
        BigDecimal billTotalQty = BigDecimal.ZERO;
        // 订单总不可变更量
        BigDecimal billTotalUnableQty = BigDecimal.ZERO;
        Map<String, BigDecimal> needChangeQtyMap = new HashMap<>();
        long itemId = data.getLong("item_id");
        long unitId = data.getLong("unit_id");
        long stockOrgId = data.getLong("stockorg_id");
        long warehouseId = data.getLong("warehouse_id");
        BigDecimal unableqty = data.getBigDecimal("unableqty");
        // Comparing changeqty and unableqty decides whether non-editable orders take part and how
        // editable rows are treated. unableChangeValue is how far changeqty falls short of
        // unableqty, or zero. Example: unableqty 50 and changeqty 30 give 20.
        BigDecimal changeqty = data.getBigDecimal("changeqty");
        // 不可变更实际减少量
        BigDecimal unableChangeValue = changeqty.subtract(unableqty).compareTo(BigDecimal.ZERO) < 0 ? changeqty.subtract(unableqty).abs() : BigDecimal.ZERO;
        // 实际需要变更的订单
        Map<String, BigDecimal> changeQtyMap = new HashMap<>();
        // 可变更的订单明细键集合
        List<String> canOrderEditKeys = new ArrayList<>();
        for (DynamicObject saleOrder : saleOrderList) {
            DynamicObjectCollection itemEntryEntity = saleOrder.getDynamicObjectCollection("itementry");
            if (itemEntryEntity == null) {
                continue;
            }
            // An order is editable when its iscontrolorderqty flag is set. Rows of non-editable
            // orders take part only when changeqty is below unableqty.
            boolean isCanEdit = checkCanEditOrder(saleOrder);
            AtomicInteger index = new AtomicInteger();
            for (DynamicObject itemEntry : itemEntryEntity) {
                // rowId counts every itementry row, skipped ones included, so it stays the row's
                // position for itemEntry.get later.
                int rowId = index.getAndIncrement();
                // Rows in a combination, rows joined to a promotion and rows of another material
                // or unit are not changed.
                if (itemEntry.getLong("combinationid_id") != 0 ||
                    itemEntry.getBoolean("isjoinpromotion") ||
                    itemEntry.getLong("itemid_id") != itemId ||
                    itemEntry.getLong("unit_id") != unitId) {
                    continue;
                }
                // 库存组织不为空
                if (stockOrgId != 0L) {
                    // 按从明细的库存组织、仓库匹配
                    DynamicObjectCollection subEntryEntity = itemEntry.getDynamicObjectCollection("subentryentity");
                    if (subEntryEntity == null || subEntryEntity.isEmpty()) {
                        continue;
                    }
                    for (DynamicObject subEntry : subEntryEntity) {
                        if (subEntry.getLong("sub_stockorgid_id") != stockOrgId) {
                            continue;
                        }
                        if ((warehouseId == 0L) || (warehouseId != 0 && subEntry.getLong("sub_warehouseid_id") == warehouseId)) {
                            // Same gate as the no-stock-org branch: editable orders always pass,
                            // others only when changeqty is below unableqty.
                            if (isCanEdit || changeqty.compareTo(unableqty) < 0) {
                                BigDecimal qty = subEntry.getBigDecimal("sub_qty");
                                String changeKey = saleOrder.getLong("id") + "_" + rowId;
                                // Several matching sub rows of one line share this key: the map
                                // holds their sum, and the largest line is chosen by that sum.
                                BigDecimal lineQty = needChangeQtyMap.merge(changeKey, qty, BigDecimal::add);
                                if (isCanEdit) {
                                    // Editable rows join the largest-row search only when
                                    // changeqty is at least unableqty; non-editable rows always
                                    // join it. billTotalQty and billTotalUnableQty become the
                                    // divisors of the ratios below.
                                    if (changeqty.compareTo(unableqty) >= 0) {
                                        // 累计可增加时选择原订单最大值
                                        if (maxQty.compareTo(lineQty) < 0) {
                                            maxQty = lineQty;
                                            maxChangeKey = changeKey;
                                        }
                                    }
                                    // A key is added once per matching sub row and so can repeat;
                                    // the contains check below is not affected.
                                    canOrderEditKeys.add(changeKey);
                                    billTotalQty = billTotalQty.add(qty);
                                } else {
                                    if (maxQty.compareTo(lineQty) < 0) {
                                        maxQty = lineQty;
                                        maxChangeKey = changeKey;
                                    }
                                    billTotalUnableQty = billTotalUnableQty.add(qty);
                                }
                                // Called once per matching sub row, so one order id can be added
                                // several times; the lists are pruned to changed orders at the
                                // end.
                                this.findSubmitAuditSaleOrder(saleOrder, unSubmitBillIds, unAuditBillIds);
                            }
                        }
                    }
                } else {
                    // 库存组织为空，则变更调配数量
                    if (isCanEdit || changeqty.compareTo(unableqty) < 0) {
                        // With no stock org, the row's approveqty is the quantity that gets
                        // scaled.
                        BigDecimal qty = itemEntry.getBigDecimal("approveqty");
                        String changeKey = saleOrder.getLong("id") + "_" + rowId;
                        if (isCanEdit) {
                            if (changeqty.compareTo(unableqty) >= 0) {
                                // 累计可增加时选择原订单最大值
                                if (maxQty.compareTo(qty) < 0) {
                                    maxQty = qty;
                                    maxChangeKey = changeKey;
                                }
                            }
                            canOrderEditKeys.add(changeKey);
                            billTotalQty = billTotalQty.add(qty);
                        } else {
                            if (maxQty.compareTo(qty) < 0) {
                                maxQty = qty;
                                maxChangeKey = changeKey;
                            }
                            billTotalUnableQty = billTotalUnableQty.add(qty);
                        }
                        // Stored after the largest-row check, which here compares the row's own
                        // approveqty.
                        needChangeQtyMap.put(changeKey, qty);
                        // 记录已提交、已审核的单据
                        this.findSubmitAuditSaleOrder(saleOrder, unSubmitBillIds, unAuditBillIds);
                    }
                }
            }
        }
        // With no matching row, the empty map goes back and the caller reports that no order can
        // be changed.
        if (needChangeQtyMap.size() == 0) {
            return needChangeQtyMap;
        }
        // 计算每个订单变更后的数量
        for (Map.Entry<String, BigDecimal> qtyEntry : needChangeQtyMap.entrySet()) {
            //获取订单变化数量
            String changeKey = qtyEntry.getKey();
            BigDecimal oldQty = qtyEntry.getValue();
            BigDecimal newQty = BigDecimal.ZERO;
            // 减少数量
            if (BigDecimal.ZERO.compareTo(changeValue) >= 0) {
                // 不可变更量不小于变更量
                if (unableqty.compareTo(changeqty) >= 0) {
                    // 可变更的订单明细数量清零
                    if (canOrderEditKeys.contains(changeKey)) {
                        // When unableqty is at least changeqty, editable rows drop to zero and the
                        // shortfall is taken from non-editable rows.
                        newQty = BigDecimal.ZERO;
                    } else {
                        // Non-editable rows shrink by unableChangeValue / billTotalUnableQty,
                        // rounded to two decimals half-down. Example: shortfall 20, non-editable
                        // total 80, row 40 gives 40 × (1 - 0.25) = 30.
                        newQty = oldQty.multiply(BigDecimal.ONE.subtract(unableChangeValue.divide(billTotalUnableQty, 2, RoundingMode.HALF_DOWN)));
                    }
                } else {
                    // Otherwise each row shrinks by value / billTotalQty. Example: row 40, change
                    // -10, editable total 100 gives 40 × 0.90 = 36. The result is then rounded up
                    // to a whole number, so 35.2 becomes 36.
                    newQty = oldQty.multiply(BigDecimal.ONE.subtract(value.divide(billTotalQty, 2, RoundingMode.HALF_DOWN)));
                }
                // 均摊后保留0或者均摊后保留整数位，则均摊数值取整
                // 均摊计算需要保留的整数位数
                newQty = new BigDecimal(newQty.setScale(0, RoundingMode.UP).intValue());
                // Just above, the value was rounded away from zero. Only rows that actually went down
                // count toward the decrease.
                if (oldQty.subtract(newQty).compareTo(BigDecimal.ZERO) > 0) {
                    // Sums the whole-unit decreases actually applied, for the gap step below.
                    actualChangeTotalQty = actualChangeTotalQty.add(oldQty.subtract(newQty));
                    // 记录需要变更的数量
                    changeQtyMap.put(changeKey, newQty);
                }
            }
            // 增加数量
            if (BigDecimal.ZERO.compareTo(changeValue) < 0) {
                // Example: qty 40, change 10, editable total 100 gives 40 + 40 * 0.10 = 44. The
                // result is then rounded half-up.
                newQty = oldQty.add(oldQty.multiply(value.divide(billTotalQty, 2, RoundingMode.HALF_DOWN)));
                // 均摊后保留0或者均摊后保留整数位，则均摊数值取整
                // 均摊计算需要保留的整数位数
                newQty = new BigDecimal(newQty.setScale(0, RoundingMode.HALF_UP).intValue());
                // Only rows that actually grew are recorded; a row whose share rounds away keeps
                // its quantity.
                if (newQty.subtract(oldQty).compareTo(BigDecimal.ZERO) > 0) {
                    actualChangeTotalQty = actualChangeTotalQty.add(newQty.subtract(oldQty));
                    // 记录需要变更的数量
                    changeQtyMap.put(changeKey, newQty);
                }
            }
            // needChangeQtyMap now holds the rounded new quantity of every row, recorded or not;
            // the gap step reads these values.
            qtyEntry.setValue(newQty);
        }
        // The gap step runs when the rounded changes do not add up to the requested amount.
        if (actualChangeTotalQty.compareTo(changeValue.abs()) != 0 && needChangeQtyMap.size() > 0) {
            if (BigDecimal.ZERO.compareTo(changeValue) > 0) {
                // 取整后差值
                BigDecimal difference = value.subtract(actualChangeTotalQty);
                // difference is the requested decrease minus the one rounding gave. Rows are
                // visited from smallest new quantity up, and each gives one unit, or the whole
                // remainder when it is one or less. Example: requested 10, applied 8: the two
                // smallest eligible rows each lose 1. If rounding overshot, difference is negative
                // and the first eligible row takes it back in full.
                List<Map.Entry<String, BigDecimal>> sortList = new ArrayList<>(needChangeQtyMap.entrySet());
                // 获取均摊后每个单据修改数量，均摊后数量由小到大排序
                sortList.sort((o1, o2) -> o1.getValue().compareTo(o2.getValue()));
                // 逐个分摊差值
                for (Map.Entry<String, BigDecimal> entry : sortList) {
                    if (difference.compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }
                    // 已分配变更量后数量足够
                    if (changeQtyMap.containsKey(entry.getKey()) && changeQtyMap.get(entry.getKey()).compareTo(BigDecimal.ONE) >= 0) {
                        // A row already in the result is lowered from its recorded quantity.
                        changeQtyMap.put(entry.getKey(), changeQtyMap.get(entry.getKey()).subtract(difference.compareTo(BigDecimal.ONE) > 0 ? BigDecimal.ONE : difference));
                    } else if (needChangeQtyMap.get(entry.getKey()).compareTo(BigDecimal.ONE) >= 0) {
                        // A row not yet in the result is lowered from its rounded quantity and
                        // enters the result.
                        changeQtyMap.put(entry.getKey(), needChangeQtyMap.get(entry.getKey()).subtract(difference.compareTo(BigDecimal.ONE) > 0 ? BigDecimal.ONE : difference));
                    } else {
                        continue;
                    }
                    // The remainder shrinks only by what a row took; a row too small to take it is
                    // passed over.
                    difference = difference.subtract(difference.compareTo(BigDecimal.ONE) > 0 ? BigDecimal.ONE : difference);
                }
            }
            // On an increase the whole gap, positive or negative, goes to the largest row. It
            // stays in the result only if that row ends above its original quantity; otherwise it
            // is taken out. Example: requested 10, applied 9, largest row 40 rounded to 44 becomes
            // 45.
            if (BigDecimal.ZERO.compareTo(changeValue) < 0) {
                // 增加数量时，差值补到数量最大的明细
                needChangeQtyMap.put(maxChangeKey, needChangeQtyMap.get(maxChangeKey).add(value.subtract(actualChangeTotalQty)));
                if (needChangeQtyMap.get(maxChangeKey).subtract(maxQty).compareTo(BigDecimal.ZERO) > 0) {
                    changeQtyMap.put(maxChangeKey, needChangeQtyMap.get(maxChangeKey));
                } else {
                    changeQtyMap.remove(maxChangeKey);
                }
            }
        }
        // An empty result here means rounding left every row unchanged.
        if (changeQtyMap.size() == 0) {
            return changeQtyMap;
        }
        // 剔除未发生数量变更的订单
        List<Long> changeIds = changeQtyMap.keySet().stream().map(r -> Long.parseLong(r.split("_")[0])).collect(Collectors.toList());
        // Orders with no changed row are dropped from the status lists, so they are neither
        // unsubmitted nor submitted again.
        unSubmitBillIds.removeIf(r -> !changeIds.contains(r));
        unAuditBillIds.removeIf(r -> !changeIds.contains(r));
        return changeQtyMap;
    }

    /**
     * Adds the order id to the list that matches its billstatus: submitted to unSubmitBillIds,
     * audited to unAuditBillIds; other statuses add nothing.
     */
    private void findSubmitAuditSaleOrder(DynamicObject saleOrder, List<Long> unSubmitBillIds, List<Long> unAuditBillIds) {
        if (Status.SUBMITED.toString().equals(saleOrder.getString("billstatus"))) {
            unSubmitBillIds.add(saleOrder.getLong("id"));
        }
        if (Status.AUDITED.toString().equals(saleOrder.getString("billstatus"))) {
            unAuditBillIds.add(saleOrder.getLong("id"));
        }
    }

    /**
     * Returns the order's iscontrolorderqty flag: true makes it editable for the ratio split, and
     * false puts its rows in the non-editable group.
     */
    private boolean checkCanEditOrder(DynamicObject saleOrder) {
        // 不控制销售数量
        if (!saleOrder.getBoolean("iscontrolorderqty")) {
            return false;
        }
        return true;
    }
}
