/*
 * Unsubmit plug-in for return orders. Inside the transaction it zeroes the used amount of rebate
 * usage entries whose offset record has type "2" and that are not flagged as returned. It then
 * clears every nonzero rebate discount rate on the item rows and has B2BReturnAlgorithmForBotp
 * recompute each changed row. Unlike the unaudit plug-in, it builds no account records and calls
 * no save itself. The changes are made only on the bills passed in by the operation.
 */
package kd.occ.ocbsoc.opplugin.returnorder;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.occ.ocbase.business.billalgorithm.B2BReturnAlgorithmForBotp;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;

public class ReturnOrderUnSubmitOp extends OcBaseOperationServicePlugIn {

	/**
	 * Loads the same field set as the submit and unaudit plug-ins; receiptoffsetid, usedamount and
	 * isreturn on the rebate entries, and recdiscount and seq on the item rows, are read in
	 * beginOperationTransaction below.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		// 单据头字段
		fieldKeys.add("billno");// 单据编号
		fieldKeys.add("returnchannel");// 退货渠道
		fieldKeys.add("balancechannelid");// 结算渠道
		fieldKeys.add("settlecurrencyid");// 结算币种
		fieldKeys.add("salechannel");// 销售渠道
		fieldKeys.add("settleorgid");// 结算组织
		fieldKeys.add("sumtaxamount");// 价税合计
		fieldKeys.add("sumamount");// 合计金额
		fieldKeys.add("sumtax");// 合计税额
		fieldKeys.add("sumlocaltaxamount");// 本位币价税合计
		fieldKeys.add("sumlocalamount");// 本位币合计金额
		fieldKeys.add("sumlocaltax");// 本位币合计税额
		fieldKeys.add("billtype");// 单据类型
		fieldKeys.add("billtypedata");// 退货类型
		fieldKeys.add("paytype");// 支付方式
		fieldKeys.add("supplyrelation");// 上下游关系
		fieldKeys.add("basecurrencyid");// 本位币
		fieldKeys.add("istax");// 是否含税
		fieldKeys.add("exchangerate");// 汇率
		// 基础信息
		fieldKeys.add(String.join(".", "itementry", "seq")); // 序号
		fieldKeys.add(String.join(".", "itementry", "stockorgid"));// 库存组织
		fieldKeys.add(String.join(".", "itementry", "materialid"));// 物料
		fieldKeys.add(String.join(".", "itementry", "srcbillentity"));// 来源实体
		fieldKeys.add(String.join(".", "itementry", "itemid"));// 商品
		fieldKeys.add(String.join(".", "itementry", "unit"));// 单位
		fieldKeys.add(String.join(".", "itementry", "qty"));// 数量
		fieldKeys.add(String.join(".", "itementry", "tax"));// 税额
		fieldKeys.add(String.join(".", "itementry", "localtax"));// 本位币税额
		fieldKeys.add(String.join(".", "itementry", "serialunit"));// 辅单位
		fieldKeys.add(String.join(".", "itementry", "serialqty"));// 辅数量
		fieldKeys.add(String.join(".", "itementry", "mainbillid"));// 源单ID
		fieldKeys.add(String.join(".", "itementry", "mainbillentryid"));// 源单分录ID
		fieldKeys.add(String.join(".", "itementry", "lotnumber"));// 批号
		// 基础价信息
		fieldKeys.add(String.join(".", "itementry", "price"));// 单价
		fieldKeys.add(String.join(".", "itementry", "actualprice"));// 实际价格
		fieldKeys.add(String.join(".", "itementry", "actualtaxprice"));// 实际含税单价

		// 折扣信息
		fieldKeys.add(String.join(".", "itementry", "taxrate"));// 税率
		fieldKeys.add(String.join(".", "itementry", "taxprice"));// 含税单价
		fieldKeys.add(String.join(".", "itementry", "discounttype"));// 折扣类型
		fieldKeys.add(String.join(".", "itementry", "discount"));// 折扣率
		fieldKeys.add(String.join(".", "itementry", "discountamount"));// 折扣额
		fieldKeys.add(String.join(".", "itementry", "recdiscount"));// 返利折扣率
		fieldKeys.add(String.join(".", "itementry", "unitdiscount"));
		fieldKeys.add(String.join(".", "itementry", "promotiondiscount"));
		fieldKeys.add(String.join(".", "itementry", "taxamount"));// 价税合计
		fieldKeys.add(String.join(".", "itementry", "localtaxamount"));// 本位币价税合计
		fieldKeys.add(String.join(".", "itementry", "amount"));// 金额
		fieldKeys.add(String.join(".", "itementry", "localamount"));// 本位币金额
		// 返利抵消
		fieldKeys.add(String.join(".", "recentryentity", "receiptoffsetid"));//返利抵消ID
		fieldKeys.add(String.join(".", "recentryentity", "accounttypeid"));//核算类型ID
		fieldKeys.add(String.join(".", "recentryentity", "usedamount"));//使用金额
		fieldKeys.add(String.join(".", "recentryentity", "isreturn"));//是否退货
	}

    /**
     * Adds ReturnOrderOpValidator on top of the base class validators, as the other return order
     * plug-ins do.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReturnOrderOpValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Declared once and reassigned for each bill in the loop below.
        DynamicObjectCollection recEntryColl;
        for (DynamicObject returnOrder : e.getDataEntities()) {
        	// 获取返利使用明细集合
        	recEntryColl = returnOrder.getDynamicObjectCollection("recentryentity");

        	// The type is read from the entry's receiptoffsetid reference and compared with the
        	// literal first, so a null type simply fails the test.
        	for (DynamicObject recEntry : recEntryColl) {
        		// 返利抵消的类型为2
        		if ("2".equals(DynamicObjectUtils.getString(recEntry.getDynamicObject("receiptoffsetid"), "type"))) {
                    // Any nonzero amount counts here, negatives included, and only entries with
                    // isreturn false are zeroed; entries flagged as returned keep their amount,
                    // the opposite of the unaudit plug-in's selection.
                    if ((BigDecimal.ZERO.compareTo(recEntry.getBigDecimal("usedamount")) != 0)
                            && !recEntry.getBoolean("isreturn")) { // 非退货，还原使用金额
                        recEntry.set("usedamount", BigDecimal.ZERO);
                    }
                }
            }

			// Built per bill after its rebate entries are adjusted; every item row of that bill
			// with a nonzero rate goes through this one object.
			B2BReturnAlgorithmForBotp orderAlgo = new B2BReturnAlgorithmForBotp(returnOrder);
			for (DynamicObject itemEntry : returnOrder
					.getDynamicObjectCollection("itementry")) {
				// compareTo ignores scale, so a rate stored as 0.00 is left alone and its row is
				// not recomputed.
				if ((BigDecimal.ZERO.compareTo(itemEntry.getBigDecimal("recdiscount")) != 0)) {
					itemEntry.set("recdiscount", BigDecimal.ZERO); // 返利折扣率：0
					// seq counts from 1 and the algorithm takes a 0-based index, so seq 1 is row
					// 0; the row is recomputed after its rate is set to 0.
					orderAlgo.calByEntryChange("recdiscount", itemEntry.getInt("seq") - 1);
				}
			}
		}

	}
}
