/*
 * Submit plug-in for return orders, run through the platform's operation hooks. It adds header,
 * item-entry and rebate-entry fields to the set loaded for the operation, and adds
 * ReturnOrderOpValidator. Before the transaction it gives a lone bill that has no key a primary
 * key. Inside the transaction, when the rebate-amount system parameter is on, it passes the whole
 * batch to two rebate helpers in a fixed order.
 */
package kd.occ.ocbsoc.opplugin.returnorder;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.sequence.SequenceReader;
import kd.occ.ocbase.business.helper.ReturnOrderHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.handle.ReturnOrderHandler;

/**
 * @description: 退货单-提交操作插件
 */
public class ReturnOrderSubmitOp extends OcBaseOperationServicePlugIn {

    /**
     * Every key added here is loaded onto the bills for this operation, so the validator and the
     * rebate helpers called later can read it; keep any key that downstream code reads.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The base class runs first, so whatever keys it adds are kept, and the lines below append
        // to the same list.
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
        // Entry fields use the form entry.field, so this adds 'itementry.stockorgid'; the rebate
        // usage fields further down use the same form with 'recentryentity'.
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
     * Adds ReturnOrderOpValidator on top of any validators the base class registers, the same
     * validator the unsubmit and unaudit plug-ins use.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReturnOrderOpValidator());
    }

    /**
     * Runs before the transaction opens and acts only on a batch of exactly one bill whose primary
     * key value is still 0.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // A null array, a batch of two or more bills, or a bill that already has a key passes
        // through unchanged; for example, submitting three keyless bills together assigns no keys
        // here.
        if (e.getDataEntities() != null && e.getDataEntities().length == 1
                && DynamicObjectUtils.getPkValue(e.getDataEntities()[0]) == 0) {
            // 单张新单据预先分配主键
            SequenceReader seqReader = new SequenceReader(new DBRoute(this.billEntityType.getDBRouteKey()));
            // The key is read from a sequence through the database route of the bill's entity type
            // and set on the bill, so the transaction step below receives a bill that already
            // carries its key.
            seqReader.autoSetPrimaryKey(e.getDataEntities(), this.billEntityType);
        }
    }

    /**
     * With the rebate-amount parameter off, this plug-in changes no amounts. With it on, both
     * helpers get the whole batch inside the transaction, and the discount-rate calculation always
     * runs before the rebate usage entries are calculated.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        if (SysParamsUtil.isUseRebateAmount()) {
            // 计算返利折扣率和折扣率
            ReturnOrderHelper.calRecDiscount(e.getDataEntities());
            // 计算返利使用明细单据体
            ReturnOrderHandler.calculateReturnOrderPaymentRecEntry(e.getDataEntities());

        }
    }
}
