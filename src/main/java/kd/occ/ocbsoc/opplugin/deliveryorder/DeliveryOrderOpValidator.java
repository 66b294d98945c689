/*
 * Validates pick bills against the sale orders their rows reference. On save and submit, it loads
 * each referenced order and adds up the quantities this batch of bills would pick per order entry.
 * It reports entries whose linked or total picking quantity would exceed the ordered quantity,
 * entries that are closed, and orders whose status blocks picking. Messages are built per order
 * and attached to the first bill in the batch that references that order. On unsubmit it flags
 * rows whose sale order already has downstream bills in the BOTP tracker.
 */
package kd.occ.ocbsoc.opplugin.deliveryorder;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.occ.ocbase.common.enums.CloseStatus;
import kd.occ.ocbase.common.status.SaleOrderStatus;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.validator.BatchFastValidator;

public class DeliveryOrderOpValidator extends BatchFastValidator {

    /**
     * msgMap holds one combined message per sale order id, covering only orders that failed a
     * check.
     */
    public void save(ExtendedDataEntity[] datas) {
        if (datas == null || datas.length == 0) {
            return;
        }
        Map<Long, String> msgMap = verifySaleOrderPickingQty(datas);
        if (CommonUtils.isNull(msgMap)) {
            return;
        }
        StringBuilder msgStrBuff = new StringBuilder();
        for (ExtendedDataEntity data : datas) {
            // The buffer is reused across bills, so it is cleared for each bill to keep messages
            // from leaking into the next one.
            msgStrBuff.setLength(0);
            DynamicObject billDynObj = data.getDataEntity();
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDynObj : entryColl) {

                long orderId = entryDynObj.getLong("orderid");
                String msg = msgMap.get(orderId);

                if (CommonUtils.isNull(msg)) {
                    continue;
                }

                // each order's message is reported only once
                msgStrBuff.append(msg);
                msgMap.remove(orderId);
            }

            if (CommonUtils.isNull(msgStrBuff.toString())) {
                continue;
            }
            addErrorMessage(data, msgStrBuff.toString());

        }

    }

    @Override
    public void submit(ExtendedDataEntity[] datas) {
        // Submit shares the same checks; the only difference is the extra total-picking-quantity
        // check in getVerifyMsgByEntry, which runs only when the operate key is "submit".
        this.save(datas);

    }

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        if (datas == null || datas.length == 0) {
            return;
        }
        // The base validation runs first; the unsubmit check is then applied only for the
        // "unsubmit" key, compared case-insensitively.
        super.validate();
        String key = this.getOperateKey();
        if ("unsubmit".equalsIgnoreCase(key)) {
            unSubmit(datas);
        }
    }

    /**
     * Groups a bill's rows by orderid in first-seen order and reports only the first row's seq for
     * each pushed order. For example, rows 1 and 2 on order A and row 3 on order B, with only A
     * pushed, give seqList [1]. MessageFormat receives the list as one argument, so it prints as
     * "[1]".
     */
    private void unSubmit(ExtendedDataEntity[] datas) {

        StringBuilder msgStrBuff = new StringBuilder();
        String msg = "\u7b2c{0}\u884c\u4e2d\u7684\u5bf9\u5e94\u7684\u8981\u8d27\u8ba2\u5355\u5df2\u4e0b\u63a8\uff0c\u4e0d\u80fd\u64a4\u9500\u3002";
        for (ExtendedDataEntity data : datas) {
            msgStrBuff.setLength(0);
            DynamicObject billDynObj = data.getDataEntity();
            DynamicObjectCollection pickEntryColl = billDynObj.getDynamicObjectCollection("entryentity");
            List<Integer> seqList = new ArrayList<>(pickEntryColl.size());
            Map<Long, List<DynamicObject>> orderIdMap = pickEntryColl.stream()
                .collect(Collectors.groupingBy(obj -> obj.getLong("orderid"), LinkedHashMap::new, Collectors.toList()));
            for (Map.Entry<Long, List<DynamicObject>> mapEntry : orderIdMap.entrySet()) {
                // One tracker lookup is made per distinct order instead of per row.
                if (BFTrackerServiceHelper.isPush("ocbsoc_saleorder", mapEntry.getKey())) {
                    seqList.add(mapEntry.getValue().get(0).getInt("seq"));
                }
            }
            if (!CommonUtils.isNull(seqList)) {
                msgStrBuff.append(MessageFormat.format(msg, seqList));
            }
            if (CommonUtils.isNull(msgStrBuff.toString())) {
                continue;
            }

            addErrorMessage(data, msgStrBuff.toString());
        }
    }

    /**
     * Flattens all rows of all bills and groups them by "orderid_orderentryid", so quantities from
     * several bills in one batch add up against the same order entry. It then loads each
     * referenced sale order with a fixed field list and collects a non-empty message for each
     * order that fails a check.
     */
    private Map<Long, String> verifySaleOrderPickingQty(ExtendedDataEntity[] datas) {

        List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(datas);
        List<DynamicObject> entryDynObjlist = new ArrayList<>(billDynObjList.size() * 30);
        for (DynamicObject pickingBill : billDynObjList) {
            entryDynObjlist.addAll(pickingBill.getDynamicObjectCollection("entryentity"));
        }

        // This key format has to match the one built in getVerifyMsgByEntry, otherwise no order
        // entry would find its pick rows.
        Map<String, List<DynamicObject>> pickingBillMap = entryDynObjlist.stream().collect(Collectors
            .groupingBy(obj -> StringUtils.join("_", new Object[]{obj.getLong("orderid"), obj.getLong("orderentryid")})));

        Set<Long> orderIdSet =
            entryDynObjlist.stream().map(obj -> obj.getLong("orderid")).collect(Collectors.toSet());
        Map<Long, String> msgMap = new HashMap<>(orderIdSet.size());
        QFilter filter = new QFilter("id", "in", orderIdSet);

        // Only the listed fields are loaded, so every property read later on the order, its
        // itementry or its subentryentity must appear in this list.
        DynamicObject[] orderDynObjs = BusinessDataServiceHelper.load("ocbsoc_saleorder",
            String.join(",", "id", "billno", "billstatus", "closestatus", "changestatus", "pickingstatus",
                String.join(".", "itementry", "seq"), "sub_qty", "sub_joinpickingqty", "sub_totalpickingqty",
                "entryclosestatus"),
            filter.toArray());

        List<String> billStatusList =
            Arrays.asList(SaleOrderStatus.DRAFT.getValue(), SaleOrderStatus.SUBMIT.getValue());

        for (DynamicObject orderDynObj : orderDynObjs) {
            String msg = getVerifyMsgByEntry(orderDynObj, pickingBillMap);
            // Any one status condition is enough to append the order-level message on top of the
            // entry-level messages already in msg.
            if (billStatusList.contains(orderDynObj.getString("billstatus"))
                || CloseStatus.CLOSED.toString().equals(orderDynObj.getString("closestatus"))
                || "B".equals(orderDynObj.getString("changestatus")) || "C".equals(orderDynObj.getString("pickingstatus"))) {
                msg +=
                    MessageFormat.format("\u8981\u8d27\u8ba2\u5355\u3010{0}\u3011\u5fc5\u987b\u4e3a\u5df2\u5ba1\u6838\u3001\u672a\u5173\u95ed\u3001\u975e\u53d8\u66f4\u4e2d\u4e14\u975e\u5df2\u62e3\u8d27\u65f6\u624d\u80fd\u751f\u6210\u62e3\u8d27\u5355\u3002",
                        orderDynObj.getString("billno"));
            }
            // An empty string means the order passed every check, so it is left out of the map and
            // save reports nothing for it.
            if (msg.length() > 0) {
                msgMap.put(orderDynObj.getLong("id"), msg);
            }
        }
        return msgMap;
    }

    /**
     * Checks only the order entries that this batch actually picks from. Quantities are summed
     * over each entry's subentryentity rows, and each failing check collects seq numbers into its
     * own list. Each list that is not empty adds one message naming the bill number and the list,
     * printed for example as "[2, 5]".
     */
    private String getVerifyMsgByEntry(DynamicObject orderDynObj, Map<String, List<DynamicObject>> pickingBillMap) {

        DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
        StringBuilder msgStrBuff = new StringBuilder();
        String billNo = orderDynObj.getString("billno");
        List<Integer> seqList = new ArrayList<>(entryColl.size());
        List<Integer> joinSeqList = new ArrayList<>(entryColl.size());
        List<Integer> closeSeqList = new ArrayList<>(entryColl.size());

        for (DynamicObject entryDynObj : entryColl) {
            String key = StringUtils.join("_", new Object[]{orderDynObj.getLong("id"), entryDynObj.getLong("id")});
            if (!pickingBillMap.containsKey(key)) {
                continue;
            }
            int seq = entryDynObj.getInt("seq");

            DynamicObjectCollection subEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");

            BigDecimal qty = subEntryColl.stream().map(m -> m.getBigDecimal("sub_qty")).reduce(BigDecimal.ZERO,
                BigDecimal::add);
            BigDecimal joinPickQty = subEntryColl.stream().map(m -> m.getBigDecimal("sub_joinpickingqty"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            // For example, with sub_qty totalling 10, joined quantity 6 and pick rows adding 5
            // outside the list page, the result is 11, which is greater than 10, so the seq is
            // flagged.
            BigDecimal sumJoinPickQty = getSumDeliveryQty(pickingBillMap, key, joinPickQty);
            if (sumJoinPickQty.compareTo(qty) > 0) {
                joinSeqList.add(seq);
            }
            // The total-picking limit is enforced only on submit, while the joined-quantity limit
            // also applies on save.
            if ("submit".equals(this.getOperateKey())) {
                BigDecimal totalPickQty = subEntryColl.stream()
                    .map(m -> m.getBigDecimal("sub_totalpickingqty"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal sumTotalPickQty = getSumDeliveryQty(pickingBillMap, key, totalPickQty);
                if (sumTotalPickQty.compareTo(qty) > 0) {
                    seqList.add(seq);
                }
            }
            // A closed entry is reported even when its quantities are within limits.
            if (CloseStatus.CLOSED.toString().equals(entryDynObj.getString("entryclosestatus"))) {
                closeSeqList.add(seq);
            }
        }

        if (!CommonUtils.isNull(joinSeqList)) {
            msgStrBuff.append(MessageFormat.format(
                "\u8981\u8d27\u8ba2\u5355\u3010{0}\u3011\u4e2d\u7b2c{1}\u884c\u5546\u54c1\u660e\u7ec6\u4e2d\u4ea4\u4ed8\u8ba1\u5212\u884c\u7684\u5df2\u5173\u8054\u62e3\u8d27\u6570\u91cf\u4e0d\u80fd\u5927\u4e8e\u6570\u91cf\u3002", billNo,
                joinSeqList));
        }

        if (!CommonUtils.isNull(seqList)) {
            msgStrBuff.append(MessageFormat.format(
                "\u8981\u8d27\u8ba2\u5355\u3010{0}\u3011\u4e2d\u7b2c{1}\u884c\u5546\u54c1\u660e\u7ec6\u4e2d\u4ea4\u4ed8\u8ba1\u5212\u884c\u7684\u5df2\u62e3\u8d27\u6570\u91cf\u4e0d\u80fd\u5927\u4e8e\u6570\u91cf\u3002", billNo,
                seqList));
        }

        if (!CommonUtils.isNull(closeSeqList)) {
            msgStrBuff.append(MessageFormat.format(
                "\u8981\u8d27\u8ba2\u5355\u3010{0}\u3011\u4e2d\u7b2c{1}\u884c\u5546\u54c1\u660e\u7ec6\u4e2d\u884c\u5173\u95ed\u72b6\u6001\u4e0d\u80fd\u4e3a\u5df2\u5173\u95ed\u3002", billNo,
                closeSeqList));
        }
        return msgStrBuff.toString();

    }

    /**
     * Sums deliveryqty minus olddeliveryqty over every pick row in the batch that shares the key,
     * so an edited bill counts only its change. For example, deliveryqty 8 with olddeliveryqty 5
     * adds 3. A key with no rows contributes zero.
     */
    private BigDecimal getSumDeliveryQty(Map<String, List<DynamicObject>> pickingBillMap, String key,
        BigDecimal pickingQty) {

        BigDecimal sumDeliveryQty = BigDecimal.ZERO;
        List<DynamicObject> list = pickingBillMap.get(key);
        if (!CommonUtils.isNull(list)) {
            sumDeliveryQty = list.stream().map(
                m -> m.getBigDecimal("deliveryqty").subtract(m.getBigDecimal("olddeliveryqty")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        }

        // outside the list page the already linked quantity is added on top
        if (!this.isFromListPage()) {
            sumDeliveryQty = sumDeliveryQty.add(pickingQty);
        }
        return sumDeliveryQty;

    }
}
