/*
 * Drives the edit form of an asset clearing bill, where each detail row takes one financial card
 * of a chosen physical card and the amounts to clear. Picking physical cards, either by editing
 * the realcard cell or through the multi-select picker, loads their financial cards that are not
 * marked as original data and writes one row per financial card. Changing the cleared quantity or
 * the cleared original value turns into a ratio that scales the card's amounts. The page cache
 * carries state between paired events: the picker's row index and a busy flag, and the card ids of
 * rows about to be deleted. initEnable reapplies the per-row editable state after each of these
 * changes.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.clear.ClearBillGenerateFacade;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeModeConfUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.common.util.FaCurrencyUtil;
import kd.fi.fa.formplugin.importhandler.ClearBillImportHandler;
import kd.fi.fa.utils.FaFormCurPeriodBizUtils;
import kd.fi.fa.utils.FaFormPermissionUtil;
import kd.fi.fa.utils.FaQFilter;

/**
 * 卡片清理
 */
public class ClearBillFormPlugin extends FaBillBaseFormPlugin {
	private static final String CARD_NUM = "number";
	private static final String CARD_NAME = "assetname";
	/**
	 * Page-cache key for the JSON array of physical card ids, written in beforeDeleteRow and read
	 * and removed in afterDeleteRow.
	 */
	private static final String DELETE_PK_CACHENAME = "deletePKCacheName";
	/**
	 * Action id of the physical card picker's close callback; closedCallBack only handles returns
	 * carrying this id.
	 */
	private static final String FINCARD_F7_CALLBACK = "fincardF7CallBack";
	/**
	 * Page-cache key for the entry row index at which the physical card picker was opened, kept as
	 * a decimal string.
	 */
	private static final String FINCARD_F7_CURINDEX_CACHE = "fincardF7CurIndexCache";
	/**
	 * Page-cache key present only while closedCallBack fills rows; while it exists
	 * cardPropertyChanged does nothing, so the callback's own realcard writes do not trigger the
	 * single-card path.
	 */
	private static final String FINCARD_F7_FLAG_CACHE = "fincardF7FlagCache";

	/**
	 * Asks the client to report a keyUp event for shift+m, wrapped as an array inside the action
	 * array passed to the client proxy; customEvent handles the event the client sends back.
	 */
	private void setShortCuts() {
		JSONArray arrayItem = new JSONArray();
		JSONObject item = new JSONObject();
		item.put("type", "keyUp");
		item.put("shortCuts", "shift+m");
		arrayItem.add(item);

		IFormView formView = this.getView();
		// 获取客户端视图代理
		IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
		// 启动客户端事件（keydown、keyUp、mouseDown）
		JSONArray action = new JSONArray();
		action.add(arrayItem);
		clientViewProxy.addAction("setShortCuts", action);
	}

	/**
	 * Reveals the fetchdepreinfo toolbar item, which afterBindData hides, only when the shortCuts
	 * event carries exactly the argument string compared here.
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		if ("shortCuts".equalsIgnoreCase(e.getEventName())) {
			String key = e.getEventArgs();
			if ("[16,77]".equals(key)) {
				this.getView().setVisible(true, "fetchdepreinfo");
			}
		}
	}

	/**
	 * For fetchdepreinfo, runs the facade's resetBeforeSave on the live bill entity and opens
	 * fa_deprehelp in a new window, passing the returned string map as the deprelog custom
	 * parameter.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("fetchdepreinfo".equals(itemKey)) {
			IDataModel model = this.getModel();
			DynamicObject clearBill = model.getDataEntity(true);
			ClearBillGenerateFacade facade = new ClearBillGenerateFacade();
			Map<String, String> logMap = facade.resetBeforeSave(clearBill, true);
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("fa_deprehelp");
			parameter.getOpenStyle().setShowType(ShowType.NewWindow);
			parameter.setCustomParam("deprelog", logMap);
			this.getView().showForm(parameter);
		}
	}

	/**
	 * 导入调用,导入之前进行一次校验
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// The import handler's check runs before the base class handles the event.
		new ClearBillImportHandler().beforeImporChecktData(getView(), e);
		super.beforeImportData(e);
	}

	/**
	 * Applies the code rule check for fa_clearbill to the import, keyed on the org field.
	 */
	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
		importCheckCodeRule("fa_clearbill", e, "org");
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		// After import, the handler writes source data into the model built from the imported
		// rows.
		super.afterImportData(e);
		IDataModel model = this.getModel();
		new ClearBillImportHandler().setSourceData2Model(model);

	}

	/**
	 * Binds the realcard picker to beforeF7RealCardSelect, limits the org picker to leaf orgs
	 * filtered by beforeOrgSelect, and listens to clicks on the tbmain toolbar.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit realcardEdit = this.getView().getControl("realcard");
		realcardEdit.addBeforeF7SelectListener(evt -> beforeF7RealCardSelect(evt));

		OrgEdit orgF7 = (OrgEdit) getControl("org");
		if (orgF7 != null) {
			orgF7.setIsOnlyDisplayOrgLeaves(true);
			orgF7.addBeforeF7SelectListener(this::beforeOrgSelect);
		}

		// 注册工具栏点击事件
		this.addItemClickListeners(new String[] { "tbmain" });
		FaUtils.showDepreAnalyzeButton(this, "detail_entry");
	}

	/**
	 * 加载数据触发
	 * 
	 * 卡片编码累加
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel model = this.getModel();
		// Copies number and assetname from each row's physical card and renumbers seq from 1 by
		// position; a row without a card keeps its stored values.
		DynamicObjectCollection entrys = (DynamicObjectCollection) model.getValue("detail_entry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObject card = (DynamicObject) entry.get("realcard");
			if (card != null) {
				entry.set("assetname", card.get("assetname"));
				entry.set("number", card.get("number"));
				entry.set("seq", i + 1);
			}
		}
		initEnable();
		// Clears the changed flag so the display values filled above do not mark a freshly loaded
		// bill as edited.
		model.setDataChanged(false);
	}

	/**
	 * After audit the form refreshes; after unaudit, unsubmit or save the per-row editable state
	 * is reapplied with the same rules as initEnable.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		IDataModel model = this.getModel();

		String type = ((AbstractOperate) args.getSource()).getType();
		String clearSource = (String) model.getValue("clearsource");
		List<String> doOperateType = Arrays.asList("unaudit", "unsubmit", "save");
		if ("audit".equals(type)) {
			getView().invokeOperation("refresh");
		}
		if (doOperateType.contains(type)) {
			DynamicObjectCollection entrys = (DynamicObjectCollection) model.getValue("detail_entry");
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);
				DynamicObject card = (DynamicObject) entry.get("realcard");
				// A row without a physical card ends the method at once, so later rows keep their
				// current state and the changed flag is not reset.
				if (card == null) {
					return;
				}
				BigDecimal assetQty = card.getBigDecimal("assetamount");
				// Only cards with quantity exactly 1 and non-APPLY bills let the user edit
				// clearqty when the quantity differs from 1; with quantity 1 assetvalue is
				// editable whatever the source, and with APPLY and another quantity neither field
				// is.
				if (assetQty.compareTo(BigDecimal.ONE) == 0 && "APPLY".equals(clearSource)) {
					getView().setEnable(false, i, new String[] { "clearqty" });
					getView().setEnable(true, i, new String[] { "assetvalue" });
				} else if (assetQty.compareTo(BigDecimal.ONE) != 0 && "APPLY".equals(clearSource)) {
					getView().setEnable(false, i, new String[] { "clearqty" });
					getView().setEnable(false, i, new String[] { "assetvalue" });
				} else if (assetQty.compareTo(BigDecimal.ONE) == 0 && !"APPLY".equals(clearSource)) {
					getView().setEnable(false, i, new String[] { "clearqty" });
					getView().setEnable(true, i, new String[] { "assetvalue" });
				} else {
					getView().setEnable(true, i, new String[] { "clearqty" });
					getView().setEnable(false, i, new String[] { "assetvalue" });
				}
				getView().setEnable(false, i, new String[] { "isclearall" });
			}
			model.setDataChanged(false);
		}

	}

	/**
	 * 只改为可编辑状态，无其他逻辑
	 */
	private void initEnable() {
		// Per row, isclearall is always locked; a card quantity of 1 locks clearqty and opens
		// assetvalue, otherwise APPLY bills lock both and other bills open clearqty and lock
		// assetvalue. Rows without a physical card only get isclearall locked.
		IDataModel model = this.getModel();
		DynamicObjectCollection entrys = (DynamicObjectCollection) model.getValue("detail_entry");
		String clearSource = (String) model.getValue("clearsource");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObject card = (DynamicObject) entry.get("realcard");
			getView().setEnable(false, i, new String[] { "isclearall" });
			if (card != null) {
				BigDecimal assetQty = card.getBigDecimal("assetamount");
				if (assetQty.compareTo(BigDecimal.ONE) == 0 && "APPLY".equals(clearSource)) {
					getView().setEnable(false, i, new String[] { "clearqty" });
					getView().setEnable(true, i, new String[] { "assetvalue" });
				} else if (assetQty.compareTo(BigDecimal.ONE) != 0 && "APPLY".equals(clearSource)) {
					getView().setEnable(false, i, new String[] { "clearqty" });
					getView().setEnable(false, i, new String[] { "assetvalue" });
				} else if (assetQty.compareTo(BigDecimal.ONE) == 0 && !"APPLY".equals(clearSource)) {
					getView().setEnable(false, i, new String[] { "clearqty" });
					getView().setEnable(true, i, new String[] { "assetvalue" });
				} else {
					getView().setEnable(true, i, new String[] { "clearqty" });
					getView().setEnable(false, i, new String[] { "assetvalue" });
				}
			}
		}
	}

	/**
	 * After binding, applies the clear date range, clears the changed flag, hides fetchdepreinfo
	 * and registers the shift+m shortcut that customEvent uses to show it again.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setDataRange();
		getModel().setDataChanged(false);
		this.getView().setVisible(false, new String[] { "fetchdepreinfo" });
		setShortCuts();
	}

	/**
	 * A Yes on the show_upgradeguide confirm opens the upgrade guide modally in add-new mode with
	 * rights granted; any other callback id goes to the base class and then closes this form,
	 * whatever the answer.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		if ("show_upgradeguide".equals(messageBoxClosedEvent.getCallBackId())) {
			if ("Yes".equals(messageBoxClosedEvent.getResultValue())) {
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("fa_finori_upg_guide");
				showParameter.setStatus(OperationStatus.ADDNEW);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setHasRight(true);
				this.getView().showForm(showParameter);
			}
		} else {
			super.confirmCallBack(messageBoxClosedEvent);
			this.getView().close();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setInitValue();
	}

	/**
	 * The changed row index is read from the first change set before the switch, so each branch
	 * works on the row that fired the event.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		String name = e.getProperty().getName();
		int entryCurrentRowIndex = e.getChangeSet()[0].getRowIndex();
		switch (name) {
		case "realcard":
			cardPropertyChanged(e);
			break;
		case "assetvalue":
			// Example: cleared value 300 against a card original value 1200 gives rate
			// 0.2500000000 (scale 10, half-up); a zero original value gives rate 1, treating the
			// row as a full clear.
			BigDecimal assetvalue = new BigDecimal(model.getValue("assetvalue", entryCurrentRowIndex).toString());
			DynamicObject fincardObj;
			Object fincardModel = model.getValue("fincard", entryCurrentRowIndex);
			if (null == fincardModel) {
				return;
			} else {
				fincardObj = (DynamicObject) fincardModel;
			}
			// The financial card is reloaded from fa_card_fin so the ratio applies to the stored
			// amounts, not to the row's possibly edited ones.
			DynamicObject fincard = BusinessDataServiceHelper.loadSingle(fincardObj.getPkValue(), "fa_card_fin");
			BigDecimal originalval = fincard.getBigDecimal("originalval");
			BigDecimal rate = BigDecimal.ONE;
			if (originalval.compareTo(BigDecimal.ZERO) == 0) {
				rate = BigDecimal.ONE;
			} else {
				rate = assetvalue.divide(originalval, 10, BigDecimal.ROUND_HALF_UP);
			}
			setPartValue(rate, fincard, true, entryCurrentRowIndex, true);
			break;
		case "clearqty":
			// A card quantity of 1 leaves nothing to split, so quantity edits are ignored in that
			// case.
			BigDecimal assetQty = new BigDecimal(model.getValue("assetqty", entryCurrentRowIndex).toString());
			if (assetQty.compareTo(BigDecimal.ONE) == 0) {
				return;
			}
			BigDecimal clearQty = new BigDecimal(model.getValue("clearqty", entryCurrentRowIndex).toString());
			Object fincardModel1 = model.getValue("fincard", entryCurrentRowIndex);
			if (null == fincardModel1) {
				return;
			} else {
				fincardObj = (DynamicObject) fincardModel1;
			}
			fincard = BusinessDataServiceHelper.loadSingle(fincardObj.getPkValue(), "fa_card_fin");
			// 清理数量变动
			rate = clearQty.divide(assetQty, 10, BigDecimal.ROUND_HALF_UP);
			setPartValue(rate, fincard, false, entryCurrentRowIndex, false);
			break;
		default:
			break;
		}
	}

	// 关联改值
	void setPartValue(BigDecimal rate, DynamicObject fincard, Boolean assetVlue, int rowIndex,
			boolean isAssetValueChange) {
		// Writes rate-scaled amounts into the row: clearrate, isclearall ("1" when the rate equals
		// 1, otherwise "0" for a value-driven change and "2" for a quantity-driven one), and, from
		// the financial card, accumulated depreciation, impairment, net and residual amounts, each
		// rounded to the base currency's amount precision. assetvalue is recomputed only for
		// quantity changes, so a value the user typed is kept. Example: originalval 1200 at rate
		// 0.25 gives 300 before rounding. The writes sit between beginInit and endInit, then the
		// entry is redrawn, editable state reapplied and the bill marked changed.
		IDataModel model = this.getModel();
		model.beginInit();
		// 比例
		model.setValue("clearrate", rate, rowIndex);

		// 是否全部清理
		if (assetVlue) {
			// compareTo ignores scale, so a rate of 1.0000000000 from the division still counts as
			// 1.
			model.setValue("isclearall", rate.compareTo(BigDecimal.ONE) == 0 ? "1" : "0", rowIndex);
		} else {
			model.setValue("isclearall", rate.compareTo(BigDecimal.ONE) == 0 ? "1" : "2", rowIndex);
		}
		DynamicObject basecurrency = (DynamicObject) model.getValue("basecurrency", rowIndex);
		if (!isAssetValueChange) {
			// 清理数量变动 --资产原值
			BigDecimal clearAssetValue = fincard.getBigDecimal("originalval").multiply(rate);
			clearAssetValue = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, clearAssetValue);
			model.setValue("assetvalue", clearAssetValue, rowIndex);
		}
		// --累计折旧
		BigDecimal clearAcuumDepre = fincard.getBigDecimal("accumdepre").multiply(rate);
		clearAcuumDepre = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, clearAcuumDepre);
		model.setValue("addupdepre", clearAcuumDepre, rowIndex);
		// --累计折旧减值准备
		BigDecimal cleardecval = fincard.getBigDecimal("decval").multiply(rate);
		cleardecval = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, cleardecval);
		model.setValue("decval", cleardecval, rowIndex);
		// --资产净值
		BigDecimal clearnetamount = fincard.getBigDecimal("netamount").multiply(rate);
		clearnetamount = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, clearnetamount);
		model.setValue("netamount", clearnetamount, rowIndex);
		// 预计残值
		BigDecimal clearpreresidualval = fincard.getBigDecimal("preresidualval").multiply(rate);
		clearpreresidualval = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, clearpreresidualval);
		model.setValue("preresidualval", clearpreresidualval, rowIndex);
		model.endInit();
		getView().updateView("detail_entry");
		initEnable();
		model.setDataChanged(true);
	}

	/**
	 * Handles the physical card picker's multi-select return: with the busy flag set, the selected
	 * cards' financial cards are added as new rows, the physical card that was on the row where
	 * the picker opened is passed to removeOldRows, rows without data are cleared, and the entry
	 * is redrawn.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		Object returnData = evt.getReturnData();
		IDataModel model = this.getModel();
		if (returnData == null) {
			return;
		}
		if (StringUtils.equalsIgnoreCase(evt.getActionId(), FINCARD_F7_CALLBACK)
				&& (returnData instanceof ListSelectedRowCollection)) {
			// 设置标志位
			ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
			// The flag is set before any row is written and removed at the end of this branch, so
			// cardPropertyChanged stays inactive only during this callback.
			getPageCache().put(FINCARD_F7_FLAG_CACHE, "1");
			// 获得实物卡片返回的结果List
			if (returnDataList.size() > 0) {
				// The row index was stored by beforeF7RealCardSelect when the picker opened.
				int curIndex = Integer.parseInt(getPageCache().get(FINCARD_F7_CURINDEX_CACHE));
				this.getModel().beginInit();
				selectCardCallBack(returnDataList, curIndex);
				afterClosedCallBackRemoveRow(curIndex);
				model.clearNoDataRow();
				this.getModel().endInit();
				getView().updateView("detail_entry");
			}
			initEnable();
			getPageCache().remove(FINCARD_F7_FLAG_CACHE);
		}
	}

	/**
	 * Captures the physical card ids of the rows being deleted before they disappear, because
	 * afterDeleteRow can no longer read them from the model.
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		if (entryName.equals("detail_entry")) {
			SetBefDeleteCardPKsCache(e.getRowIndexs());
		}
	}

	/**
	 * Uses the ids cached in beforeDeleteRow to remove the other rows of the same physical cards,
	 * since one physical card can fill several rows.
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		if (entryName.equals("detail_entry")) {
			afterDeleteRelateCardRow();
		}
		getView().updateView("detail_entry");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Before any operation, hands the event, view and fa_clearbill to the current-period guide
		// helper, with this plugin as the confirm target.
		FaFormCurPeriodBizUtils.showGuideConfirm4EditView(args, getView(), "fa_clearbill", this);
	}

	/**
	 * Sets defaults for a new bill: default accounting org when opened from the main page grid and
	 * not during an org switch, clear period from the org's main book, status A, default change
	 * mode, and source ADDNEW.
	 */
	private void setInitValue() {
		Object isChangingMainOrg = getModel().getContextVariable("isChangingMainOrg");
		List<Long> accountUnits = FaPermissionUtils.getAllBookAndPermissionOrgsV2(getView().getPageId(),
				"fa_clearbill");
		Long orgId = FaPermissionUtils.getDefaultAcctOrg(accountUnits);
		IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());

		// The parent check matches only a view whose string form starts with the main-page grid
		// prefix; other parents keep whatever org the model already has.
		if (isChangingMainOrg == null && parentView != null
				&& parentView.toString().indexOf("FormView-fa_mainpage_grid") == 0) {
			getModel().setValue("org", orgId);
		}
		Object orgObj = getModel().getValue("org");
		if (orgObj != null) {
			Long org = ((DynamicObject) orgObj).getLong("id");
			DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(org);
			if (mainBook != null) {
				// Only set when the org has a main asset book; otherwise clearperiod stays empty.
				getModel().setValue("clearperiod", Long.valueOf(mainBook.getLong("curperiod")));
			}
		}
		IDataModel model = this.getModel();
		// 单据状态
		model.setValue("billstatus", BillStatus.A);
		// 变动方式
		model.setValue("changemode", FaChangeModeConfUtil.getChangeModeDefaultValue(orgId, "fa_clearbill"));
		// 清理来源
		model.setValue("clearsource", FaClearSourceEnum.ADDNEW);
		// Without a parent view the list-page default org step is skipped.
		if (this.getView() == null || parentView == null) {
			return;
		}
		// 若是列表界面需要加载模型的默认值
		FaFormPermissionUtil.selectDefaultOrg(model, parentView.getService(IPageCache.class),
				"fa_clearbill");
		return;
	}

	/**
	 * 设置日期范围
	 */
	private void setDataRange() {
		// The last argument is true only when the form opened in add-new mode.
		FaBizUtils.setDate(this.getView(), "cleardate", (DateEdit) this.getControl("cleardate"), false,
				this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW);
	}

	/**
	 * 实物卡片F7部分，设置关闭回调及过滤条件
	 * 
	 * @param evt
	 */
	private void beforeF7RealCardSelect(BeforeF7SelectEvent evt) {
		// Registers the close callback that closedCallBack matches on and caches the clicked row,
		// then applies the physical card filter to the picker.
		evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, FINCARD_F7_CALLBACK));
		getPageCache().put(FINCARD_F7_CURINDEX_CACHE, String.valueOf(evt.getRow()));
		FaQFilter.realCardQFilter(this.getModel(), evt);
	}

	/**
	 * 选择实物卡片确认回调事件
	 * 
	 * @param selectlist
	 */
	@SuppressWarnings("unchecked")
	public void selectCardCallBack(ListSelectedRowCollection selectlist, int curIndex) {
		// An empty selection changes nothing; otherwise every selected physical card's
		// non-original financial cards are appended as new rows dated the last day of the clear
		// date's month.
		if (selectlist.size() == 0) {
			return;
		}

		Date clearDate = (Date) this.getModel().getValue("cleardate");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Requires cleardate to be set; the date is formatted, reduced to its month's last day,
		// and parsed back below.
		String entryClearDate = getLastDayOfMonth(sdf.format(clearDate));

		Set<Object> realCardPKSet = getReturnCardPKSet(selectlist);
		Map<Long, List<DynamicObject>> finCardsMap = this.queryFinCardsMap(realCardPKSet);
		try {
			List<DynamicObject> finCards = new ArrayList<>();
			// Rows are grouped by physical card in a HashMap, so cards come out in map order, not
			// selection order, while each card's financial cards keep their query order.
			finCardsMap.forEach((key, value) -> {
				finCards.addAll(value);
			});

			Date date = sdf.parse(entryClearDate);
			clearEntryBatchSetValue(finCards, date);
		} catch (Exception ex) {
		}
	}

	/**
	 * 选择实物卡片关闭事件
	 * 
	 * @param curIndex
	 */
	private void afterClosedCallBackRemoveRow(int curIndex) {
		// A negative index or an empty card cell at the cached row leaves the entry as it is.
		IDataModel model = this.getModel();
		if (curIndex < 0) {
			return;
		}
		DynamicObject realCard = (DynamicObject) model.getValue("realcard", curIndex);
		if (realCard == null) {
			return;
		}
		Set<String> realCardIds = new HashSet<>();
		realCardIds.add(realCard.getPkValue().toString());
		removeOldRows("detail_entry", "realcard", realCardIds, Boolean.TRUE);
	}

	private void beforeOrgSelect(BeforeF7SelectEvent evt) {
		// Restricts the org picker to the ids returned for fa_clearbill and the permission item
		// passed here, added to the picker's existing filters.
		List<Long> orgs = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(getView().getPageId(), "fa_clearbill",
				"47156aff000000ac");
		QFilter qFilter = new QFilter("id", "in", orgs);
		List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
		filters.add(qFilter);
	}

	/**
	 * 从选择返回的实物卡片中，获取 实物卡片PK集合
	 * 
	 * @param selectlist
	 * @return
	 */
	private Set<Object> getReturnCardPKSet(ListSelectedRowCollection selectlist) {
		// Duplicates collapse in the set, so a card selected twice is queried once.
		Set<Object> realCardIds = new HashSet<>();
		// 获得实物卡片返回的结果List
		for (ListSelectedRow row : selectlist) {
			realCardIds.add(row.getPrimaryKeyValue());
		}
		return realCardIds;
	}

	/**
	 * 划式删除前，缓存实物卡片PK数组
	 * 
	 * @param rows
	 */
	private void SetBefDeleteCardPKsCache(int[] rows) {
		// Rows with an empty card cell are skipped; the ids go into the page cache as JSON,
		// replacing any earlier entry.
		if (rows == null || rows.length == 0) {
			return;
		}
		Set<Object> realCardIds = new HashSet<>();
		IDataModel model = this.getModel();
		for (int i : rows) {
			DynamicObject realCard = (DynamicObject) model.getValue("realcard", i);
			if (realCard != null) {
				realCardIds.add(realCard.getPkValue());
			}
		}
		String pkStr = SerializationUtils.toJsonString(realCardIds);
		getPageCache().put(DELETE_PK_CACHENAME, pkStr);
	}

	/**
	 * 删除关联实物卡片
	 */
	private void afterDeleteRelateCardRow() {
		// Ids come back from JSON as generic objects, so they are turned into strings before
		// comparison; the cache entry is removed first so a later delete cannot reuse it.
		if (getPageCache().get(DELETE_PK_CACHENAME) == null) {
			return;
		}
		Set<Object> realCardIds = SerializationUtils.fromJsonString(getPageCache().get(DELETE_PK_CACHENAME),
				Set.class);
		Set<String> idStrs = realCardIds.stream().map(Object::toString).collect(Collectors.toSet());
		getPageCache().remove(DELETE_PK_CACHENAME);
		removeOldRows("detail_entry", "realcard", idStrs, Boolean.TRUE);
	}

	/**
	 * 实物卡片PropertyChanged事件
	 * 
	 * @param e
	 */
	private void cardPropertyChanged(PropertyChangedArgs e) {
		// Handles a single realcard edit; it does nothing while closedCallBack is filling rows.
		ChangeData changeData = e.getChangeSet()[0];
		if (changeData == null) {
			return;
		}
		Object f7Flag = getPageCache().get(FINCARD_F7_FLAG_CACHE);
		if (f7Flag != null) {
			return;
		}
		// 变更成功后对于数据的处理
		DynamicObject card = (DynamicObject) changeData.getNewValue();
		DynamicObject oldCard = (DynamicObject) changeData.getOldValue();
		int curIndex = changeData.getRowIndex();
		// Clearing the cell blanks the row and removes the other rows of the previous card;
		// clearing an already empty cell only redraws the entry.
		if (card == null) {
			if (oldCard != null) {
				setEmptyRow(curIndex, oldCard.getPkValue());
				return;
			}
		} else {

			Date date = (Date) this.getModel().getValue("cleardate");
			// Reads the org id from org_id and unboxes it as a long.
			long orgId = (Long) this.getModel().getValue("org_id");
			Set<Long> cardIds = new HashSet(1);
			cardIds.add(card.getLong("id"));
			// 校验业务状态
			String msg = FaUtils.checkRealCardBizStatus(cardIds);
			if (!msg.isEmpty()) {
				removeOldRow("detail_entry", "realcard", card.getPkValue().toString(), Boolean.TRUE);
				this.getView().showErrorNotification(msg);
				return;
			}
			// 校验同期变动合并
			Set<Long> existCards = FaUtils.getCurRealCard(date, orgId, false, cardIds, BusyTypeDetailEnum.REAL_FIN_CHG,
					null);
			// The card must be among those returned for the clear date and org under the
			// physical-to-financial change type; otherwise its rows are removed and an error is
			// shown.
			if (!existCards.containsAll(cardIds)) {// 如果卡片已变动，无法选择卡片
				removeOldRow("detail_entry", "realcard", card.getPkValue().toString(), Boolean.TRUE);
				FaUtils.showErrorRealCardMsg(1, null, card, this.getView());
				return;
			}

			// 改变卡片行数据，去除已删除的行
			changeCardRow(changeData);
		}
		getView().updateView("detail_entry");
		this.initEnable();
	}

	/**
	 * 改变卡片行数据，去除已删除的行
	 * 
	 * @param changeData
	 * @return
	 */
	private int changeCardRow(ChangeData changeData) {
		// Expands the newly chosen physical card into one row per non-original financial card and
		// returns how many rows were inserted. The edited row takes the first financial card; each
		// further one gets a new row inserted after the last filled one, with its realcard set.
		// Example: a card with three financial cards edited on row 2 fills row 2 and inserts two
		// more rows, returning 2. Rows of the previous card are removed afterwards.
		int result = 0;
		IDataModel model = this.getModel();
		DynamicObject oldCard = (DynamicObject) changeData.getOldValue();
		DynamicObject newCard = (DynamicObject) changeData.getNewValue();
		Set<Object> realCardPKSet = new HashSet();
		realCardPKSet.add(newCard.getPkValue());
		List<DynamicObject> fincards = queryFinCards(realCardPKSet);
		int count = fincards.size();
		// A card with no usable financial cards leaves the row as edited and the old card's rows
		// in place.
		if (count == 0) {
			return result;
		}
		Boolean isfirstRow = Boolean.TRUE;
		int curIndex = changeData.getRowIndex();
		int curRow = curIndex;

		Date clearDate = (Date) model.getValue("cleardate");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String entryClearDate = getLastDayOfMonth(sdf.format(clearDate));

		model.beginInit();
		for (DynamicObject fincard : fincards) {

			DynamicObject realCardDy = fincard.getDynamicObject("realcard");
			if (!isfirstRow) {
				// 插入新行
				curRow = model.insertEntryRow("detail_entry", curRow);
				model.setValue("realcard", realCardDy, curRow);
				result++;
			} else {
				isfirstRow = Boolean.FALSE;
			}
			// initCard is false: the edited row already holds the new card, and inserted rows got
			// it just above.
			setEntryRowByFinCard(model, fincard, curRow, Boolean.FALSE, entryClearDate);
			curRow++;
		}
		model.endInit();
		if (oldCard != null) {
			removeOldRow("detail_entry", "realcard", oldCard.getPkValue().toString(), Boolean.TRUE);
		}
		return result;

	}

	/**
	 * 根据实物卡片查询财务卡片，过滤原始数据
	 * 
	 * @param realCardPKSet
	 * @return
	 */
	private List<DynamicObject> queryFinCards(Set<Object> realCardPKSet) {
		// Keeps only financial cards whose originaldata flag is false.
		List<DynamicObject> correctFinCards = new ArrayList(16);
		List<DynamicObject> finCards = FaUtils.queryFinCards(realCardPKSet);
		finCards.stream().forEach(t -> {
			Boolean originalData = t.getBoolean("originaldata");
			if (originalData == false) {
				correctFinCards.add(t);
			}

		});
		return correctFinCards;

	}

	/**
	 * Appends one full-clear row per financial card in a single batch: clear quantity equals the
	 * card quantity, amounts are copied unscaled, and clearrate is 1. addRow values must follow
	 * the addField order exactly.
	 */
	private void clearEntryBatchSetValue(List<DynamicObject> finCards, Date entryClearDate) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		TableValueSetter setter = new TableValueSetter(new String[0]);
		setter.addField("realcard", new Object[0]);
		setter.addField("fincard", new Object[0]);
		setter.addField("number", new Object[0]);
		setter.addField("assetname", new Object[0]);
		setter.addField("depreuse", new Object[0]);
		setter.addField("measureunit", new Object[0]);
		setter.addField("assetqty", new Object[0]);
		setter.addField("clearqty", new Object[0]);
		setter.addField("basecurrency", new Object[0]);
		setter.addField("assetvalue", new Object[0]);
		setter.addField("addupdepre", new Object[0]);
		setter.addField("decval", new Object[0]);
		setter.addField("netamount", new Object[0]);
		setter.addField("preresidualval", new Object[0]);
		setter.addField("bizdate", new Object[0]);
		setter.addField("clearrate", new Object[0]);

		for (DynamicObject finCard : finCards) {
			DynamicObject realCard = finCard.getDynamicObject("realcard");
			// Fails if the financial card has no depreciation use, the physical card no unit, or
			// the asset book no base currency.
			setter.addRow(new Object[] { realCard.getPkValue(), finCard.getPkValue(), realCard.getString("number"),
					realCard.getString("assetname"), finCard.getDynamicObject("depreuse").getPkValue(),
					realCard.getDynamicObject("unit").getPkValue(), realCard.getBigDecimal("assetamount"),
					realCard.getBigDecimal("assetamount"),
					finCard.getDynamicObject(FaDaoOrmImpl.dot(new String[] { "assetbook", "basecurrency" }))
							.getPkValue(),
					finCard.getBigDecimal("originalval"), finCard.getBigDecimal("accumdepre"),
					finCard.getBigDecimal("decval"), finCard.getBigDecimal("netamount"),
					finCard.getBigDecimal("preresidualval"), entryClearDate, BigDecimal.ONE });
		}

		// 批量添加
		model.batchCreateNewEntryRow("detail_entry", setter);
	}

	/**
	 * 设置分录行（实物卡片、财务卡片）
	 * 
	 * @param model
	 * @param fincard
	 * @param curRow
	 * @param initCard
	 */
	private void setEntryRowByFinCard(IDataModel model, DynamicObject fincard, int curRow, Boolean initCard,
			String entryClearDate) {
		// Fills a row from a financial card as a full clear at rate 1; realcard is written only
		// when initCard is true, and bizdate takes the month-end string.
		DynamicObject realCardDy = fincard.getDynamicObject("realcard");
		if (initCard) {
			model.setValue("realcard", realCardDy.getLong("id"), curRow);
		}
		// 财务卡片
		model.setValue("fincard", fincard.getPkValue(), curRow);
		// 卡片编码
		model.setValue("number", realCardDy.getString("number"), curRow);
		// 卡片名称
		model.setValue("assetname", realCardDy.getString("assetname"), curRow);
		// 折旧用途
		model.setValue("depreuse", fincard.getDynamicObject("depreuse").getPkValue(), curRow);
		// 计量单位
		model.setValue("measureunit", realCardDy.getDynamicObject("unit").getPkValue(), curRow);
		// 原数量
		BigDecimal assetQty = realCardDy.getBigDecimal("assetamount");
		model.setValue("assetqty", assetQty, curRow);
		// 清理数量
		model.setValue("clearqty", assetQty, curRow);
		// 基准币
		Object baseCurrencyPK = fincard.getDynamicObject(FaDaoOrmImpl.dot(new String[] { "assetbook", "basecurrency" }))
				.getPkValue();
		model.setValue("basecurrency", baseCurrencyPK, curRow);
		// 资产原值
		model.setValue("assetvalue", fincard.getBigDecimal("originalval"), curRow);
		// 累计折旧.
		model.setValue("addupdepre", fincard.getBigDecimal("accumdepre"), curRow);
		// 折旧减值.
		model.setValue("decval", fincard.getBigDecimal("decval"), curRow);
		// 资产净额
		model.setValue("netamount", fincard.getBigDecimal("netamount"), curRow);
		// 预计残值
		model.setValue("preresidualval", fincard.getBigDecimal("preresidualval"), curRow);
		// 录单日期
		model.setValue("bizdate", entryClearDate, curRow);
		// 比率
		model.setValue("clearrate", BigDecimal.ONE, curRow);
	}

	/**
	 * 获取当月最后一天的日期
	 * 
	 * @param yearMonth
	 * @return
	 */
	private String getLastDayOfMonth(String yearMonth) {
		// Uses only the year and month of a yyyy-MM-dd string. The 1-based month lands on the next
		// month as a Calendar index, and day 1 minus 1 (day 0) rolls back to its last day.
		// Example: month 2 sets Calendar index 2, and day 0 gives the last day of month 2, leap
		// years included.
		int year = Integer.parseInt(yearMonth.split("-")[0]);
		int month = Integer.parseInt(yearMonth.split("-")[1]);

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		int lastDay = cal.getMinimum(Calendar.DATE);
		cal.set(Calendar.DATE, lastDay - 1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(cal.getTime());
	}

	/**
	 * Blanks the row's card, amount and text fields, then removes the other rows of the given card
	 * id.
	 */
	private void setEmptyRow(int index, Object value) {
		IDataModel model = this.getModel();
		model.setValue("realcard", null, index);
		model.setValue("number", null, index);
		model.setValue("assetname", null, index);
		model.setValue("depreuse", null, index);
		model.setValue("measureunit", null, index);
		model.setValue("clearqty", null, index);
		model.setValue("basecurrency", null, index);
		model.setValue("clearfare", null, index);
		model.setValue("clearincome", null, index);
		model.setValue("assetvalue", null, index);
		model.setValue("addupdepre", null, index);
		model.setValue("decval", null, index);
		model.setValue("netamount", null, index);
		model.setValue("preresidualval", null, index);
		model.setValue("remark", null, index);
		model.setValue("fincard", null, index);
		removeOldRow("detail_entry", "realcard", value.toString(), Boolean.TRUE);
	}

	/**
	 * 移除原实物卡片值
	 */
	private int removeOldRow(String entryName, String fieldName, String value, Boolean initFalg) {
		// An empty id removes nothing and returns 0.
		if (value.isEmpty()) {
			return 0;
		}
		Set<String> realCardIds = new HashSet<>();
		realCardIds.add(value);
		return removeOldRows(entryName, fieldName, realCardIds, initFalg);
	}

	private Map<Long, List<DynamicObject>> queryFinCardsMap(Set<Object> realCardPKSet) {
		List<DynamicObject> finCardLst = queryFinCards(realCardPKSet);
		Map<Long, List<DynamicObject>> result = finCardslist2Map(finCardLst);
		return result;
	}

	/**
	 * Groups financial cards by their physical card id, parsed to Long from the primary key's
	 * string form, keeping query order within each group.
	 */
	private Map<Long, List<DynamicObject>> finCardslist2Map(List<DynamicObject> finCards) {
		Map<Long, List<DynamicObject>> result = new HashMap<>();
		for (DynamicObject finCard : finCards) {
			DynamicObject realCardDy = finCard.getDynamicObject("realcard");
			Long readCardId = Long.valueOf(realCardDy.getPkValue().toString());
			List<DynamicObject> readCardIdV = result.get(readCardId);
			if (readCardIdV != null) {
				readCardIdV.add(finCard);
			} else {
				List<DynamicObject> dys = new ArrayList<>();
				dys.add(finCard);
				result.put(readCardId, dys);
			}
		}
		return result;
	}

}
