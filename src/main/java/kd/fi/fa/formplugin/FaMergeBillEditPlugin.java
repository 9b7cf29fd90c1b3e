/*
 * Drives the edit form of a merge bill, in which several outgoing real asset cards are merged into
 * one incoming real card. The in-entry holds one row per depreciation use of the org's asset
 * books. Each in row owns a nested out-entry that receives the same selected out cards with that
 * use's financial amounts, and those amounts are summed back onto the in row. Selections return
 * through closedCallBack, keyed by action ids. The page cache passes state between paired events:
 * a flag from the in-card callback to propertyChanged, and deleted card ids from beforeDeleteRow
 * to afterDeleteRow.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaFormCurPeriodBizUtils;
import kd.fi.fa.utils.FaQFilter;

/**
 * 合并卡片单-表单插件
 */
public class FaMergeBillEditPlugin extends AbstractBillPlugIn {
	/**
	 * Toolbar item key on the out toolbar; itemClick opens the multi-select real card list only
	 * for this key.
	 */
	private static final String OUT_ADD_ROW = "out_add_row";
	/**
	 * Close-callback action id for the out-card list; closedCallBack turns its selected rows into
	 * out rows under every in row.
	 */
	private static final String CALL_BACK_REAL_CARD_FORM_OUT = "callBackRealCardFormOut";

	private static final String OUT_TOOL_BAR_AP = "out_toolbarap";
	/**
	 * Close-callback action id for the in-card F7; closedCallBack sets the page-cache flag and
	 * then the realcard field.
	 */
	private static final String CALL_BACK_REAL_CARD_FORM_IN = "callBackRealCardFormIn";
	/**
	 * Page-cache key whose presence tells inCardPropertyChanged that the card came from the F7
	 * callback, so the per-card checks are skipped; the key is removed once the in rows are
	 * filled.
	 */
	private static final String IN_CARD_F7_FLAG_CACHE = "inCardF7FlagCache";
	/**
	 * 批量查询值个数
	 */
	private static final int BATCH_SELECT_NUM = 1999;

	/**
	 * Columns read from fa_card_fin for each out card; they are joined through a HashSet, so the
	 * selector's column order is not this array's order.
	 */
	private static final String[] FIELD_ARR = new String[]{
			"id", "realcard", "currency", "number", "originalval",
			"accumdepre", "decval", "netamount", "preresidualval",
			"preusingamount", "assetbook", "depreuse","isneeddepre",
			"period","bizperiod","endperiod","monthdepre","networth",
			"addupyeardepre","depremethod","assetcat","isdynamic",
			"monthorigvalchg","monthdeprechg","yearorigvalchg"};
	// 页面缓存——转出分录删除卡片ID KEY 缓存
	private static final String OUT_ENTRY_DELETE_REAL_CARD_IDS_KEY = "outEntryDeleteRealCardIdsKey";


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Every new bill starts with type "1"; afterBindData then disables the field so the value
		// cannot be edited.
		initValue();
	}

	private void initValue() {
		getModel().setValue("type", "1");
	}

	/**
	 * 设置合并日期
	 */
	private void setMergeDate() {
		// The last argument is true only while the form is in ADDNEW status, so the date setup
		// differs between new and existing bills.
		FaBizUtils.setDate(getView(), "mergedate", (DateEdit) getControl("mergedate"), false, getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW));
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 类型 不可录
		getView().setEnable(false, "type");

		DynamicObject mergeBill = getModel().getDataEntity();
		DynamicObject org = mergeBill.getDynamicObject("org");
		// The org is read without a null check, so the bill must already have an org when data is
		// bound.
		long orgId = org.getLong("id");

		boolean isNew = getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW);
		// In rows and the merge date are built only for new bills; saved bills keep their stored
		// entries.
		if (isNew) {
			// 载入账簿 组织账簿先依赖主账簿先按会计账簿排个序
			setAssetBook(orgId);
			setMergeDate();
		}
		String msg = FaBizUtils.checkOrgBookCurPeriodEqual(orgId);
		// A non-null message from the org's book-period check is shown as an error notification,
		// but editing continues.
		if (msg != null) {
			getView().showErrorNotification(msg);
		}
	}

	/**
	 * 载入账簿 组织账簿先依赖主账簿先按会计账簿排个序
	 *
	 * @param orgId 组织ID
	 */
	private void setAssetBook(Long orgId) {
		// 载入账簿 组织账簿先依赖主账簿先按会计账簿排个序
		DynamicObject mergeBill = getModel().getDataEntity(true);
		if (orgId == null) {
			// A null orgId falls back to the org already on the bill.
			orgId = mergeBill.getLong(Fa.id("org"));
		}
		List<DynamicObject> bookList = FaBizUtils.loadAssetBookByOrgOrder(orgId);
		DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
		// Clearing first means each call rebuilds the in rows from scratch: one row per book
		// returned, in that order, carrying only the book's depreciation use, so any out rows
		// nested under old in rows are dropped too.
		inEntryEntity.clear();
		DynamicObject curPeriod = null;
		for (DynamicObject book : bookList) {
			DynamicObject inEntry = inEntryEntity.addNew();
			inEntry.set("indepreuse", book.getDynamicObject("depreuse"));

			// Only the first book with a non-null current period supplies the merge period; later
			// books' periods are ignored.
			if (curPeriod == null) {
				// 设置合并期间
				curPeriod = book.getDynamicObject("curperiod");
			}
		}
		// 初始化合并期间
		getModel().setValue("mergeperiod", curPeriod);
		getView().updateView("inentryentity");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers clicks on both the main toolbar and the out-entry toolbar.
		addItemClickListeners(new String[]{"tbmain", OUT_TOOL_BAR_AP});

		//组织F7档案
		BasedataEdit org = (BasedataEdit) getControl("org");
		org.addBeforeF7SelectListener(this::before7OrgSelect);

		// 转入卡片 增加F7事件过滤数据
		BasedataEdit realCardEdit = (BasedataEdit) getView().getControl("realcard");
		realCardEdit.addBeforeF7SelectListener(this::beforeF7RealCardSelect);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataModel model = getModel();
		String name = e.getProperty().getName();
		// Only the first entry of the change set is used for either field.
		ChangeData changeData = e.getChangeSet()[0];

		switch (name) {
			case "org":
				//清空分录
				if (changeData == null || changeData.getNewValue() == null) {
					model.deleteEntryData("inentryentity");
					model.deleteEntryData("outentryentity");
				} else {
					model.setValue("realcard", null);
					setAssetBook(((DynamicObject) changeData.getNewValue()).getLong("id"));
				}
				break;
			case "realcard":
				inCardPropertyChanged(model, changeData);
				break;
			default:
		}
	}

	private void inCardPropertyChanged(IDataModel model, ChangeData changeData) {
		if (changeData != null && changeData.getNewValue() != null) {
			DynamicObject realDy = (DynamicObject) changeData.getNewValue();
			String f7Flag = getView().getPageCache().get(IN_CARD_F7_FLAG_CACHE);
			// Checks run in this order, and each failure clears the in card: lease-contract source
			// flag, business status, being in use in the merge date's period, and data-card build
			// mode. They are skipped when the change came from the F7 callback, whose flag is
			// removed below.
			if (f7Flag == null && realDy != null) {
				List<String> leaseFlag = Arrays.asList("LEASECONTRACT", "INITLEASECONTRACT");
				String sourceFlag = realDy.getString("sourceflag");
				if (leaseFlag.contains(sourceFlag)) {
					FaUtils.showErrorIsLeaseContractCardMsg(1, null, realDy, getView());
					getModel().setValue("realcard", null);
					return;
				}
				// checkCard returns only the ids found in use, so containsAll detects a card that
				// fails the period check; here the set holds one id.
				Set<Long> cardIds = new HashSet<>(2);
				cardIds.add(realDy.getLong("id"));
				String msg = FaUtils.checkRealCardBizStatus(cardIds);
				if (!msg.isEmpty()) {
					getView().showErrorNotification(msg);
					model.setValue("realcard", null);
					return;
				}
				Set<Long> existCards = checkCard(cardIds);
				if (!existCards.containsAll(cardIds)) {
					FaUtils.showErrorRealCardMsg(1, null, realDy, getView());
					//卡片不存在
					model.setValue("realcard", null);
					setInRealCardEntry(null);
					return;
				}

				// A non-empty result is a comma-separated list of card numbers, and its element
				// count is passed to the message.
				String dataAssetCardNumber = FaUtils.checkDataAssetRealCard(cardIds);
				if (!dataAssetCardNumber.isEmpty()) {
					String part2 = ResManager.loadKDString("建卡方式为【数据卡片】，不支持做合并业务。", "FaMergeBillEditPlugin_0",
							"fi-fa-formplugin", new Object[0]);
					FaUtils.showErrorSourceFlagRealCardMsg(dataAssetCardNumber.split(",").length,
							dataAssetCardNumber, part2, this.getView());
					model.setValue("realcard", null);
					setInRealCardEntry(null);
					return;
				}
			}
			//卡片存在，设置转入分录
			setInRealCardEntry(realDy);
			//清空缓存标记
			getView().getPageCache().remove(IN_CARD_F7_FLAG_CACHE);
		} else {
			//通过F7 清空转入卡片，或者 直接编辑表格，删除转入卡片
			setInEntryRealDataNull();
		}
	}

	/**
	 * Clears only the real card, unit, amount and master id of each in row; the rows, their
	 * depreciation use, fin card, currency and nested out rows stay.
	 */
	private void setInEntryRealDataNull() {
		IDataModel model = getModel();
		int count = model.getEntryRowCount("inentryentity");
		for (int i = 0; i < count; i++) {
			model.setValue("inrealcard", null, i);
			model.setValue("inrealunit", null, i);
			model.setValue("inrealamount", null, i);
			model.setValue("inrealcardmasterid", null, i);
		}
		getView().updateView("inentryentity");
	}

	/**
	 * 校验合并日期所在期间内在用的实物卡片
	 *
	 * @param cardIds 卡片ID
	 * @return 期间内在用卡片ID
	 */
	private Set<Long> checkCard(Set<Long> cardIds) {
		// 在某期间内 期间内在用的实物卡片
		Date date = (Date) getModel().getValue("mergedate");
		// The merge date and org define the period searched; the flag passed is false when
		// current-period split is enabled for the org, otherwise true.
		long orgId = (long) getModel().getValue(Fa.id("org"));
		boolean enableCurPeriodBiz = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);
		return FaUtils.getCurRealCard(date, orgId, !enableCurPeriodBiz, cardIds, BusyTypeDetailEnum.REAL_FIN_CHG, null);
	}

	/**
	 * 设置转出分录缓存删除的卡片ID
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		// 删除的是转出卡片
		if (entryName.equals("outentryentity")) {
			// Card ids must be captured now because the rows are gone by afterDeleteRow; they
			// travel through the page cache as JSON.
			setBefDeleteCardPKsCache(e.getRowIndexs());
		}
	}

	/**
	 * 删除实物卡片时刻缓存被删除行对应的实物卡片id
	 */
	private void setBefDeleteCardPKsCache(int[] rows) {
		// Rows without a card add nothing, but an empty set is still written, replacing ids cached
		// by an earlier deletion.
		if (rows == null || rows.length == 0) {
			return;
		}
		Set<Object> realCardIds = new HashSet<>();
		IDataModel model = getModel();
		for (int i : rows) {
			DynamicObject realCard = (DynamicObject) model.getValue("outrealcard", i);
			if (realCard != null) {
				realCardIds.add(realCard.getPkValue());
			}
		}
		String ids = SerializationUtils.toJsonString(realCardIds);
		getPageCache().put(OUT_ENTRY_DELETE_REAL_CARD_IDS_KEY, ids);
	}

	/**
	 * 删除分录行后刷新转入分录汇总数据
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		// 删除的是转出卡片
		if (entryName.equals("outentryentity")) {
			afterDeleteRelateCardRow();
		}
		// Totals are recomputed after a deletion in either entry, so the in rows reflect the out
		// rows that remain.
		updateInEntryInFinData();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// A shared helper may ask for confirmation before operations on fa_mergebill; the answer
		// comes back through confirmCallBack below.
		FaFormCurPeriodBizUtils.showGuideConfirm4EditView(args, this.getView(), "fa_mergebill", this);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		FaFormCurPeriodBizUtils.guideConfirmCallBack(messageBoxClosedEvent, this.getView());
	}

	/**
	 * Reads the ids cached by beforeDeleteRow and removes matching out rows from every in row, so
	 * deleting a card under one depreciation use deletes it under all of them.
	 */
	private void afterDeleteRelateCardRow() {
		if (getPageCache().get(OUT_ENTRY_DELETE_REAL_CARD_IDS_KEY) == null) {
			return;
		}
		Set<Object> realCardIds = SerializationUtils.fromJsonString(getPageCache().get(OUT_ENTRY_DELETE_REAL_CARD_IDS_KEY), Set.class);
		// Ids are compared as strings, which makes the match independent of the numeric type the
		// JSON parse yields.
		Set<String> ids = realCardIds.stream().map(Object::toString).collect(Collectors.toSet());
		removeOldRows(ids);
	}

	/**
	 * Removes, through each in row's iterator, every out row whose stored master id string is in
	 * values; null or empty values change nothing. Only the data entity is changed here, and
	 * afterDeleteRow refreshes the in entry right after.
	 */
	public void removeOldRows(Set<String> values) {
		if (values == null || values.isEmpty()) {
			return;
		}
		IDataModel model = getModel();
		DynamicObject mergeBill = model.getDataEntity(true);
		DynamicObjectCollection inEntry = mergeBill.getDynamicObjectCollection("inentryentity");
		for (DynamicObject in : inEntry) {
			DynamicObjectCollection outEntry = in.getDynamicObjectCollection("outentryentity");
			Iterator<DynamicObject> iterator = outEntry.iterator();
			while (iterator.hasNext()) {
				DynamicObject out = iterator.next();
				String id = out.getString("OUTREALCARDMASTERID");
				if (values.contains(id)) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * 选中卡片带出转入卡片 转入卡片类型、转入分录
	 *
	 * @param realDy 卡片数据
	 */
	private void setInRealCardEntry(DynamicObject realDy) {
		IDataModel model = getModel();
		if (realDy == null) {
			//转入卡片类型 分录 清空
			setInEntryRealDataNull();
		} else {
			Set<Object> realCardPKSet = new HashSet<>();
			realCardPKSet.add(realDy.getPkValue());
			// Fin cards of the chosen real card are keyed by depreciation use; when two share a
			// use, the later one in the list wins.
			List<DynamicObject> finCardLst = FaUtils.queryFinCards(realCardPKSet);
			Map<Long, DynamicObject> finCardMap = new LinkedHashMap<>(finCardLst.size());
			for (DynamicObject finCard : finCardLst) {
				Long depreUseId = finCard.getLong(Fa.id("depreuse"));
				finCardMap.put(depreUseId, finCard);
			}
			//转入分录
			DynamicObject mergeBill = getModel().getDataEntity(true);
			DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
			// beginInit and endInit wrap the writes so they do not trigger further property-change
			// handling while every in row is filled.
			model.beginInit();
			// Every in row gets the card, its unit and a zero amount; fin card, base currency, a
			// zero depreciated amount and master id are set only where a fin card shares the row's
			// use.
			for (int i = 0; i < inEntryEntity.size(); i++) {
				DynamicObject inEntry = inEntryEntity.get(i);
				long depreUseId = inEntry.getLong(Fa.id("indepreuse"));
				model.setValue("inrealcard", realDy, i);
				model.setValue("inrealcardbak", realDy, i);
				model.setValue("inrealunit", realDy.getDynamicObject("unit"), i);
				model.setValue("inrealamount", 0, i);
				//根据用途去找实物卡片对应的财务卡片
				DynamicObject finCard = finCardMap.get(depreUseId);
				if (finCard != null) {
					model.setValue("infincard", finCard, i);
					model.setValue("inbasecurrency", finCard.getDynamicObject(Fa.dot("assetbook", "basecurrency")), i);
					model.setValue("indepredamount", 0, i);
					model.setValue("inrealcardmasterid", realDy.getLong("masterid"), i);
				}
			}
			model.endInit();
			//更新转入分录数据
			updateInEntryInFinData();
		}
	}


	/**
	 * 组织F7过滤
	 */
	private void before7OrgSelect(BeforeF7SelectEvent evt) {
		// Only orgs returned for this page and fa_mergebill by the permission helper can be
		// picked.
		List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_mergebill");
		List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
		filters.add(new QFilter("id", "in", orgIds));
	}

	/**
	 * 设置转入实物卡片过滤
	 */
	private void beforeF7RealCardSelect(BeforeF7SelectEvent evt) {
		//过滤卡片，根据主账簿
		evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, CALL_BACK_REAL_CARD_FORM_IN));
		// The main-book check runs before any filter is added; without a main book the F7 is
		// stopped with an error.
		DynamicObject mergeBill = getModel().getDataEntity();
		Long orgId = mergeBill.getLong(Fa.id("org"));

		DynamicObject mainBook = FaUtils.getMainBookByOrg(orgId);
		if (mainBook == null) {
			throw new KDBizException(ResManager.loadKDString("请设置主账簿", "FaMergeBillEditPlugin_1",
					"fi-fa-formplugin", new Object[0]));
		}

		FaQFilter.realCardQFilter(getModel(), evt);
		ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
		List<QFilter> filters = param.getListFilterParameter().getQFilters();
		// Cards already on the bill, either as the in card or as out cards, are not offered again.
		filters.add(getSelectCardFilter());
	}

	private QFilter getSelectCardFilter() {
		IDataModel model = getModel();
		DynamicObject mergeBill = model.getDataEntity();
		Set<Object> realCardIds = new HashSet<>();
		DynamicObject realCard = mergeBill.getDynamicObject("realcard");
		if (realCard != null) {
			realCardIds.add(realCard.getPkValue());
		}
		Set<Object> outRealCardIds = getOutEntryReadCardIds();
		realCardIds.addAll(outRealCardIds);
		// This not-in filter is added even when both sets are empty.
		return new QFilter("id", "not in", realCardIds);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		if (OUT_ADD_ROW.equals(evt.getItemKey())) {
			showRealCard();
		}

	}

	/**
	 * Opens fa_card_real_base as a modal multi-select list shown through the fa_realcard_listf7
	 * form; the selection returns under CALL_BACK_REAL_CARD_FORM_OUT.
	 */
	private void showRealCard() {
		ListShowParameter para =
				ShowFormHelper.createShowListForm("fa_card_real_base", true);

		para.setCloseCallBack(new CloseCallBack(this, CALL_BACK_REAL_CARD_FORM_OUT));
		List<QFilter> filterList = getSelectFilter();
		if (!filterList.isEmpty()) {
			para.setListFilterParameter(new ListFilterParameter(filterList, null));
		}

		para.setHasRight(true);
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setFormId("fa_realcard_listf7");
		getView().showForm(para);
	}

	private List<QFilter> getSelectFilter() {
		IDataModel model = getModel();
		List<QFilter> qFilters = new ArrayList<>();
		Set<Object> realCardIds = new HashSet<>();
		DynamicObject mergeBill = model.getDataEntity(true);
		DynamicObject realCard = mergeBill.getDynamicObject("realcard");
		if (realCard != null) {
			realCardIds.add(realCard.getPkValue());
		}
		Set<Object> outRealCardIds = getOutEntryReadCardIds();
		realCardIds.addAll(outRealCardIds);
		// The exclusion filter is added only when something is already selected; the org filter
		// and the shared real-card F7 filters always apply.
		if (!realCardIds.isEmpty()) {
			qFilters.add(new QFilter("id", "not in", realCardIds));
		}
		long orgId = mergeBill.getLong(Fa.id("org"));
		qFilters.add(new QFilter("org", "=", orgId));
        FaQFilter.realCardF7CommonFilter(qFilters, orgId,"fa_mergebill");
		return qFilters;
	}

	private Set<Object> getOutEntryReadCardIds() {
		Set<Object> realCardIds = new HashSet<>();
		DynamicObject mergeBill = getModel().getDataEntity(true);
		DynamicObjectCollection inEntity = mergeBill.getDynamicObjectCollection("inentryentity");
		// Reading the first in row is enough because insertSelectRow adds the same cards to every
		// in row and afterDeleteRelateCardRow removes them from all rows.
		if (!inEntity.isEmpty()) {
			//按照第一个账簿算
			DynamicObject mainBookEntry = inEntity.get(0);
			//获得已被选择的卡片
			DynamicObjectCollection outEntity = mainBookEntry.getDynamicObjectCollection("outentryentity");
			for (DynamicObject outEntry : outEntity) {
				DynamicObject outRealCard = outEntry.getDynamicObject("outrealcard");
				if (outRealCard != null) {
					realCardIds.add(outRealCard.getPkValue());
				}
			}
		}
		return realCardIds;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		Object returnData = evt.getReturnData();
		// Only list selections with at least one row are handled; the action id decides whether
		// they become out rows or the in card.
		if (returnData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
			if (!returnDataList.isEmpty()) {
				if (StringUtils.equalsIgnoreCase(evt.getActionId(), CALL_BACK_REAL_CARD_FORM_OUT)) {

					List<Long> realCardIds = getReturnCardIds(returnDataList);
					//批量插入转出分录
					insertSelectRow(realCardIds);
				} else if (StringUtils.equalsIgnoreCase(evt.getActionId(), CALL_BACK_REAL_CARD_FORM_IN)) {
					// The flag must be set before setValue, because setting realcard raises
					// propertyChanged, which reads and then removes it.
					getView().getPageCache().put(IN_CARD_F7_FLAG_CACHE, "1");
					//根据选中卡片带出转入卡片/分录
					getModel().setValue("realcard", getReturnCardIds(returnDataList).get(0));
				}
			}
		}
	}

	private List<Long> getReturnCardIds(ListSelectedRowCollection selectList) {
		List<Long> realCardIds = new ArrayList<>();
		for (ListSelectedRow row : selectList) {
			// Primary keys are cast to Long, so both list forms must return Long keys.
			realCardIds.add((Long) row.getPrimaryKeyValue());
		}
		return realCardIds;
	}

	/**
	 * Loads everything once, in batches, and then fills each in row's out entry. It loads real
	 * cards and their base records by id, fin cards in the current period grouped by use and real
	 * card, and the matching fin base records.
	 */
	private void insertSelectRow(List<Long> realCardIds) {
		if (realCardIds.isEmpty()) {
			return;
		}
		Map<Long, DynamicObject> realCardsMap = queryRealCardMap(realCardIds, "fa_card_real");
		List<DynamicObject> finCards = new ArrayList<>(realCardIds.size());
		long orgId = getModel().getDataEntity().getLong(Fa.id("org"));
		List<DynamicObject> allAssetBooks = FaBizUtils.loadAssetBookByOrgOrder(orgId);
		Map<Long, Long> depreUser2CurPeriodMap = new HashMap<>(allAssetBooks.size());
		for (DynamicObject assetBook : allAssetBooks) {
			// putIfAbsent keeps, for each use, the current period of the first book in the org's
			// book order.
			depreUser2CurPeriodMap.putIfAbsent(assetBook.getLong(Fa.id("depreuse")), assetBook.getLong(Fa.id("curperiod")));
		}

		Map<Long, Map<Long, DynamicObject>> finCardsMap = getFinCardByReal(realCardIds, finCards, allAssetBooks);

		//实物卡片基础表
		Map<Long, DynamicObject> realBaseCardsMap = queryRealCardMap(realCardIds, "fa_card_real_base");
		Map<Long, Map<Long, DynamicObject>> finBaseCardsMap = queryFinBaseCardMap(finCards);

		IDataModel model = getModel();
		DynamicObject mergeBill = model.getDataEntity(true);
		DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
		for (int i = 0; i < inEntryEntity.size(); i++) {
			insertOutEntryData(realCardIds, realCardsMap, depreUser2CurPeriodMap, finCardsMap, realBaseCardsMap, finBaseCardsMap, model, inEntryEntity, i);
		}
		updateInEntryInFinData();
	}

	private void insertOutEntryData(List<Long> realCardIds, Map<Long, DynamicObject> realCardsMap, Map<Long, Long> depreUser2CurPeriodMap, Map<Long, Map<Long, DynamicObject>> finCardsMap, Map<Long, DynamicObject> realBaseCardsMap, Map<Long, Map<Long, DynamicObject>> finBaseCardsMap, IDataModel model, DynamicObjectCollection inEntryEntity, int i) {
		// Making in row i current ties the following out-entry calls to the out rows nested under
		// it.
		model.setEntryCurrentRowIndex("inentryentity", i);
		DynamicObject inEntry = inEntryEntity.get(i);
		DynamicObject depreUse = inEntry.getDynamicObject("indepreuse");
		Long depreUseId = depreUse.getLong("id");
		long curPeriodId = depreUser2CurPeriodMap.get(depreUseId);
		DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");

		Map<Long, DynamicObject> real2FinCardMap = finCardsMap.get(depreUseId);
		Map<Long, DynamicObject> real2FinBaseCardMap = finBaseCardsMap.get(depreUseId);
		// Throws unless at least one selected card has both a current-period fin card and a fin
		// base record for this in row's depreciation use.
		if (real2FinCardMap == null || real2FinBaseCardMap == null) {
			throw new KDBizException(ResManager.loadKDString("转入卡片折旧用途与转出卡片折旧用途不一致，暂不支持合并。", "FaMergeBillEditPlugin_2",
					"fi-fa-formplugin", new Object[]{}));
		}
		model.beginInit();
		// Rows without a real card are dropped first, so new rows follow the filled ones and
		// outStartIndex points at the first new row; for example, 3 filled rows plus 2 cards fill
		// indexes 3 and 4.
		removeNullEntry(outEntryEntity);
		int outStartIndex = outEntryEntity.size();
		model.batchCreateNewEntryRow("outentryentity", realCardIds.size());
		DynamicObjectCollection newEntryEntity = model.getEntryEntity("outentryentity");
		for (Long realCardId : realCardIds) {

			DynamicObject realCard = realCardsMap.get(realCardId);
			DynamicObject realBaseCard = realBaseCardsMap.get(realCardId);
			DynamicObject finCard = real2FinCardMap.get(realCardId);
			DynamicObject finBaseCard = real2FinBaseCardMap.get(realCardId);
			DynamicObject outEntry = newEntryEntity.get(outStartIndex++);
			outEntry.set("outdepreuse", depreUse);//与转入是同一个用途
			outEntry.set("outrealcard", realBaseCard);//实物卡片基础表
			outEntry.set("OUTREALCARDMASTERID", realCard.getLong("masterid"));//实物卡片masterid
			// A card with no fin data for this use keeps its row with only the use, real card and
			// master id, and its amounts stay unset.
			if (finCard == null || finBaseCard == null) {
				continue;
			}
			outEntry.set("outbasecurrency", finBaseCard.getDynamicObject("basecurrency"));
			outEntry.set("outfincard", finBaseCard);
			BigDecimal originalVal = finCard.getBigDecimal("originalval");
			outEntry.set("outoriginalval", originalVal);
			BigDecimal accumDepre = finCard.getBigDecimal("accumdepre");
			long bizPeriodId = finCard.getLong(Fa.id("bizperiod"));
			// 业务期间是当前期间
			// 当前期间累计折旧=单据中查询到累计折旧金额-卡片月折旧金额
			if (curPeriodId == bizPeriodId) {
				BigDecimal monthDepre = finCard.getBigDecimal("monthdepre");
				// For example, accumulated 1200 and monthly 100 give 1100 when the card's business
				// period equals the book's current period.
				accumDepre = accumDepre.subtract(monthDepre);
			}
			outEntry.set("outaccumdepre", accumDepre);
			BigDecimal decVal = finCard.getBigDecimal("decval");
			outEntry.set("outdecval", decVal);
			BigDecimal preResidualVal = finCard.getBigDecimal("preresidualval");
			outEntry.set("outpreresidualval", preResidualVal);
		}
		model.endInit();
	}

	/**
	 * Rebuilds each in row's original value, accumulated depreciation, decval and preliminary
	 * residual value as sums over its out rows; an in row without out rows gets zeros. For
	 * example, out originals of 100 and 250 give 350.
	 */
	private void updateInEntryInFinData() {
		IDataModel model = getModel();
		DynamicObject mergeBill = model.getDataEntity(true);
		DynamicObjectCollection inEntry = mergeBill.getDynamicObjectCollection("inentryentity");
		if (inEntry.isEmpty()) {
			return;
		}
		for (DynamicObject in : inEntry) {
			DynamicObjectCollection outEntry = in.getDynamicObjectCollection("outentryentity");
			BigDecimal originalVal = BigDecimal.ZERO;
			BigDecimal accumDepre = BigDecimal.ZERO;
			BigDecimal decVal = BigDecimal.ZERO;
			BigDecimal preResidualVal = BigDecimal.ZERO;
			for (DynamicObject out : outEntry) {
				originalVal = originalVal.add(out.getBigDecimal("outoriginalval"));
				accumDepre = accumDepre.add(out.getBigDecimal("outaccumdepre"));
				decVal = decVal.add(out.getBigDecimal("outdecval"));
				preResidualVal = preResidualVal.add(out.getBigDecimal("outpreresidualval"));
			}
			in.set("inoriginalval", originalVal);
			in.set("inaccumdepre", accumDepre);
			in.set("indecval", decVal);
			in.set("inpreresidualval", preResidualVal);
		}
		getView().updateView("inentryentity");
	}

	/**
	 * Drops out rows that have no real card, such as blank rows, before new rows are appended.
	 */
	private void removeNullEntry(DynamicObjectCollection outEntryEntity) {
		if (outEntryEntity == null || outEntryEntity.isEmpty()) {
			return;
		}
		Iterator<DynamicObject> iterator = outEntryEntity.iterator();
		while (iterator.hasNext()) {
			DynamicObject outEntry = iterator.next();
			DynamicObject outRealCard = outEntry.getDynamicObject("outrealcard");
			if (outRealCard == null) {
				iterator.remove();
			}
		}
	}

	/**
	 * Loads records of the given entity by id in batches and maps them by id, so ids not found are
	 * simply absent. Because the counter is checked before each add, the first batch holds 1999
	 * ids and later ones 2000; for example, 4000 ids load as 1999, 2000 and then 1.
	 */
	private Map<Long, DynamicObject> queryRealCardMap(List<Long> realCardPKSet
			, String entryName) {
		Set<Long> realCardPKTemp = new HashSet<>(FaUtils.getInitialCapacity43(realCardPKSet.size()));
		int i = 0;
		Map<Long, DynamicObject> realCardMap = new HashMap<>(realCardPKSet.size());
		for (Long realCardPK : realCardPKSet) {
			if (i == BATCH_SELECT_NUM) {
				loadCard(entryName, realCardPKTemp, realCardMap);
				i = 0;
			} else {
				i++;
			}
			realCardPKTemp.add(realCardPK);
		}
		if (!realCardPKTemp.isEmpty()) {
			loadCard(entryName, realCardPKTemp, realCardMap);
		}
		return realCardMap;
	}

	/**
	 * Loads one batch, maps each record by its id, then clears the batch set so the caller can
	 * refill it.
	 */
	private void loadCard(String entryName, Set<Long> realCardPKTemp, Map<Long, DynamicObject> realCardMap) {
		DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(), EntityMetadataCache.getDataEntityType(entryName));
		for (DynamicObject realCard : realCards) {
			Long realCardId = realCard.getLong("id");
			realCardMap.put(realCardId, realCard);
		}
		realCardPKTemp.clear();
	}

	/**
	 * Batches the fin card ids the same way as queryRealCardMap and groups the loaded
	 * fa_card_fin_base records by depreciation use, then by real card.
	 */
	private Map<Long, Map<Long, DynamicObject>> queryFinBaseCardMap(List<DynamicObject> finCardList) {
		Set<Long> finCardIdTemp = new HashSet<>(FaUtils.getInitialCapacity43(finCardList.size()));
		int i = 0;
		Map<Long, Map<Long, DynamicObject>> depreUse2Real2FinCard = new HashMap<>(4);
		for (DynamicObject finCard : finCardList) {
			if (i == BATCH_SELECT_NUM) {
				loadFin(finCardList, finCardIdTemp, depreUse2Real2FinCard);
				i = 0;
			} else {
				i++;
			}
			finCardIdTemp.add(finCard.getLong("id"));
		}
		if (!finCardIdTemp.isEmpty()) {
			loadFin(finCardList, finCardIdTemp, depreUse2Real2FinCard);
		}
		return depreUse2Real2FinCard;
	}

	private void loadFin(List<DynamicObject> finCardList, Set<Long> finCardIdTemp, Map<Long, Map<Long, DynamicObject>> depreUse2Real2FinCard) {
		// The base records are loaded using the ids of the fa_card_fin records.
		DynamicObject[] refFinBaseCards = BusinessDataServiceHelper.load(finCardIdTemp.toArray(), EntityMetadataCache.getDataEntityType("fa_card_fin_base"));
		for (DynamicObject finBaseCard : refFinBaseCards) {
			Long realCardId = finBaseCard.getLong(Fa.id("realcard"));
			Long depreUseId = finBaseCard.getLong(Fa.id("depreuse"));
			Map<Long, DynamicObject> real2FinCardMap = depreUse2Real2FinCard.get(depreUseId);
			if (real2FinCardMap == null) {
				real2FinCardMap = new HashMap<>(finCardList.size());
			}
			// Only the first record for each use and real card pair is kept.
			real2FinCardMap.putIfAbsent(realCardId, finBaseCard);
			depreUse2Real2FinCard.put(depreUseId, real2FinCardMap);
		}
		finCardIdTemp.clear();
	}

	/**
	 * Fills finCardList as an output parameter, which insertSelectRow later passes to
	 * queryFinBaseCardMap. It returns the same cards grouped by depreciation use, then real card,
	 * keeping the first card for each pair.
	 */
	private Map<Long, Map<Long, DynamicObject>> getFinCardByReal(List<Long> realCardIds, List<DynamicObject> finCardList, List<DynamicObject> allAssetBooks) {
		finCardList.addAll(queryFinCardList(realCardIds, allAssetBooks));
		//按折旧用途、实物卡片分组
		Map<Long, Map<Long, DynamicObject>> depreUse2Real2FinCard = new HashMap<>(4);
		for (DynamicObject finCard : finCardList) {
			Long realCardId = finCard.getLong(Fa.id("realcard"));
			Long depreUseId = finCard.getLong(Fa.id("depreuse"));
			Map<Long, DynamicObject> real2FinCardMap = depreUse2Real2FinCard.get(depreUseId);
			if (real2FinCardMap == null) {
				real2FinCardMap = new HashMap<>(realCardIds.size());
			}
			real2FinCardMap.putIfAbsent(realCardId, finCard);
			depreUse2Real2FinCard.put(depreUseId, real2FinCardMap);
		}
		return depreUse2Real2FinCard;
	}

	private List<DynamicObject> queryFinCardList(List<Long> realCardIds, List<DynamicObject> allAssetBooks) {
		Set<String> fieldSet = new HashSet<>(Arrays.asList(FIELD_ARR));
		Map<Long, DynamicObject> bookMap = new HashMap<>(2);
		for (DynamicObject assetBook : allAssetBooks) {
			bookMap.put(assetBook.getLong("id"), assetBook);
		}
		String selector = String.join(",", fieldSet);
		List<DynamicObject> reFinCards = new ArrayList<>(realCardIds.size());

		Set<Long> realCardIdTemp = new HashSet<>(FaUtils.getInitialCapacity43(reFinCards.size()));
		int i = 0;
		// Real card ids are batched the same way as in queryRealCardMap.
		for (Long realCardPK : realCardIds) {
			if (i == BATCH_SELECT_NUM) {
				loadCurPeriodFins(bookMap, selector, reFinCards, realCardIdTemp);
				i = 0;
			} else {
				i++;
			}
			realCardIdTemp.add(realCardPK);
		}
		if (!realCardIdTemp.isEmpty()) {
			loadCurPeriodFins(bookMap, selector, reFinCards, realCardIdTemp);
		}
		return reFinCards;
	}

	private void loadCurPeriodFins(Map<Long, DynamicObject> bookMap, String selector, List<DynamicObject> reFinCards, Set<Long> realCardIdTemp) {
		// Each batch reads every fa_card_fin record of its real cards, then keeps only those that
		// FaUtils.filterFinCards accepts against the current period of the card's asset book.
		QFilter[] filters = new QFilter[]{new QFilter("realcard", "in", realCardIdTemp)};
		DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
		for (DynamicObject finCard : finCards) {
			// The asset book is looked up among the org's books loaded in insertSelectRow.
			DynamicObject assetBook = bookMap.get(finCard.getLong(Fa.id("assetbook")));
			boolean isRight = FaUtils.filterFinCards(assetBook.getLong(Fa.id("curperiod")), finCard);
			if (isRight) {
				reFinCards.add(finCard);
			}
		}
		realCardIdTemp.clear();
	}
}
