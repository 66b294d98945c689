/*
 * Prepares sales orders during save. beginOperationTransaction first gives each order a row in
 * ocbsoc_saleorderunique when it has no uuid, or gives every order one when the forceuuid option
 * is set; orders whose rows fail to save are dropped with an error. Unless isfrommobilesubmit is
 * set, orders with no sub-plan rows then get inventory matched, promotions are matched unless
 * ignoreautopromotion is set, and imported rows with no positive tax price get a fetched price.
 * calQtysBySubQty then syncs sub-plan rows with their parent rows and totals the header quantity,
 * and reserve entries are created last. endOperationTransaction hides the success message when
 * notShowSaveMessage is set.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.billalgorithm.SaleOrderFetchTaxPriceBotp;
import kd.occ.ocbase.business.billalgorithm.SaleOrderMatchPromotionForOperation;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.status.SaleOrderStatus;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForBotp;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;
import kd.occ.ocbsoc.common.util.SaleOrderUtil;
import kd.occ.ocbsoc.opplugin.saleorder.validator.SaleOrderOpValidator;

/** 
* @Description: 订货订单保存操作插件
 * 1、自动匹配库存
 * 2、自动匹配促销
 * 3、导入时，若已填写单价，则保持不变，否则，自动匹配价格
 * 4、通过子订单集合，计算主订单值
 *
 */
public class SaleOrderSaveOp extends OcBaseOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();

        // Appends the shared sales-order field key list to the fields loaded for this operation,
        // so the later steps can read them.
        fieldKeys.addAll(SaleOrderUtil.getSaleOrderSelectorList());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SaleOrderOpValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The message is hidden only when the whole operation succeeded and the caller passed
        // notShowSaveMessage; a failed save still shows its errors.
        if (this.getOperationResult().isSuccess()) {
            if (this.operateOption.containsVariable("notShowSaveMessage")) {
                this.getOperationResult().setShowMessage(false);
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 设置订单Uuid
        List<DynamicObject> successDynObjList = setSaleOrderUuid(e.getDataEntities());
        e.setDataEntities(successDynObjList.toArray(new DynamicObject[successDynObjList.size()]));

        DynamicObject[] saleOrderDynObjs = e.getDataEntities();
        // Nothing further runs when every order was dropped above.
        if (CommonUtils.isNull(saleOrderDynObjs)) {
            return;
        }

        // 移动端提交时不做后续处理
        boolean isFromMobileSubmit = operateOption.containsVariable("isfrommobilesubmit");
        if (isFromMobileSubmit) {
            return;
        }

        // Only orders whose lines carry no sub-plan rows at all are sent to inventory matching; an
        // order with any existing sub-plan row keeps its split as entered.
        DynamicObject[] orderDynObjs = getMatchInventoryBillDynObjs(saleOrderDynObjs);
        // 自动匹配库存
        if (!CommonUtils.isNull(orderDynObjs)) {
            SaleOrderBusinessHelper.matchInventoryByBill(orderDynObjs);
        }

        // Promotion matching runs for every remaining order, not only the ones picked for
        // inventory matching.
        if (!operateOption.containsVariable("ignoreautopromotion")) {
            // 自动匹配促销
            for (DynamicObject saleOrderDynObj : saleOrderDynObjs) {
                SaleOrderMatchPromotionForOperation matchPromotion = new SaleOrderMatchPromotionForOperation(
                    saleOrderDynObj);
                matchPromotion.matchPromotion();
            }
        }

        // 导入时计算订单含税价，若已填写则保持不变，否则取价
        boolean isImport = this.getOption().containsVariable("importtype");
        if (isImport) {
            List<PriceFetchParam> priceParamsList = new ArrayList<PriceFetchParam>();
            for (DynamicObject saleOrderDynObj : saleOrderDynObjs) {
                DynamicObjectCollection saleOrderEntryColl = saleOrderDynObj.getDynamicObjectCollection("itementry");

                for (DynamicObject entryDynObj : saleOrderEntryColl) {
                    // A row is priced only when its tax price is zero or negative and its
                    // combineparentid is 0; rows with a typed price, or with combineparentid set,
                    // keep their price.
                    if (entryDynObj.getBigDecimal("taxprice").compareTo(BigDecimal.ZERO) <= 0
                        && entryDynObj.getLong("combineparentid") == 0) {
                        SaleOrderFetchTaxPriceBotp fetchTaxPriceBotp = new SaleOrderFetchTaxPriceBotp(saleOrderDynObj);
                        // The builder takes a zero-based row index, so seq is shifted down by one:
                        // the row with seq 3 builds its parameters from index 2.
                        priceParamsList.add(fetchTaxPriceBotp.builderPriceFetchParam(entryDynObj.getInt("seq") - 1));
                    }
                }
            }

            if (!CommonUtils.isNull(priceParamsList)) {
                // All fetched prices are written back in one call across every order, and the call
                // is skipped when no row needed a price.
                SaleOrderBusinessHelper.setTaxPriceByPriceFetchResult(saleOrderDynObjs, priceParamsList);
            }
        } else {
            // 若子计划行体存在未填写库存组织的行，则清空该订单的子计划
            clearSubPlanEntryColl(orderDynObjs);
        }

        // Runs for imports and normal saves alike, after inventory matching so that newly created
        // sub-plan rows are synced too.
        calQtysBySubQty(saleOrderDynObjs);
        // 创建预留分录
        SaleOrderBusinessHelper.createReserveEntryColl(saleOrderDynObjs);
    }

    /** 
     * 同步子订货单行信息，根据分单数量重新计算，并汇总表头总数量
     *
     * @param orderDynObjs
     */
    private void calQtysBySubQty(DynamicObject[] orderDynObjs) {
        for (DynamicObject orderDynObj : orderDynObjs) {

            DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");

            // Each received-offset row takes isshareoffset from the receiptoffsetid record it
            // references.
            for (DynamicObject recEntryDynObj : recEntryColl) {
                recEntryDynObj.set("isshareoffset", DynamicObjectUtils.getBoolean(
                    recEntryDynObj.getDynamicObject("receiptoffsetid"), "isshareoffset"));
            }

            SaleOrderAlgorithmForBotp algoBotp = new SaleOrderAlgorithmForBotp(orderDynObj);

            DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
            BigDecimal sumQty = BigDecimal.ZERO;
            for (DynamicObject entryDynObj : entryColl) {

                // For example, rows with approveqty 5 and 3 plus a combination row of 2 give
                // sumqty 8.
                if (!GoodsTypeEnum.COMBINEGOODS.getValue().equals(
                    DynamicObjectUtils.getStrPkValue(entryDynObj.getDynamicObject("itemid"), "itemtypeid"))) {
                    // 组合商品不计算表头总数量
                    sumQty = sumQty.add(entryDynObj.getBigDecimal("approveqty"));
                }

                DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");

                for (DynamicObject subPlanEntryDynObj : subPlanEntryColl) {

                    // Receiving channel, contact, phone and detail address are copied from the
                    // parent row on every save, so values typed on a sub-plan row are overwritten.
                    subPlanEntryDynObj.set("sub_receivechannelid", entryDynObj.get("entryreceivechannelid"));
                    subPlanEntryDynObj.set("sub_contactname", entryDynObj.get("entrycontactname"));
                    subPlanEntryDynObj.set("sub_telephone", entryDynObj.get("entrytelephone"));

                    // An empty parent address clears the sub-plan address instead of leaving an
                    // older one in place.
                    if (!CommonUtils.isNull(entryDynObj.get("entryaddressid"))) {
                        subPlanEntryDynObj.set("sub_addressid", entryDynObj.get("entryaddressid"));
                    } else {
                        subPlanEntryDynObj.set("sub_addressid", null);
                    }

                    subPlanEntryDynObj.set("sub_detailaddress", entryDynObj.get("entrydetailaddress"));

                    // Only when the item keys differ are the item, sale attribute and three units
                    // copied, each as key and as object, and quantities recomputed from the
                    // sub-plan quantity; rows with the same item keep their units and quantities.
                    if (DynamicObjectUtils.getPkValue(entryDynObj,
                        "itemid") != DynamicObjectUtils.getPkValue(subPlanEntryDynObj, "sub_itemid")) {
                        // 主订货单物料改变，同步子订货单物料信息
                        DynamicObjectUtils.setDynamicObjectLPkValue(subPlanEntryDynObj, "sub_itemid",
                            DynamicObjectUtils.getPkValue(entryDynObj, "itemid"));
                        subPlanEntryDynObj.set("sub_itemid", entryDynObj.get("itemid"));
                        DynamicObjectUtils.setDynamicObjectLPkValue(subPlanEntryDynObj, "sub_saleattrid",
                            DynamicObjectUtils.getPkValue(entryDynObj, "saleattrid"));
                        subPlanEntryDynObj.set("sub_saleattrid", entryDynObj.get("saleattrid"));
                        DynamicObjectUtils.setDynamicObjectLPkValue(subPlanEntryDynObj, "sub_unitid",
                            DynamicObjectUtils.getPkValue(entryDynObj, "unit"));
                        subPlanEntryDynObj.set("sub_unitid", entryDynObj.get("unit"));
                        DynamicObjectUtils.setDynamicObjectLPkValue(subPlanEntryDynObj, "sub_baseunitid",
                            DynamicObjectUtils.getPkValue(entryDynObj, "baseunit"));
                        subPlanEntryDynObj.set("sub_baseunitid", entryDynObj.get("baseunit"));
                        DynamicObjectUtils.setDynamicObjectLPkValue(subPlanEntryDynObj, "sub_assistunitid",
                            DynamicObjectUtils.getPkValue(entryDynObj, "assistunitid"));
                        subPlanEntryDynObj.set("sub_assistunitid", entryDynObj.get("assistunitid"));
                        // 根据子订货单填写的数量重新计算
                        algoBotp.calQtysBySubQty(subPlanEntryDynObj);
                    }
                }
            }
            // Unreceived amounts are recalculated after the sub-plan sync, and billtypeid and
            // sumqty are written last.
            SaleOrderHelper.calculateSumUnRecAmount(orderDynObj);

            // 设置单据类型
            setBillTypeId(orderDynObj);
            orderDynObj.set("sumqty", sumQty);
        }
    }

    /**
     * A cause that is a SQLException naming the order-unique index, in upper or lower case as the
     * database may report it, gives the repeated-order text; any other failure gives its message.
     */
    private void createOperateErrorInfo(List<DynamicObject> orderUniqueDynObjList, Exception ex) {
        Throwable cause = ex.getCause();
        // A failure other than a repeated uuid is reported with its own message.
        String message = ex.getMessage();

        if (cause instanceof SQLException) {

            String errMsg = cause.getMessage();
            String indexStr = "IDX_OCBSOC_ORDERUNIQUE_FUUID";

            if (StringUtils.isNotEmpty(errMsg)
                && (errMsg.contains(indexStr) || errMsg.contains("idx_ocbsoc_orderunique_fuuid"))) {
                message = "要货订单已存在，请勿重复操作。";
            }
        }
        // Every order in the failed batch gets its own error keyed by its primary key, as
        // billno:message, because the unique rows were saved in one call and none of these orders
        // is kept.
        for (DynamicObject dynObj : orderUniqueDynObjList) {
            OperateErrorInfo errorInfo =
                new OperateErrorInfo("saleordersave_error", ErrorLevel.Error, dynObj.getPkValue());
            errorInfo.setMessage(String.join(":", dynObj.getString("billno"), message));
            operationResult.addErrorInfo(errorInfo);
        }

    }

    /**
     * 通过UUID生成订单唯一标识
     *
     * @param saleOrderDynObjs
     * @return List<DynamicObject>
     */
    private List<DynamicObject> setSaleOrderUuid(DynamicObject[] saleOrderDynObjs) {
        int length = saleOrderDynObjs.length;

        List<DynamicObject> successDynObjList = new ArrayList<DynamicObject>(length);
        List<DynamicObject> uniqueDynObjList = new ArrayList<DynamicObject>(length);

        boolean isForceUuid = operateOption.containsVariable("forceuuid");
        // An order goes through the unique table when its uuid is empty, or always under
        // forceuuid; any other order is accepted as it is.
        for (DynamicObject orderDynObj : saleOrderDynObjs) {
            if (StringUtils.isNull(orderDynObj.getString("uuid")) || isForceUuid) {
                uniqueDynObjList.add(orderDynObj);
            } else {
                successDynObjList.add(orderDynObj);
            }
        }

        // With no order needing a unique row, nothing is saved and the orders are returned as they
        // came.
        if (CommonUtils.isNull(uniqueDynObjList)) {
            return successDynObjList;
        }

        int size = uniqueDynObjList.size();
        List<DynamicObject> orderUniqueDynObjList = new ArrayList<DynamicObject>(size);

        // 设置orderuuid值
        Date createDate = KDDateUtils.now();
        // Under forceuuid each order keeps its current uuid, so saving it again into the unique
        // table is what reveals a repeated order through the unique index.
        if (isForceUuid) {
            for (DynamicObject orderDynObj : uniqueDynObjList) {
                DynamicObject uniqueDynObj = BusinessDataServiceHelper.newDynamicObject("ocbsoc_saleorderunique");
                uniqueDynObj.set("uuid", orderDynObj.getString("uuid"));
                uniqueDynObj.set("createtime", createDate);
                orderUniqueDynObjList.add(uniqueDynObj);
            }
        } else {
            // One global id is generated per order, and index keeps each id paired with the same
            // order and unique row.
            long[] genLongIds = DB.genGlobalLongIds(size);
            int index = 0;
            for (DynamicObject orderDynObj : uniqueDynObjList) {
                orderDynObj.set("uuid", genLongIds[index]);
                DynamicObject uniqueDynObj = BusinessDataServiceHelper.newDynamicObject("ocbsoc_saleorderunique");
                uniqueDynObj.set("uuid", genLongIds[index]);
                uniqueDynObj.set("createtime", createDate);
                orderUniqueDynObjList.add(uniqueDynObj);
                index++;
            }
        }

        try {
            // The unique rows are saved in a single call, so a failure on any one drops the whole
            // batch; orders stamped with a new id keep it on the entity even then.
            SaveServiceHelper.save(orderUniqueDynObjList.toArray(new DynamicObject[size]));
            successDynObjList.addAll(uniqueDynObjList);
        } catch (Exception ex) {
            createOperateErrorInfo(uniqueDynObjList, ex);
        }

        return successDynObjList;
    }

    /**
     * 设置单据类型
     *
     * @param orderDynObj
     */
    private void setBillTypeId(DynamicObject orderDynObj) {
        // billtypeid is copied from billtypedata only when the order type has that property and it
        // holds a value; otherwise billtypeid is left as it was.
        DynamicProperty property = orderDynObj.getDynamicObjectType().getProperty("billtypedata");
        if (property == null) {
            return;
        }

        DynamicObject billtypedata = orderDynObj.getDynamicObject("billtypedata");
        if (billtypedata == null) {
            return;
        }

        orderDynObj.set("billtypeid", billtypedata);

    }

    /**
     * 整单、分单都未填写，将整单加入
     *
     * @param orderDynObjs
     */
    private DynamicObject[] getMatchInventoryBillDynObjs(DynamicObject[] orderDynObjs) {
        List<DynamicObject> dynObjList = new ArrayList<DynamicObject>(orderDynObjs.length);

        for (DynamicObject orderDynObj : orderDynObjs) {

            // isNull starts true, so an order with no lines at all is also selected.
            boolean isNull = true;
            DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
            for (DynamicObject entryDynObj : entryColl) {

                DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");

                // With resetsubentry set, a draft order has every line's sub-plan rows cleared, so
                // no line stays non-empty and the whole order is selected for rematching.
                if (getOption().containsVariable("resetsubentry")
                    && SaleOrderStatus.DRAFT.getValue().equals(orderDynObj.getString("billstatus"))) {
                    // 重置分单行体的库存匹配结果
                    subPlanEntryColl.clear();
                }

                isNull = CommonUtils.isNull(subPlanEntryColl);
                if (!isNull) {
                    // 只要出现一条，不为空，则结束循环
                    break;
                }

            }

            if (isNull) {
                // 将一个子订单行体都没有的订单加入集合
                dynObjList.add(orderDynObj);
            }

        }

        return dynObjList.toArray(new DynamicObject[dynObjList.size()]);
    }

    private void clearSubPlanEntryColl(DynamicObject[] orderDynObjs) {

        for (DynamicObject orderDynObj : orderDynObjs) {
            boolean isClear = false;
            DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
            for (DynamicObject entryDynObj : entryColl) {

                DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");

                Set<Long> stockOrgIdSet = subPlanEntryColl.stream()
                    .map(obj -> DynamicObjectUtils.getPkValue(obj, "sub_stockorgid")).collect(Collectors.toSet());
                // 主键为0表示未填写库存组织
                isClear = stockOrgIdSet.contains(0L);

                // The break matters because isClear is reassigned for each line; a later line
                // whose stock orgs are all filled would otherwise reset it to false.
                if (isClear) {
                    // 只要出现一条未填写库存组织的行，则结束循环
                    break;
                }

            }

            if (isClear) {
                for (DynamicObject entryDynObj : entryColl) {
                    DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                    // 若分单出现一条没有库存组织值，则该订单所有子订货单行体清空
                    subPlanEntryColl.clear();
                }
            }
        }

    }
}
