/*
 * Validates the asset cards picked in a selection list against the bill that opened it, and builds
 * a filter grid for that list. Clicks on querybtn and btnok, and row double-clicks, all run
 * checkRealCard. It reads the parent page's model and cancels the event when a check fails, after
 * showing a message. Bills keyed in sprecialMap get status, per-bill and future-change checks, and
 * fa_depreadjustbill gets financial-card checks. The grid's columns are set up in
 * afterCreateNewData, and its condition is added to the list query in setFilter.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaCardVersion2Utils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaDepreAdjustUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

public class FaRealCardF7Plugin extends AbstractListPlugin {

	/**
	 * Entity whose metadata supplies the grid's filter columns and is used to turn the grid
	 * condition into a QFilter.
	 */
	private static final String ENTITYNAME = "fa_card_real_base";
	/**
	 * Maps each parent bill entity that triggers the main card checks to the field on that bill
	 * holding its business date; the key set decides which bills get those checks.
	 */
	private static final Map<String, String> sprecialMap;
	/**
	 * Filter columns removed from the grid's column list in afterCreateNewData.
	 */
	private static final Set<String> hideFilterField;
	static {
		sprecialMap = new HashMap<String, String>();
		sprecialMap.put("fa_clearbill", "cleardate");
		sprecialMap.put("fa_clearapplybill", "cleardate");

		sprecialMap.put("fa_change_dept", "changedate");
		sprecialMap.put("fa_dispatch", "dispatchdate");
		sprecialMap.put("fa_dispatch_in", "dispatchdate");
		sprecialMap.put("fa_recalculate", "bizdate");
		sprecialMap.put("fa_asset_devalue", "businessdate");
		sprecialMap.put("fa_assetsplitbill", "splitdate");
		sprecialMap.put("fa_workload_batch", "date");
		sprecialMap.put("fa_workload", "date");
		sprecialMap.put("fa_mergebill", "mergedate");
		sprecialMap.put("fa_restartrealbill", "restartdate");

		hideFilterField = new HashSet<>(16);
		hideFilterField.add("srcbillnumber");
		hideFilterField.add("org.number");
		hideFilterField.add("org.name");
		hideFilterField.add("billstatus");
		hideFilterField.add("sourceentryid");
		hideFilterField.add("picturefield");
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering these controls routes their clicks through beforeClick, where validation can
		// cancel them, and through click.
		this.addClickListeners(new String[] { "querybtn", "btnok" });
	}

	private Set<String> getSprcialEntity() {
		return sprecialMap.keySet();
	}

	/**
	 * Only called for parent entities in sprecialMap, so the lookup finds a field name; for a
	 * fa_clearbill parent it returns that bill's cleardate value.
	 */
	private Date getDate(IDataModel parentModel) {
		String entity = parentModel.getDataEntityType().getName();
		Date date = (Date) parentModel.getValue(sprecialMap.get(entity));
		return date;
	}

	/**
	 * Cancelling on a false result stops either registered button from acting while the selection
	 * fails any check.
	 */
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		boolean checkRes = checkRealCard();
		evt.setCancel(!checkRes);
	}

	/**
	 * Double-click selection goes through the same validation, so it cannot bypass the button
	 * checks.
	 */
	public void listRowDoubleClick(ListRowClickEvent evt) {
		boolean checkRes = checkRealCard();
		evt.setCancel(!checkRes);

	}

	/**
	 * Returns false at the first failing check, after that check has shown its own message;
	 * returns true when every check passes or no parent model is found. The sprecialMap stage and
	 * the fa_depreadjustbill stage run independently of each other.
	 */
	private boolean checkRealCard() {
		IDataModel parentModel = this.getView()
				.getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId()).getModel();

		if (parentModel != null) {
			String parentEntity = parentModel.getDataEntityType().getName();

			if (this.getSprcialEntity().contains(parentEntity)) {
				BillList billList = (BillList) this.getView().getControl("billlistap");

				ListSelectedRowCollection selectorIds = billList.getSelectedRows();

				// Keeps id-to-number pairs so later checks can name failing cards by number.
				Map<Object, String> cardId2Number = new HashMap<>(selectorIds.size());
				for (ListSelectedRow row : selectorIds) {
					cardId2Number.put(row.getPrimaryKeyValue(), row.getNumber());
				}

				Set<Long> cardIds = new HashSet<>(selectorIds.size());
				Set<String> cardNumbers = new HashSet<>(selectorIds.size());
				for (ListSelectedRow row : selectorIds) {
					// The cast requires Long primary keys; any other key type throws
					// ClassCastException here.
					cardIds.add((Long) row.getPrimaryKeyValue());
					cardNumbers.add(row.getNumber());
				}

				String msg = FaUtils.checkRealCardBizStatus(cardIds);

				// A non-empty message rejects the whole selection, not just the cards it names.
				if (!msg.isEmpty()) {
					this.getView().showErrorNotification(msg);
					return false;
				}

				Date date = this.getDate(parentModel);
				// Unboxing a null org_id would throw NullPointerException.
				long orgId = (Long) parentModel.getValue("org_id");

				Iterator<ListSelectedRow> it = selectorIds.iterator();
				ListSelectedRow currRow = null;
				StringBuilder sb = new StringBuilder();
				int errCount = 0;
				Set<Long> existCards = new HashSet<>(3);
				Set<String> existCardNumbers = new HashSet<>(8);
				// Each selected card missing from the devaluable set is counted and its number
				// joined with "、"; two missing cards A and B give errCount 2 and "A、B".
				if ("fa_asset_devalue".equalsIgnoreCase(parentEntity)) {
					existCards = FaUtils.getDecValCard(parentModel.getDataEntity(), orgId, false, cardIds);
					while (it.hasNext()) {
						currRow = it.next();
						if (!existCards.contains(currRow.getPrimaryKeyValue())) {
							++errCount;
							if (sb.length() > 0) {
								sb.append("、");
							}

							sb.append(currRow.getNumber());
						}
					}
					if (sb.length() > 0) {
						FaUtils.showErrorNoDevRealCardMsg(errCount, sb.toString(), null, this.getView());
						return false;
					}
				} else if ("fa_mergebill".equalsIgnoreCase(parentEntity)) {
					// mergeCardCheck shows its own message, so only the result is used here.
					if (!mergeCardCheck(cardIds)) {
						return false;
					}
				} else if ("fa_assetsplitbill".equals(parentEntity)) {
					// The result is a comma-separated list of card numbers, so splitting it gives
					// the count; "C1,C2" counts 2.
					String dataAssetCardNumber = FaUtils.checkDataAssetRealCard(cardIds);
					if (!dataAssetCardNumber.isEmpty()) {
						String part2 = ResManager.loadKDString("建卡方式为【数据卡片】，不支持做拆分业务。",
								"FaRealCardF7Plugin_0", "fi-fa-formplugin");
						FaUtils.showErrorSourceFlagRealCardMsg(dataAssetCardNumber.split(",").length,
								dataAssetCardNumber, part2, this.getView());
						return false;
					}
				}

				// Business type passed to the future-change check: REAL_FIN_CHG by default,
				// derived from the change type for change bills, and FIN_CHG for the listed bills.
				BusyTypeDetailEnum busyTypeEnum = BusyTypeDetailEnum.REAL_FIN_CHG;
				if (parentEntity.equals("fa_change_dept")) {
					DynamicObject changeType = (DynamicObject) parentModel.getValue("changetype");
					// Throws instead of returning false, so a missing change type surfaces as a
					// business exception.
					if (StringUtils.isEmpty(changeType)) {
						throw new KDBizException(ResManager.loadKDString("请先选择变更类型","FaRealCardF7Plugin_1", "fi-fa-formplugin"));
					}
					Map<Long, String> changeItemID2TopMap = FaChangeBillUtil.getChangeItemMap();
					busyTypeEnum = FaChangeBillUtil.getChangeTypeDetail4F7(changeType, changeItemID2TopMap);

					String checkMsg = checkFinCardDepreMethodChange(changeType, cardId2Number);
					if (!StringUtils.isEmpty(checkMsg)) {
						this.getView().showErrorNotification(checkMsg);
						return false;
					}
				} else if (parentEntity.equals("fa_asset_devalue") || parentEntity.equals("fa_depreadjustbill")
						|| parentEntity.equals("fa_workload") || parentEntity.equals("fa_workload_batch")) {
					busyTypeEnum = BusyTypeDetailEnum.FIN_CHG;
				}

				// Runs for every sprecialMap bill once the bill-specific checks pass; the result
				// is matched by card number, not by id.
				existCardNumbers = FaUtils.getCurRealCard4Future(date, orgId, false, cardIds, cardNumbers, busyTypeEnum);

				// Iterator, buffer and count are reset so results from the devalue loop do not
				// leak into this message.
				it = selectorIds.iterator();
				currRow = null;
				sb = new StringBuilder();
				errCount = 0;

				while (it.hasNext()) {
					currRow = it.next();
					if (!existCardNumbers.contains(currRow.getNumber())) {
						++errCount;
						if (sb.length() > 0) {
							sb.append("、");
						}

						sb.append(currRow.getNumber());
					}
				}

				if (sb.length() > 0) {
					FaUtils.showErrorRealCardMsg(errCount, sb.toString(), null, this.getView());
					return false;
				}
			}

			// fa_depreadjustbill is not a sprecialMap key, so for that bill only this stage runs.
			if ("fa_depreadjustbill".equals(parentEntity)) {
				BillList billList = (BillList) this.getView().getControl("billlistap");

				ListSelectedRowCollection selectorIds = billList.getSelectedRows();

				Map<Object, String> cardId2Number = new HashMap<>(selectorIds.size());
				for (ListSelectedRow row : selectorIds) {
					cardId2Number.put(row.getPrimaryKeyValue(), row.getNumber());
				}

				// org, depreuse and period must be filled on the parent bill; a null value throws
				// NullPointerException at getPkValue.
				Object orgPk = ((DynamicObject) parentModel.getValue("org")).getPkValue();
				Object depreUsePk = ((DynamicObject) parentModel.getValue("depreuse")).getPkValue();
				Object periodPk = ((DynamicObject) parentModel.getValue("period")).getPkValue();

				String checkMsg;
				// Eligibility of the financial cards is checked before already-adjusted cards; a
				// null message from either means pass.
				checkMsg = checkFinCardByDepreAdjust(orgPk, depreUsePk, periodPk, cardId2Number);
				if (checkMsg != null) {
					this.getView().showErrorNotification(checkMsg);
					return false;
				}

				String msg;
				msg = FaDepreAdjustUtils.getAlreadyDepAdjustCardMsg(orgPk, depreUsePk, periodPk, cardId2Number.keySet());
				if (msg != null) {
					this.getView().showErrorNotification(msg);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns null when every selected real card has a financial card in the given org,
	 * depreciation use and period that matches the filters. Otherwise returns a message listing
	 * the numbers of the cards that do not match.
	 */
	protected static String checkFinCardByDepreAdjust(Object orgId, Object depreUseId, Object periodId,
			Map<Object, String> cardId2Number) {
		// Methods of type "5" are excluded through the "not in" condition below.
		Set<Object> depreMethodIds = FaUtils.getDepreMethodByType("5");

		QFilter[] filters = { new QFilter("depreuse", "=", depreUseId), new QFilter("org", "=", orgId),
				new QFilter("bizperiod", "=", periodId), new QFilter("isneeddepre", "=", Boolean.FALSE),
				new QFilter("monthdepre", "!=", 0), new QFilter("depremethod", "not in", depreMethodIds),
				new QFilter("realcardmasterid", "in", cardId2Number.keySet()) };

		Set<Object> realCards = new HashSet<>(cardId2Number.size());
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("FaRealCardF7.checkFinCardByDepreAdjust", "fa_card_fin",
				"realcardmasterid", filters, null)) {
			while (dataSet.hasNext()) {
				realCards.add(dataSet.next().get("realcardmasterid"));
			}
		}

		// cards not returned by the query do not meet the requirements
		Set<String> numbers = new HashSet<>(cardId2Number.size());
		for (Map.Entry<Object, String> entry : cardId2Number.entrySet()) {
			// add returns true only for ids the query did not return; selecting ids {1,2} when the
			// query returns {1} lists only card 2's number.
			if (realCards.add(entry.getKey())) {
				numbers.add(entry.getValue());
			}
		}
		if (numbers.isEmpty()) {
			return null;
		}
		// Numbers are joined with "、 ", including the space.
		return String.format(ResManager.loadKDString("已计提折旧且折旧额不为0、非工作量法的卡片才能做折旧调整单。不满足要求卡片资产编码：%s", "FaRealCardF7Plugin_2", "fi-fa-opplugin"),
				String.join("、 ", numbers));
	}

	/**
	 * Empty input passes. Otherwise it rejects lease-contract and data-asset cards first, then
	 * cards whose latest financial card is not in a period before the main asset book's current
	 * period.
	 */
	private boolean mergeCardCheck(Set<Long> cardIds) {
		if (cardIds.isEmpty()) {
			return true;
		}

		IFormView view = getView();
		DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real",
				Fa.comma(new String[] { "number", "sourceflag" }),
				new QFilter[] { new QFilter("id", "in", cardIds) });

		StringBuilder leaseContractCard = new StringBuilder();
		StringBuilder dataAssetCard = new StringBuilder();

		// These source flags mark lease-contract cards.
		List<String> leaseFlag = Arrays.asList("LEASECONTRACT", "INITLEASECONTRACT");
		int i = 0;
		int dataAssetCount = 0;
		for (DynamicObject realCard : realCards) {
			String sourceFlag = realCard.getString("sourceflag");
			if (leaseFlag.contains(sourceFlag)) {
				if (leaseContractCard.length() > 0) {
					leaseContractCard.append("、");
				}
				leaseContractCard.append(realCard.getString("number"));
				i++;
			} else if (SourceFlagEnum.DATAASSET.name().equals(sourceFlag)) {
				if (dataAssetCard.length() > 0) {
					dataAssetCard.append("、");
				}
				dataAssetCard.append(realCard.getString("number"));
				dataAssetCount++;
			}
		}

		if (i > 0 || dataAssetCount > 0) {
			// When both kinds are present, only the lease-contract message is shown, but the
			// method still returns false.
			if (leaseContractCard.length() > 0) {
				FaUtils.showErrorIsLeaseContractCardMsg(i, leaseContractCard.toString(), null, view);
			} else if (dataAssetCard.length() > 0) {
				String part2 = ResManager.loadKDString("建卡方式为【数据卡片】，不支持做合并业务。",
						"FaRealCardF7Plugin_3", "fi-fa-formplugin");
				FaUtils.showErrorSourceFlagRealCardMsg(dataAssetCount, dataAssetCard.toString(), part2, getView());
			}

			return false;
		}

		String finField = Fa.comma(new String[] { "number", "period", "org" });
		DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", finField,
				new QFilter[] { new QFilter("realcardmasterid", "in", cardIds),
						new QFilter("endperiod", "=", FaCardVersion2Utils.MAX_END_PERIOD) });

		if (finCards.isEmpty()) {
			view.showErrorNotification(ResManager.loadKDString("根据实物卡片找不到财务卡片","FaRealCardF7Plugin_4", "fi-fa-formplugin"));
			return false;
		}

		Long orgId = null;
		Map<String, Long> number2BizPeriodIdMap = new HashMap<>(finCards.size());
		for (DynamicObject finCard : finCards) {
			// Only the first financial card's org is used to find the main asset book.
			if (orgId == null) {
				orgId = finCard.getLong("org");
			}

			// putIfAbsent keeps the first period seen when several rows share a card number.
			number2BizPeriodIdMap.putIfAbsent(finCard.getString("number"), finCard.getLong("period"));
		}

		String assetField = Fa.comma(new String[] { "curperiod" });
		DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook", assetField,
				new QFilter[] { new QFilter("org", "=", orgId),
						new QFilter("ismainbook", "=", Boolean.TRUE) });

		if (assetBook == null) {
			view.showErrorNotification(ResManager.loadKDString("核算组织没有主账簿","FaRealCardF7Plugin_5", "fi-fa-formplugin"));
			return false;
		}

		boolean enableCurPeriodBiz = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);
		long curPeriodId = assetBook.getLong("curperiod");
		List<String> numbers = new ArrayList<>(number2BizPeriodIdMap.size());
		// with current-period business enabled, cards of the current period are still allowed
		for (Map.Entry<String, Long> num2Period : number2BizPeriodIdMap.entrySet()) {
			// Period ids are compared numerically. With current period 100, a card in period 100
			// is rejected only when current-period business is disabled, and a card in period 101
			// is rejected in both cases.
			if (curPeriodId <= num2Period.getValue() && !enableCurPeriodBiz
					|| curPeriodId < num2Period.getValue() && enableCurPeriodBiz) {
				numbers.add(num2Period.getKey());
			}
		}

		if (!numbers.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String number : numbers) {
				if (sb.length() > 0) {
					sb.append("、");
				}

				sb.append(number);
			}
			// All rejected numbers are joined with "、" and reported in one message, together with
			// their count.
			FaUtils.showErrorIsCurPeriodCardMsg(numbers.size(), sb.toString(), null, view);
			return false;
		}

		return true;
	}

	/**
	 * Refreshes the view only when the grid yields a non-null filter; setFilter adds the same grid
	 * condition to the list query.
	 */
	public void click(EventObject evt) {
		super.click(evt);
		QFilter qFilter = this.getFilterGridFilter();
		if (qFilter != null) {
			this.getView().updateView();
		}

	}

	private QFilter getFilterGridFilter() {
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl("ffiltergrid");
		FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
		FilterBuilder filterBuilder = new FilterBuilder(
				EntityMetadataCache.getDataEntityType(ENTITYNAME), filterCondition);
		// buildFilter must run before getQFilter reads the result; the QFilter is null when the
		// grid condition produces no filter.
		filterBuilder.buildFilter(false);
		QFilter qFilter = filterBuilder.getQFilter();
		return qFilter;
	}

	public void setFilter(SetFilterEvent e) {
		QFilter qFilter = this.getFilterGridFilter();
		if (qFilter != null) {
			// The grid filter is appended to the filters the event already carries, so the list
			// shows only rows matching both.
			List<QFilter> qFilters = e.getQFilters();
			qFilters.add(qFilter);
		}
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(ENTITYNAME);
		EntityTypeUtil helper = new EntityTypeUtil();
		List<Map<String, Object>> cols = helper.getFilterColumns(entityType, true);
		for (int i = 0; i < cols.size(); i++) {
			Map<String, Object> col = cols.get(i);
			String fieldName = (String) col.get("fieldName");
			if (hideFilterField.contains(fieldName)) {
				// Decrementing i after removal revisits the column that shifted into this slot, so
				// two adjacent hidden columns are both removed.
				cols.remove(i);
				i--;
			}
		}
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl("ffiltergrid");
		filterGrid.setFilterColumns(cols);
		// Binds the grid to the same entity whose metadata getFilterGridFilter uses to build the
		// query filter.
		filterGrid.setEntityNumber(ENTITYNAME);

	}

	/**
	 * Runs only for change types that isSystemPreDepreMethodChg4Workload accepts, and returns null
	 * for any other type. For those, it returns a message naming the selected cards whose
	 * financial card uses a depreciation method of type "5" or "51".
	 */
	private static String checkFinCardDepreMethodChange(DynamicObject changeType, Map<Object, String> cardId2Number) {
		if (FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType)) {
			QFilter[] qFilters = { new QFilter("type", "=", "5").or(new QFilter("type", "=", "51")) };
			DynamicObjectCollection workloadAndDayDepreMethods = QueryServiceHelper.query("fa_depremethod", "id", qFilters);
			Set<Long> workloadAndDayDepreMethodIds = new HashSet<>(workloadAndDayDepreMethods.size());
			workloadAndDayDepreMethods.stream().forEach(t -> workloadAndDayDepreMethodIds.add(t.getLong("id")));

			DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin",
					Fa.comma(new String[] { "realcard", "depremethod" }),
					new QFilter[] { new QFilter("realcard", "in", cardId2Number.keySet()) });
			Set<String> checkFailedNumbers = new HashSet<>(finCards.size());
			for (DynamicObject finCard : finCards) {
				Long realCardId = finCard.getLong("realcard");
				// The lookup by a Long id only finds numbers stored under Long keys; a card with
				// several financial rows is listed once because a set collects the numbers.
				Long depreMethodId = finCard.getLong("depremethod");
				if (workloadAndDayDepreMethodIds.contains(depreMethodId)) {
					checkFailedNumbers.add(cardId2Number.get(realCardId));
				}
			}

			if (CollectionUtils.isNotEmpty(checkFailedNumbers)) {
				return String.format(ResManager.loadKDString(
						"折旧方法变更（变更后工作量法）不支持变更工作量法/按日折旧法的卡片。不满足要求卡片资产编码：%s", "FaRealCardF7Plugin_11", "fi-fa-formplugin"),
						checkFailedNumbers.stream().collect(Collectors.joining(",")));
			}
		}

		return null;
	}

}
