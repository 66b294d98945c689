/*
 * Validates sale orders for the save, submit and bizvalid operations. Save and submit first run
 * the parent's checks. Each order then needs at least one itementry row, and for receipt rows
 * whose offset type is "1", a non-negative total usedamount per account type; a failure adds an
 * error to that order. For bizvalid, orders whose validstatus is not "B" go through
 * verifyRebateAccountAmountByBizValid, the results update pay status, and each order matched to a
 * result may receive a fatal error.
 */
package kd.occ.ocbsoc.opplugin.saleorder.validator;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.enums.occba.ControlTypeEnum;
import kd.occ.ocbase.common.model.CheckResult;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;

/**
 * Desc:销售订单操作验证器
 */
public class XSaleOrderOpValidator extends SaleOrderOpValidator {

	@Override
	public void save(ExtendedDataEntity[] datas) {
		super.save(datas);
		CheckResult result = null;
		// Each order is checked on its own, and one failure does not stop the loop; result only
		// holds the latest order's outcome.
		for (ExtendedDataEntity data : datas) {
			result = this.billCommonCheck(data.getDataEntity());
			if (!result.isSuccess()) {
				this.addErrorMessage(data, result.getMsg());
			}
		}

	}

	@Override
	public void submit(ExtendedDataEntity[] datas) {
		super.submit(datas);
		CheckResult result = null;
		for (ExtendedDataEntity data : datas) {
			result = this.billCommonCheck(data.getDataEntity());
			if (!result.isSuccess()) {
				this.addErrorMessage(data, result.getMsg());
			}
		}

	}

	@Override
	public void otherOP(String opKey, ExtendedDataEntity[] datas) {
		// 业务验证
		if ("bizvalid".equals(opKey)) {
			// Any other op key gets no checks from this override.
			this.verifySaleOrderRebateAccountAmount(datas);
		}
	}

	/**
	 * 验证销售订单预付款余额是否充足
	 *
	 * @param datas
	 */
	private void verifySaleOrderRebateAccountAmount(ExtendedDataEntity[] datas) {
		if (datas == null || datas.length == 0) {
			return;
		}
		List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(datas);
		// 跳过验证状态为B的单据
		billDynObjList = billDynObjList.stream().filter(o -> !"B".equals(o.getString("validstatus")))
				.collect(Collectors.toList());
		// If every order was filtered out, the method returns before calling either helper.
		if (CommonUtils.isNull(billDynObjList)) {
			return;
		}
		List<OrderRecCheckResult> checkResultList = RebateServiceHelper.verifyRebateAccountAmountByBizValid(billDynObjList);
		// 更新付款情况
		SaleOrderHelper.saveSaleOrderPaystatus(billDynObjList, checkResultList, false);
		// 构造数据并添加提示
		String message = "预付款余额不足，不允许交易";
		for (ExtendedDataEntity data : datas) {
			DynamicObject billDynObj = data.getDataEntity();
			long orderId = billDynObj.getLong("id");
			// Only the first result whose order id matches is used: every path past the id test
			// ends in break, so later results for the same id are ignored.
			for (OrderRecCheckResult orderRecCheckResult : checkResultList) {
				if (orderId != orderRecCheckResult.getOrderId()) {
					continue;
				}
				DynamicObjectCollection recEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
				// Only receipt rows whose offset type is "2" are considered; if none exist, the
				// order gets no error.
				List<DynamicObject> paymentRecList = recEntryColl.stream().filter(
						obj -> "2".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
						.collect(Collectors.toList());
				if (CommonUtils.isNull(paymentRecList)) {
					break;
				}

				// Sums oldusedamount over those rows; for example, rows of 30 and 20 give 50,
				// which takes the first branch below.
				BigDecimal oldUsedAmount = paymentRecList.stream()
						.map(obj -> obj.getBigDecimal("oldusedamount")).reduce(BigDecimal.ZERO, (x, y) -> x.add(y));

				// A negative used amount in the check result ends this order's check with no
				// error.
				if (orderRecCheckResult.getUsedAmount().compareTo(BigDecimal.ZERO) < 0) {
					break;
				}
				// With a positive old amount, any status other than PAYMENT blocks. Otherwise,
				// blocking needs three things at once: a non-PAYMENT status, a control time other
				// than NO_CONTROL, and control type CANCEL.
				if (oldUsedAmount.compareTo(BigDecimal.ZERO) > 0) {
					if (!RecCheckStatusEnum.PAYMENT.equals(orderRecCheckResult.getRecCheckStatus())) {
						// 存在旧的抵付款占用且未满足付款状态时阻断
						this.addFatalErrorMessage(data, message);
					}
				} else if (!RecCheckStatusEnum.PAYMENT.equals(orderRecCheckResult.getRecCheckStatus())
						&& !ControlTimeEnum.NO_CONTROL.equals(orderRecCheckResult.getControlTime())
						&& ControlTypeEnum.CANCEL.equals(orderRecCheckResult.getControlType())) {
					// 控制时机不为不控制且存在作废控制类型时阻断
					this.addFatalErrorMessage(data, message);
				}
				break;
			}
		}
	}

	/**
	 * Returns the first failure found: an empty itementry is reported before any rebate check
	 * runs.
	 */
	private CheckResult billCommonCheck(DynamicObject billDynObj) {
		// 是否有分录
		CheckResult result = this.checkEntryData(billDynObj);
		if (!result.isSuccess()) {
			return result;
		}
		// 按账户类型汇总激励收款抵扣金额
		DynamicObjectCollection recEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
		if (!CollectionUtils.isEmpty(recEntryColl)) {
			// Keeps only rows with an offset, an offset type, an account type, and offset type
			// "1", then groups them by account type.
			Map<DynamicObject, List<DynamicObject>> datas = recEntryColl.stream().filter(m->m.getDynamicObject("receiptoffsetid")!=null&&m.getDynamicObject("receiptoffsetid").get("type")!=null&&m.getDynamicObject("accounttypeid")!=null&&"1".equals(m.getDynamicObject("receiptoffsetid").get("type")))
					.collect(Collectors.groupingBy(dy -> dy.getDynamicObject("accounttypeid")));
			for (Map.Entry<DynamicObject, List<DynamicObject>> data : datas.entrySet()) {
				// For example, usedamount values of 50 and -80 under one account type sum to -30,
				// which fails.
				BigDecimal sumRebateUsedAmount = data.getValue().stream().map(m -> m.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
				if (sumRebateUsedAmount.compareTo(BigDecimal.ZERO) < 0) {
					// The message is filled with the account type's localized name.
					return CheckResult.returnFalse(ResManager.loadKDString("激励收款抵扣%1$s，本次抵扣金额之和不能小于0", "XSaleOrderOpValidator_0", "occ-ocbsoc-opplugin"), data.getKey().getLocaleString("name"));
				}
			}
		}
		return CheckResult.returnTrue();
	}

	private CheckResult checkEntryData(DynamicObject billDynObj) {
		DynamicObjectCollection entrys = billDynObj.getDynamicObjectCollection("itementry");
		// CommonUtils.isNull decides whether itementry is empty; an empty one fails the whole
		// check.
		if (CommonUtils.isNull(entrys)) {
			return CheckResult.returnFalse(ResManager.loadKDString("至少要有一条商品明细分录。", "XSaleOrderOpValidator_1", "occ-ocbsoc-opplugin"));
		}
		return CheckResult.returnTrue();
	}
}
