package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.calc.DataModelWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.enums.lease.LeaseContractDepreTypeEnum;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaCardVersion2Utils;
import kd.fi.fa.business.utils.FaOperateLogUtil;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.formplugin.importhandler.FinCardImportHandler;
import kd.fi.fa.utils.AddUpYearDepreUtils;

/**
 * Implements HyperLinkClickListener so that registerListener can attach this one instance to every
 * business record grid; hyperLinkClick then tells the grids apart by the clicked field name.
 */
public class FaCurCardFinEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {
    private static final String title = "titlepanelflex";
    private static final Log logger = LogFactory.getLog(FaCurCardFinEditPlugin.class);
    // 缓存中记录是否查询原始数据
    private static final String CACHE_KEY_QUERYORIDATA = "query_ori_data";

    /**
     * A new card whose end period id is null or 0 gets FaCardVersion2Utils.MAX_END_PERIOD, so
     * every freshly created card carries an end period; an id that is already present is written
     * back unchanged.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel thisModel = this.getModel();
        Long endPeriodId = thisModel.getDataEntity().getLong("endperiod_id");
        if(endPeriodId == null || endPeriodId == 0){
            endPeriodId = FaCardVersion2Utils.MAX_END_PERIOD;
        }
        thisModel.setValue("endperiod_id",endPeriodId);

    }

    /**
     * Runs before import rows are applied and only adds cancel messages; it never stops early, so
     * one row can collect several messages. Each row is compared with the stored fa_card_fin of
     * the same id: asset number, accounting org and depreciation use must be present and, when the
     * card exists, equal the stored values. For entities other than fa_initcard_fin the stored
     * card must be in status A and a nonzero addupyeardepre is refused. Example: a row with id 100
     * whose number differs from stored card 100 gets the "number may not be changed" message.
     */
    public void initImportData(InitImportDataEventArgs e) {
        BillModel model = (BillModel)e.getSource();
        String entityKey = model.getDataEntityType().getName();
        // The entity name picks the rule set: the status and year-depreciation checks further down
        // run only when it is not fa_initcard_fin.
        boolean isInitCard= "fa_initcard_fin".equals(entityKey);
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // Ids are gathered first so that one IN query loads all stored cards instead of one query
        // per row; rows without an id are left out here and cancelled in the second loop.
        Set<Long> finCardIds = new HashSet<>(sourceDataList.size());
        //待查询的工作量单位, 单位编码集合
        Set<String> workLoadUnitNumbers = new HashSet<>(16);
        // First pass only collects ids and workload unit numbers; no row is rejected here.
        for (Map<String, Object> sourceData : sourceDataList) {
            Long id = (Long) sourceData.get("id");
            if(id != null) {
                finCardIds.add(id);
            }
            //收集工作量单位编码
            Object workLoadUnit = sourceData.get("workloadunit");
            if(Objects.nonNull(workLoadUnit)){
                // The workload unit arrives as a map of reference fields; only its number is used
                // for the existence check.
                Map workLoadUnitMap = (Map)workLoadUnit;
                String number = (String)workLoadUnitMap.get("number");
                if(!StringUtils.isBlank(number)){
                    workLoadUnitNumbers.add(number);
                }
            }
        }
        //查询已存在的工作量单位编码
        Set<String> existsWorkLoadUnits = getExistsUnitNumberMap(workLoadUnitNumbers);
        String selectFields = "id, org.number, depreuse.number, number, billstatus";
        // The query always targets fa_card_fin, also when the import runs for the initial card
        // entity, and selects exactly the fields compared in the loop below.
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", selectFields,new QFilter("id", "in", finCardIds).toArray());
        // Keys are the id as a string, so they match sourceData.get("id").toString() in the second
        // loop.
        Map<String, DynamicObject> finCardMap = finCards.stream().collect(Collectors.toMap(v -> v.getString("id"), v -> v));
        // The second pass walks by index because addCancelMessage identifies the rejected row by
        // its position in sourceDataList.
        for (int i = 0; i < sourceDataList.size(); i++) {
            Map<String, Object> sourceData = sourceDataList.get(i);
            // A row without an id cannot be matched to a stored card, so it is cancelled and none
            // of the other checks run for it.
            if (sourceData.get("id") == null) {
                e.addCancelMessage(i, 0, 0, ResManager.loadKDString("财务卡片引入更新缺少内码。", "FaCurCardFinEditPlugin_18", "fi-fa-formplugin"));
                continue;
            }
            String id = sourceData.get("id").toString();
            // finCard is null when no stored card has this id; then only the presence checks apply
            // and every compare-with-stored check is skipped.
            DynamicObject finCard = finCardMap.get(id);
            String number = (String) sourceData.get("number");
            //资产编码不能为空
            if (StringUtils.isBlank(number)) {
                e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("%s：请填写“资产编码”。", "FaCurCardFinEditPlugin_0", "fi-fa-formplugin"), number));
            } else if(finCard != null){
                String cardNumber = finCard.getString("number");
                if(!number.equals(cardNumber)){
                    e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("%s：“资产编码”不允许修改。", "FaCurCardFinEditPlugin_1", "fi-fa-formplugin"), number));
                }
            }
            Object org = sourceData.get("org");
            //核算组织为check项
            if (org == null) {
                e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("%s：请填写“核算组织”。", "FaCurCardFinEditPlugin_2", "fi-fa-formplugin"), number));
            } else if(finCard != null) {
                // A missing or empty org number in the import counts as a change, since it can
                // never equal the stored org number.
                String importOrgNumber = (String)((Map) org).get("number");
                String cardOrgNumber = finCard.getString("org.number");
                if (StringUtils.isEmpty(importOrgNumber) || !importOrgNumber.equals(cardOrgNumber)) {
                    e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("%s：“核算组织”不允许修改。", "FaCurCardFinEditPlugin_3", "fi-fa-formplugin"), number));
                }
            }
            Object depreUse = sourceData.get("depreuse");
            //折旧用途为check项
            if (depreUse == null) {
                e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("%s：请填写“折旧用途”。", "FaCurCardFinEditPlugin_4", "fi-fa-formplugin"), number));
            } else if(finCard != null) {
                // Same rule as for the org: a blank or different depreciation use number cancels
                // the row.
                String importDepreUseNum = (String)((Map) depreUse).get("number");
                String cardDepreUseNum = finCard.getString("depreuse.number");
                if (StringUtils.isEmpty(importDepreUseNum) || !importDepreUseNum.equals(cardDepreUseNum)) {
                    e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("%s：“折旧用途”不允许修改。", "FaCurCardFinEditPlugin_5", "fi-fa-formplugin"), number));
                }
            }
            //处理非期初卡片的业务规则
            if(!isInitCard && finCard != null){
                //状态为暂存状态。
                String billStatus = finCard.getString("billstatus");
                // Only cards still in status A may be updated by import; any other status cancels
                // the row, but the checks after it still run and may add more messages.
                if(!"A".equals(billStatus)){
                    e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("%s：只能更新暂存状态的财务卡片。", "FaCurCardFinEditPlugin_6", "fi-fa-formplugin"), number));
                }
                Object yearDepreObj = sourceData.get("addupyeardepre");
                // The value is parsed through its string form, so numbers of any Java type compare
                // by value; a non-numeric string throws NumberFormatException here.
                BigDecimal yearDepre = yearDepreObj == null ? null : new BigDecimal(yearDepreObj.toString());
                // Zero in any scale, such as 0.00, passes because compareTo ignores scale; only a
                // nonzero amount is refused.
                if(yearDepre != null && BigDecimal.ZERO.compareTo(yearDepre) != 0){
                    e.addCancelMessage(i, 0, 0, ResManager.loadKDString("资产卡片、财务卡片不支持引入本年累计折旧。", "FaCurCardFinEditPlugin_7", "fi-fa-formplugin"));
                }
            }
            //校验工作量单位是否存在
            Object workLoadUnit = sourceData.get("workloadunit");
            // An absent unit key is written into the row map as an explicit null; a unit whose
            // number is blank is accepted without a lookup.
            if(Objects.isNull(workLoadUnit)){
                sourceData.put("workloadunit", null);
            } else {
                String workLoadUnitNumber = (String)((Map)workLoadUnit).get("number");
                // Example: a row naming unit number X that the measure unit lookup did not return
                // gets the message that workload unit X does not exist.
                if (!StringUtils.isBlank(workLoadUnitNumber) && !existsWorkLoadUnits.contains(workLoadUnitNumber)) {
                    e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("工作量单位：%s 不存在。", "FaCurCardFinEditPlugin_8", "fi-fa-formplugin"), workLoadUnitNumber));
                }
            }
        }
    }

    /**
     * Returns only those collected numbers that exist in bd_measureunits, read through
     * BusinessDataServiceHelper.loadFromCache; duplicates collapse because both input and result
     * are sets.
     */
    private Set<String> getExistsUnitNumberMap(Set<String> workLoadUnitNumbers){
        Set<String> existsWorkLoadUnits = new HashSet<>(workLoadUnitNumbers.size());
        // An empty input returns the empty set without any lookup.
        if(workLoadUnitNumbers.size() > 0){
            QFilter[] qFilters = {new QFilter("number", "in", workLoadUnitNumbers)};
            String selectProperties = Fa.comma("number");
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_measureunits", selectProperties, qFilters);
            existsWorkLoadUnits = map.values().stream().map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toSet());
        }
        return existsWorkLoadUnits;
    }


    /**
     * The imported rows are handed to FinCardImportHandler together with the bill model; this
     * plugin does no further work after import.
     */
    public void afterImportData(ImportDataEventArgs e) {
        // 财务卡片引入
        new FinCardImportHandler().handleImport((BillModel)this.getModel(), e);
    }

    /**
     * Wires every control this plugin reacts to: click keys for the hyperlink fields and the
     * button, tab selection on the business record tab, a picker filter on depreciation use, and
     * hyperlink listeners on each record grid that hyperLinkClick handles.
     */
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(new String[]{"buttonap", "spli_billno", "spli_afternumber", "changebillnumber", "clearbillnumber","dispatchbillnumber","devaluebillno","depreadjustbillno","merge_billno","sm_billno"});
        Tab bizTab = getControl("tb_bissinessrecord");
        // Tab changes go to tabSelected, which fills the depreciation forecast only when its tab
        // is opened.
        bizTab.addTabSelectListener(this::tabSelected);
        IDataModel model = getModel();
        BasedataEdit depreuseF7 = getControl("depreuse");
        // Before the depreciation use picker opens, its list is limited to the uses that have an
        // fa_assetbook for the card's current org. Example: if org 10 has books for uses 1 and 2,
        // the picker offers only those two.
        depreuseF7.addBeforeF7SelectListener(e -> {
            long org = (long) model.getValue("org_id");
            QFilter orgf = new QFilter("org", "=", org);
            final DynamicObjectCollection depreuses = QueryServiceHelper.query("fa_assetbook", "depreuse", new QFilter[]{orgf});
            List<Object> depreuseidList = new ArrayList<Object>();

            for (DynamicObject depu : depreuses) {
                final Object depreuseid = depu.get("depreuse");
                depreuseidList.add(depreuseid);

            }

            QFilter filter = new QFilter("id", "in", depreuseidList);
            ListShowParameter listShowp = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowp.getListFilterParameter();
            // The filter is added to the picker's existing filter list, so restrictions already
            // present stay in force.
            listFilterParameter.getQFilters().add(filter);

        });
        FaUtils.showDepreAnalyzeButton(this,"depre_entry");
        // 监听“拆分记录”超链接
        EntryGrid entrysplibill = getControl("entrysplibill");
        // The same plugin instance listens on all grids; hyperLinkClick separates them by field
        // name.
        entrysplibill.addHyperClickListener(this);
        // 监听“变更记录”超链接
        EntryGrid entryChangeBill = getControl("entrychangebill");
        entryChangeBill.addHyperClickListener(this);
        // 监听“清理记录”超链接
        EntryGrid entryClearBill = getControl("entryclearbill");
        entryClearBill.addHyperClickListener(this);
        // 监听“调入/调出记录”
        EntryGrid dispatchEntry = getControl("dispatch_entry");
        dispatchEntry.addHyperClickListener(this);
        //监听"重估记录"
        EntryGrid devalueBillNo = getControl("entrydevalbill");
        devalueBillNo.addHyperClickListener(this);
        //折旧调整
        EntryGrid depreAdjustEntry = getControl("depreadjustentry");
        depreAdjustEntry.addHyperClickListener(this);
        //合并
        EntryGrid mergeEntry = getControl("merge_entry");
        mergeEntry.addHyperClickListener(this);
        //拆合
        EntryGrid splitMergeEntry = getControl("split_merge_entry");
        splitMergeEntry.addHyperClickListener(this);
    }

    /**
     * Asks the client to report shift+m key-ups; the client answers with a customEvent named
     * shortCuts, handled in customEvent. The payload is an array that wraps the item array, the
     * shape passed to addAction here.
     */
    private void setShortCuts() {
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);
        IFormView formView = this.getView();
        final IClientViewProxy clientViewProxy = (IClientViewProxy) formView.getService((Class) IClientViewProxy.class);
        final JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);

    }

    /**
     * Only the one key string compared below reveals the fetchdepreinfo item, which beforeBindData
     * hides again on every bind.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            final String key = e.getEventArgs();
            // Any other key string arriving with the shortcut event is ignored.
            if ("[16,77]".equals(key)) {
                getView().setVisible(Boolean.TRUE, new String[]{"fetchdepreinfo"});
            }
        }
    }

    /**
     * The fetchdepreinfo item opens fa_deprehelp in a new window for this card's book and the
     * master id of its real card.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("fetchdepreinfo".equals(itemKey)) {

            IDataModel model = getModel();
            DynamicObject dataEntity = model.getDataEntity();

            long bookid = dataEntity.getLong("assetbook_id");
            Object masterId = dataEntity.get("realcard.masterid");
            // The helper form is given a set of master ids, so the single id is wrapped in a
            // one-element set.
            Set<Object> masterIdSet = new HashSet<Object>();
            masterIdSet.add(masterId);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("fa_deprehelp");
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            // Both values travel together under the single custom parameter named data.
            Map data = new HashMap();
            data.put("assetBookId", bookid);
            data.put("masterids", masterIdSet);
            parameter.setCustomParam("data", data);
            getView().showForm(parameter);

        }
    }

    /**
     * Runs before values reach the controls: builds the business record section, registers the
     * shortcut, switches workload versus per-period fields, turns on showcurrency when the card
     * currency differs from the base currency, and resolves the period used by the year-to-date
     * depreciation rule.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        new BusinessRecordSectionHandler(this, getView()).handle();
        setShortCuts();
        // The fetch item starts hidden on every bind; only the shortcut handled in customEvent
        // shows it.
        getView().setVisible(Boolean.FALSE,new String[]{"fetchdepreinfo"});
        // A blacklisted depre_forecast product feature hides the forecast tab.
        if (ProductSettingServiceHelper.hasBlackFeature("fa", "depre_forecast")) {
            getView().setVisible(Boolean.FALSE, new String[]{"tab_depreforcast"});
        }
        //根据折旧方法显示隐藏本月折旧工作量
        if(workLoadDepreMethod()){
            //工作量折旧法
            getView().setVisible(Boolean.FALSE, new String[]{"monthaddidepreamount"});
            // Workload methods show workload and entry_sumworkload and hide monthaddidepreamount;
            // the else branch does the reverse, and propertyChanged repeats the same switch when
            // the method changes.
            getView().setVisible(Boolean.TRUE, new String[]{"workload"});
            getView().setVisible(Boolean.TRUE, new String[]{"entry_sumworkload"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"workload"});
            getView().setVisible(Boolean.FALSE, new String[]{"entry_sumworkload"});
            getView().setVisible(Boolean.TRUE, new String[]{"monthaddidepreamount"});
        }
        //原币与本位币不同时勾选显示原币
        DynamicObject dynObj = this.getModel().getDataEntity();
        DynamicObject currency = dynObj.getDynamicObject("currency");
        DynamicObject basecurrency = dynObj.getDynamicObject("basecurrency");
        // Currencies are compared by primary key here; when either is missing the showcurrency
        // flag is left as it is.
        if (currency != null && basecurrency != null && !currency.getPkValue().equals(basecurrency.getPkValue())) {
            IDataModel model = this.getModel();
            // The flag is written inside beginInit and endInit, the model's initialization mode,
            // unlike the plain setValue calls made elsewhere in this plugin.
            model.beginInit();
            model.setValue("showcurrency", true);
            model.endInit();
        }
        // Period resolution order: a queryPeriodId custom parameter from the opener wins;
        // otherwise the asset book's current period is used; if neither is available periodId
        // stays null and handleAddUpYearDepre only logs.
        Long periodId = null;
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (formShowParameter instanceof BaseShowParameter) {
            BaseShowParameter baseShowParameter = (BaseShowParameter) formShowParameter;
            //取出期间入参
            Object queryPeriodId = baseShowParameter.getCustomParam("queryPeriodId");
            if (Objects.nonNull(queryPeriodId)) {
                // The parameter may arrive as any type, so it is parsed from its string form; a
                // non-numeric value throws NumberFormatException.
                periodId = Long.parseLong(queryPeriodId.toString());
            }
        }
        // 如果没有取到入参，则取当前账簿期间
        if(Objects.isNull(periodId)){
            DynamicObject finCardDynObject = this.getModel().getDataEntity();
            DynamicObject assetBook = finCardDynObject.getDynamicObject("assetbook");
            if(Objects.nonNull(assetBook)){
                DynamicObject curPeriodDynObj = assetBook.getDynamicObject("curperiod");
                if(Objects.nonNull(curPeriodDynObj) && Objects.nonNull(curPeriodDynObj.getPkValue())){
                    periodId = (Long)curPeriodDynObj.getPkValue();
                }
            }
        }

        // Only the fa_card_fin and fa_asset_card_fin forms apply the year-to-date rule; other
        // forms using this plugin keep the stored addupyeardepre.
        String formId = this.getView().getFormShowParameter().getFormId();
        //仅适用于经过财务打开的财务卡片
        if ("fa_card_fin".equals(formId) || "fa_asset_card_fin".equals(formId)) {
            //期间设置本年累计折旧
            this.handleAddUpYearDepre(periodId);
        }
    }

    /**
     * 根据不同情况设置本年累计折旧为0
     * @param periodId 期间
     */
    private void handleAddUpYearDepre(Long periodId){
        // Without a period there is nothing to compare against, so the value stays unchanged and
        // only an info log records the case.
        if (Objects.isNull(periodId)) {
            logger.info("财务卡片编辑页面处理本年累计折旧, 期间入参为空");
            return;
        }
        DynamicObject finCardDynObject = this.getModel().getDataEntity();
        DynamicObject assetBook = finCardDynObject.getDynamicObject("assetbook");
        if(Objects.isNull(assetBook)){
            return;
        }
        // 账簿起始期间
        long assetBookStartPeriod = (long)(assetBook.getDynamicObject("startperiod")).getPkValue();
        // 卡片业务期间
        Long bizPeriodId = finCardDynObject.getLong(Fa.id("bizperiod"));
        // 卡片折旧截止期
        Long endPeriodId = finCardDynObject.getLong(Fa.id("endperiod"));
        // 财务卡片期间
        long finCardPeriodId = finCardDynObject.getLong(Fa.id("period"));

        // AddUpYearDepreUtils alone decides from the five period ids; this method only writes zero
        // when told to and never restores a nonzero value.
        boolean isSetAddUpYearDepreZero = AddUpYearDepreUtils.isSetAddUpYearDepreZero(bizPeriodId, endPeriodId, assetBookStartPeriod, periodId, finCardPeriodId);

        if (isSetAddUpYearDepreZero){
            this.getModel().setValue("addupyeardepre", BigDecimal.ZERO);
        }
    }

    /**
     * When the card carries a real card, the fa_card_fin_realmsg form is embedded in the
     * cardinformation container.
     */
    public void afterLoadData(EventObject e) {
        IDataModel model = this.getModel();
        DynamicObject dynObj = model.getDataEntity();
        DynamicObject realCurCard = (DynamicObject) dynObj.get("realcard");
        if (!StringUtils.isBlank(realCurCard)) {
            FormShowParameter showParamter = new FormShowParameter();
            showParamter.setFormId("fa_card_fin_realmsg");
            showParamter.getOpenStyle().setShowType(ShowType.InContainer);
            showParamter.getOpenStyle().setTargetKey("cardinformation");
            getView().showForm(showParamter);
        }
        // Clearing the flag keeps changes made during loading from counting as user edits when the
        // close check runs.
        getModel().setDataChanged(false);
    }

    /**
     * Runs initData and, for the fa_card_fin form of an org with current-period split enabled,
     * shows the save, submit, audit and baritemap items only when the card is original data. Any
     * failure disables contentpanel, logs it and shows its message instead of letting the
     * exception escape, so a failing card opens with its content disabled.
     */
    public void afterBindData(EventObject e) {
        try {
            this.initData(e);
            String curFormId = this.getView().getFormShowParameter().getFormId();
            //财务卡片模型
            if ("fa_card_fin".equals(curFormId)) {
                //财务组织
                Long orgId = this.getModel().getDataEntity().getLong(Fa.id("org"));
                //判断是否启用当期拆分
        		if (FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId)) {
        			//是否是原始数据
                    boolean isOriginData =  (boolean) this.getModel().getValue("originaldata");
                    // originaldata is cast to a primitive boolean, so this field must hold a value
                    // for orgs with split enabled.
                    if (isOriginData) {
                        this.getView().setVisible(true, new String[]{"bar_save", "bar_submit", "bar_audit","baritemap"});
                    } else {
                        this.getView().setVisible(false, new String[]{"bar_save", "bar_submit", "bar_audit","baritemap"});
                    }
        		}
        	}
        } catch (Throwable ex) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"contentpanel"});
            logger.info(ThrowableHelper.toString(ex));
            this.getView().showErrorNotification(ex.getMessage());
        }


    }

    /**
     * Shared setup after binding: record section visibility, policy-driven field locks, currency
     * rate editability, recomputing net worth and net amount when they are zero, depreciation
     * field layout, a default entry date for status A cards and locks for lease-sourced cards. It
     * ends by clearing the data-changed flag, so none of the values it writes count as user edits.
     */
    private void initData(EventObject e) {
        IDataModel thisModel = this.getModel();
        // The business record section is shown only for cards in status BillStatus.C; a missing
        // status hides it.
        if (null != this.getModel().getValue("billstatus") && BillStatus.C.toString().equals(this.getModel().getValue("billstatus").toString())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flex_bissinessrecord"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex_bissinessrecord"});
        }
        Long assetBookId = 0L;
        Long assetCatId = 0L;
        // Saved cards take book and category from the database row instead of the in-memory
        // entity, so unsaved edits of those two fields do not change the policy applied here.
        boolean fromDatabase = thisModel.getDataEntity().getDataEntityState().getFromDatabase();
        if (fromDatabase) {
            DynamicObject finCard = QueryServiceHelper.queryOne("fa_card_fin", Fa.join(",", new String[]{"assetbook_id", "assetcat_id"}), (new QFilter("id", "=", (thisModel.getDataEntity()).getLong("id"))).toArray());
            assetBookId = finCard.getLong("assetbook_id");
            assetCatId = finCard.getLong("assetcat_id");
        } else {
            assetBookId = (thisModel.getDataEntity()).getLong("assetbook_id");
            assetCatId = (thisModel.getDataEntity()).getLong("assetcat_id");
        }

        // A zero id means the book or category is not set; then the whole policy step is skipped
        // and the related fields keep their current enablement.
        if (assetBookId != 0 && assetCatId != 0) {
            // The policy row found for this book and category supplies the residual value rate
            // copied onto the card.
            DynamicObject assetPolicyEntry = AssetPolicyUtil.getByBookAndCat(assetBookId, assetCatId);
            thisModel.setValue("netresidualvalrate", assetPolicyEntry.get("netresidualvalrate"));
            String decPolicy = assetPolicyEntry.getString("decpolicy");
            boolean noDepre = assetPolicyEntry.getBoolean("nodepre");
            // Decrease policy value 1 forces decval to zero and locks it; any other value unlocks
            // it.
            if ("1".equals(decPolicy)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"decval"});
                this.getModel().setValue("decval", new BigDecimal("0"));
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"decval"});
            }
            // With nodepre set, depreciated amount and accumulated depreciation are forced to zero
            // and locked; otherwise both are unlocked.
            if (noDepre) {
                this.getModel().setValue("depredamount", new BigDecimal("0"));
                this.getModel().setValue("accumdepre", new BigDecimal("0"));
                this.getView().setEnable(Boolean.FALSE, new String[]{"depredamount"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"accumdepre"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"depredamount"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"accumdepre"});
            }
        }

        //控制汇率字段是否可编辑
        this.setCurrencyRateEditable();
        // Only a zero net worth or net amount is recomputed, so stored nonzero values survive
        // binding; a null value makes compareTo throw, which lands in the catch below.
        try {
            BigDecimal netWorth = (BigDecimal) thisModel.getValue("networth");
            if (BigDecimal.ZERO.compareTo(netWorth) == 0) {
                this.setNetWorth();
            }
            BigDecimal netAmount = (BigDecimal) thisModel.getValue("netamount");
            if (BigDecimal.ZERO.compareTo(netAmount) == 0) {
                this.setNetAmount();
            }
        } catch (Throwable e1) {
            // Any failure of the two calculations is rethrown as a KDBizException carrying the
            // original message, which afterBindData then catches and shows.
            throw new KDBizException(new ErrorCode("UNKNOWN_ERR", String.format(ResManager.loadKDString("%s\r\n设置 净值 净额 失败。","FaCurCardFinEditPlugin_9","fi-fa-formplugin"), e1.getMessage())), new Object[0]);
        }

        // Applies the labels, caption and decimal scale that belong to the current depreciation
        // method.
        dynamicModifyDepreField();


        // The form id comes from the event's BillView source, while parentFormId names the form
        // that opened this one.
        String formId = ((BillView) e.getSource()).getFormId();
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        //单据状态为暂存状态的时候，默认当前期间开始日期
        if ("A".equals(this.getModel().getValue("billstatus")) && !formId.equals("fa_initcard_fin") && !formId.equals("fa_asset_cardinit_fin") && !"fa_split_asset_cards".equals(parentFormId)) {
            // The default entry date applies only to status A cards that are not initial cards and
            // were not opened from fa_split_asset_cards.
            this.setFinDate();
        }
        // 来源为租赁合同或期初引入租赁合同的卡片，锁定部分字段
        DynamicObject realCard = getRealCard();
        // INITLEASECONTRACT locks the wider set, including depreciation amounts and
        // addupyeardepre; LEASECONTRACT locks only original value, expected usage and depreciation
        // use.
        if (realCard != null) {
            if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCard.getString("sourceflag"))) {
                this.getView().setEnable(Boolean.FALSE, "originalval", "preusingamount", "depredamount", "accumdepre", "addupyeardepre", "depreuse");
            } else if (SourceFlagEnum.LEASECONTRACT.name().equals(realCard.getString("sourceflag"))) {
                this.getView().setEnable(Boolean.FALSE, "originalval", "preusingamount", "depreuse");
            }
            String sourceFlag = realCard.getString("sourceflag");
            // Both lease sources switch showcurrency off and lock it, so these cards stay in the
            // base currency view.
            if (SourceFlagEnum.LEASECONTRACT.name().equals(sourceFlag) || SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag)) {
                //不使用原币币种
                getModel().setValue("showcurrency", false);
                getView().setEnable(false, new String[]{"showcurrency"});
                Long srcContractId = realCard.getLong("srcbillid");
                //查询卡片折旧方式，如果是按日折旧，那么折旧方法不能编辑
                DynamicObject contract = QueryServiceHelper.queryOne("fa_lease_contract", "depretype", new QFilter[]{new QFilter("id", "=", srcContractId)});
                if (contract != null) {
                    String depreType = contract.getString("depretype");
                    // Day-based lease contracts also lock the depreciation method.
                    if (LeaseContractDepreTypeEnum.DAY.getValue().equals(depreType)) {
                        getView().setEnable(Boolean.FALSE, new String[]{"depremethod"});
                    }
                }
            }
        }
        //重置数据变更标记
        getModel().setDataChanged(false);
    }

    /**
     * Keeps finaccountdate inside the book's current period: the control's minimum date becomes
     * the period's begin date and an empty or earlier date is replaced by it. Example: a date
     * three days before the begin date becomes the begin date, while any later date is kept.
     */
    public void setFinDate() {
        IDataModel model = this.getModel();
        DateEdit dateEndEdit = (DateEdit) this.getControl("finaccountdate");
        //设置日期
        DynamicObject book = (DynamicObject) model.getValue("assetbook");
        // Without a book nothing is clamped, and the header panel is still enabled at the end.
        if (book != null) {
            DynamicObject curperiod = book.getDynamicObject("curperiod");
            // The book's current period must be set, because its id is read directly.
            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate", new QFilter[]{new QFilter("id", "=", curperiod.get("id"))});
            // A missing period or begin date shows a tip naming the org, disables the header panel
            // and returns before the final re-enable, so the header stays locked.
            if (period == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s未找到账簿绑定的期间，请确认账簿当前期间是否正确。","FaCurCardFinEditPlugin_10","fi-fa-formplugin"), ((DynamicObject) model.getValue("org")).getString("name")));
                (this.getView()).setEnable(Boolean.FALSE, new String[]{"titlepanelflex"});
                return;
            }
            Date begindate = (Date) period.get("begindate");
            if (begindate == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s账簿的当前期间的开始日期为空，请检查账簿当前期间是否异常。","FaCurCardFinEditPlugin_11","fi-fa-formplugin"), ((DynamicObject) model.getValue("org")).getString("name")));
                (this.getView()).setEnable(Boolean.FALSE, new String[]{"titlepanelflex"});
                return;
            }
            dateEndEdit.setMinDate(begindate); //设置最小日期控制
            Date finaccountdate = (Date) model.getValue("finaccountdate");
            if (finaccountdate == null || finaccountdate.before(begindate)) {
                model.setValue("finaccountdate", begindate);
            }
        }

        (this.getView()).setEnable(Boolean.TRUE, new String[]{"titlepanelflex"});
    }

    /**
     * Locks currencyrate when the card currency has the same number as the base currency of its
     * book and unlocks it otherwise, including when the card has no currency. Without a book or a
     * base currency the field's state is left untouched.
     */
    private void setCurrencyRateEditable() {
        IDataModel thisModel = this.getModel();
        DynamicObject dynObj = thisModel.getDataEntity();
        DynamicObject currencyObj = (DynamicObject) thisModel.getValue("currency");
        DynamicObject assetBookDO = dynObj.getDynamicObject("assetbook");
        if (assetBookDO == null) {
            return;
        }
        DynamicObject baseCurrency = FaAssetBookDaoFactory.getInstance().queryCurrencyByBook(assetBookDO.getPkValue());
        if (baseCurrency == null) {
            return;
        }
        // Currencies are matched by number here, while beforeBindData compares them by primary
        // key.
        if (currencyObj != null && currencyObj.getString("number").equals(baseCurrency.getString("number"))) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"currencyrate"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"currencyrate"});
        }

    }

    /**
     * Dispatches on the changed field. A workloadunit change is handled first and on its own; then
     * at most one branch of the following chain runs: showcurrency for non-PURCHASE real cards,
     * currency, rate or foreign amount, a name that FaUtils.removeString_id reduces to currency,
     * original value, accumulated depreciation, depreciation method, entry date and depreciation
     * use. A change of networth or decval recomputes the net amount, and any other field gets no
     * action.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        IDataModel thisModel = this.getModel();

        if("workloadunit".equals(propName)){
            IFormView formView = this.getView();
            DynamicObject workLoadUnit = (DynamicObject)formView.getModel().getValue("workloadunit");
            //精度-默认为选择单位精度
            int precision = 0;
            //对工作量精度的辅助说明
            String name = "";
            //精度规则-默认四舍五入
            RoundingMode roundingMode = RoundingMode.HALF_UP;
            // Without a unit the two values are rounded to whole numbers half up and the label
            // text is cleared.
            if(Objects.nonNull(workLoadUnit)){
                precision = (int)workLoadUnit.get("precision");
                name = workLoadUnit.getString("name");
                String precisionAccount = workLoadUnit.getString("precisionaccount");
                // precisionaccount 2 rounds down and 3 rounds up; any other value keeps HALF_UP.
                // Example: 12.345 at precision 2 becomes 12.35 with HALF_UP, 12.34 with DOWN and
                // 12.35 with UP.
                if ("2".equals(precisionAccount)) {
                    roundingMode = RoundingMode.DOWN;
                } else if ("3".equals(precisionAccount)) {
                    roundingMode = RoundingMode.UP;
                }
            }

            //单位修改后，更新单位显示，并按精度重新设置预计工作量和已折旧工作量
            Label labelap6 = getControl("labelap6");
            labelap6.setText(name);

            Object preUsingaMount = formView.getModel().getValue("preusingamount");
            if(Objects.nonNull(preUsingaMount)){
                BigDecimal preUsingaMountBigDecimal = (BigDecimal) preUsingaMount;
                // setScale also pads, so 5 at precision 2 becomes 5.00.
                preUsingaMountBigDecimal = preUsingaMountBigDecimal.setScale(precision, roundingMode);
                formView.getModel().setValue("preusingamount", preUsingaMountBigDecimal);
            }
            Object depredAmount = formView.getModel().getValue("depredamount");
            if(Objects.nonNull(depredAmount)){
                BigDecimal depredAmountBigDecimal = (BigDecimal) depredAmount;
                depredAmountBigDecimal = depredAmountBigDecimal.setScale(precision, roundingMode);
                formView.getModel().setValue("depredamount", depredAmountBigDecimal);
            }
            Map<String, Object> item = new HashMap<>();
            Map<String, Object> sc = new HashMap<>();
            // The same scale sc is pushed to both controls so the client shows as many decimals as
            // the values were rounded to.
            sc.put("sc", String.valueOf(precision));
            item.put("item", sc);
            formView.updateControlMetadata("depredamount", item);
            formView.updateControlMetadata("preusingamount", item);
        }

        // 累计折旧金额改变
        if(!FaUtils.isFieldEmpty(thisModel,"billstatus")){
            if (thisModel.getValue("billstatus").toString().equals(BillStatus.A.toString())) {
                if ("accumdepre".equalsIgnoreCase(propName)) {

                }
            }
        }
        // Read on every change: when opened from an asset card this is the parent's current
        // entity, otherwise the card's realcard reference.
        DynamicObject realcard = this.getRealCard();
        // For real cards whose source is not PURCHASE, toggling showcurrency resets the currency
        // to the base currency and lets original value be edited only while the flag is off; for
        // PURCHASE cards the toggle matches no later branch and does nothing.
        if ("showcurrency".equalsIgnoreCase(propName) && !"PURCHASE".equals(realcard.get("sourceflag"))) {
            thisModel.setValue("currency", thisModel.getValue("basecurrency"));
            boolean showcurrency = (Boolean) thisModel.getValue("showcurrency");
            this.getView().setEnable(!showcurrency, new String[]{"originalval"});
        } else {
            if ("currency".equalsIgnoreCase(propName)) {
                // A new currency gets its rate through FinCardCalc, and the rate field is locked
                // when the currency is the base currency.
                this.setCurrencyRate();
            } else if ("currencyrate".equalsIgnoreCase(propName) || "originalamount".equalsIgnoreCase(propName)) {
                // A rate or foreign amount change recomputes the purchase original value; the
                // returned value is not used here.
                this.setPurOriginalValue();
            } else if ("currency".equalsIgnoreCase(FaUtils.removeString_id(propName))) {
                this.setPreResidualVal();
            } else if ("originalval".equalsIgnoreCase(propName)) {
                // Original value drives net worth and expected residual value; while showcurrency
                // is off the foreign amount is kept equal to the base amount.
                this.setNetWorth();
                this.setPreResidualVal();
                boolean showcurrency = (Boolean) this.getModel().getValue("showcurrency");
                if (!showcurrency) {
                    thisModel.setValue("originalamount", this.getModel().getValue("originalval"));
                }
            } else if ("accumdepre".equalsIgnoreCase(propName)) {
                // Accumulated depreciation affects only net worth here.
                this.setNetWorth();
            } else if (!"networth".equalsIgnoreCase(propName) && !"decval".equalsIgnoreCase(propName)) {
                if ("depremethod".equalsIgnoreCase(propName)) {
                    //折旧方法改变时，根据是否为工作量折旧法控制工作量字段的显示
                    if(workLoadDepreMethod()){
                        getView().setVisible(Boolean.TRUE, new String[]{"workload"});
                        getView().setVisible(Boolean.TRUE, new String[]{"entry_sumworkload"});
                        getView().setVisible(Boolean.FALSE, new String[]{"monthaddidepreamount"});
                    } else {
                        getView().setVisible(Boolean.FALSE, new String[]{"workload"});
                        getView().setVisible(Boolean.FALSE, new String[]{"entry_sumworkload"});
                        getView().setVisible(Boolean.TRUE, new String[]{"monthaddidepreamount"});
                    }
                    // The labels, caption and scale follow the new method; for non-workload
                    // methods this also clears workloadunit.
                    dynamicModifyDepreField();
                } else if ("finaccountdate".equals(propName)) {
                    //修改入账日期时，将卡片期间设置为该日期所在的期间
                    long periodType = ((DynamicObject) thisModel.getValue("assetbook")).getLong("periodtype.id");
                    // The book's period type selects the period calendar in which the new date is
                    // looked up.
                    DynamicObject pd = PeriodUtil.getPeriodByDate((Date) thisModel.getValue("finaccountdate"), "id", periodType);
                    Long perioid = (Long) thisModel.getValue("period_id");
                    Long bizPeriod = (Long) thisModel.getValue("bizperiod_id");
                    // A card whose period and business period are both zero is left alone, so the
                    // date never assigns periods to it.
                    if (perioid == 0 && bizPeriod == 0) {
                        return;
                    }
                    // A date that falls in no period is put back to the change set's old value and
                    // the user is asked to maintain the matching period.
                    if (pd == null) {
                    	thisModel.setValue("finaccountdate",e.getChangeSet()[0].getOldValue());
                        this.getView().showTipNotification(ResManager.loadKDString("请维护入账日期对应的期间。","FaCurCardFinEditPlugin_12","fi-fa-formplugin"));
                        return;
                    }
                    // Both period and business period move to the period of the new date, and the
                    // currency rate is then fetched again through setCurrencyRate.
                    thisModel.setValue("period", pd.get("id"));
                    thisModel.setValue("bizperiod", pd.get("id"));
                    this.setCurrencyRate();
                }else if("depreuse".equals(propName)){
                    // beforePropertyChanged leaves the old depreciation use id here when the field
                    // was cleared or no card was found for the new use; it is written back and the
                    // slot emptied, so the restore happens once.
                    String depreuse=this.getPageCache().get("depreuse");
                    if(depreuse != null && !depreuse.equals("") ){
                        thisModel.setValue("depreuse",Long.parseLong(this.getPageCache().get("depreuse")));
                        this.getPageCache().put("depreuse","");
                    }


                }
            } else {
                // Reached only for networth and decval changes.
                this.setNetAmount();
            }

        }


    }

    /**
     * 根据折旧方法动态设置工作量相关字段--这里需要根据单位精度，单位调整显示
     */
    private void dynamicModifyDepreField() {
        // Workload method: unit field visible, precision from the unit or 0 without one, unit name
        // on labelap6, labelap7 blank and the workload caption. Other methods: unit hidden and
        // cleared, both labels show day or period, and the scale is fixed at 0. In both cases the
        // caption of monthaddidepreamount and the scale of depredamount and preusingamount are
        // updated.
        IFormView formView = this.getView();
        Map<String, Object> item = new HashMap<>();
        Map<String, Object> sc = new HashMap<>();
        //控制本期折旧字段显示的文本
        String monthAddiDepreAmountCaption = ResManager.loadKDString("本期折旧期数", "FaCurCardFinEditPlugin_20", "fi-fa-formplugin");
        if(workLoadDepreMethod()){
            formView.setVisible(Boolean.TRUE, new String[]{"workloadunit"});
            DynamicObject workloadunit=(DynamicObject)formView.getModel().getValue("workloadunit");
            int precision=0;
            String name="";
            if(workloadunit!=null) {
                precision = (int) workloadunit.get("precision");
                name = workloadunit.getString("name");
            }
            //设置工作量单位精度
            sc.put("sc", String.valueOf(precision));
            ((Label) formView.getControl("labelap7")).setText("");
            ((Label) formView.getControl("labelap6")).setText(name);
            monthAddiDepreAmountCaption = ResManager.loadKDString("本期工作量", "FaCurCardFinEditPlugin_22", "fi-fa-formplugin");
        } else {
            formView.setVisible(Boolean.FALSE, new String[]{"workloadunit"});
            // Clearing the unit keeps a non-workload card from holding a workload unit.
            formView.getModel().setValue("workloadunit", null);
            //非工作量折旧-显示天或者期
            String showLabelName = "";
            if(isDayDepre()) {
                showLabelName = ResManager.loadKDString("天", "FaCurCardFinEditPlugin_19", "fi-fa-formplugin");
                monthAddiDepreAmountCaption = ResManager.loadKDString("本期折旧天数", "FaCurCardFinEditPlugin_21", "fi-fa-formplugin");
            } else {
                showLabelName = ResManager.loadKDString("期", "FaCurCardFinEditPlugin_13", "fi-fa-formplugin");
            }
            ((Label) formView.getControl("labelap7")).setText(showLabelName);
            ((Label) formView.getControl("labelap6")).setText(showLabelName);
            //非工作量， 精度要为0， 即最小单位为1
            sc.put("sc", "0");
        }

        //控制本期折旧字段显示的文案
        ((DecimalEdit) formView.getControl("monthaddidepreamount")).setCaption(new LocaleString(monthAddiDepreAmountCaption));
        item.put("item", sc);
        formView.updateControlMetadata("depredamount", item);
        formView.updateControlMetadata("preusingamount", item);
    }

    /**
     * True only when the selected method's type equals "5"; a missing method or type gives false.
     * Every workload visibility decision in this plugin goes through this check.
     */
    private boolean workLoadDepreMethod(){
        DynamicObject depreDynamic = (DynamicObject)this.getModel().getValue("depremethod");
        String depreMethodType = null;
        if(depreDynamic != null){
            depreMethodType = depreDynamic.getString("type");
        }
        if(depreMethodType != null){
            return "5".equals(depreMethodType);
        }
        return false;
    }

    /**
     * 按天折旧
     * @return 折旧方法是否按天折旧
     */
    private boolean isDayDepre(){
        // Type "51", compared ignoring case, selects the day labels and caption; a missing method
        // gives false.
        DynamicObject depreDynamic = (DynamicObject)this.getModel().getValue("depremethod");
        if(depreDynamic != null){
            String depreMethodType = depreDynamic.getString("type");
            return "51".equalsIgnoreCase(depreMethodType);
        }
        return false;
    }

    /**
     * Handles only depreuse, before the new value is stored. A cleared value caches the old id for
     * propertyChanged to restore; an unchanged value or a change back to a pending old id returns
     * at once. Otherwise it either asks for confirmation or loads the card for the new use
     * directly.
     */
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        //切换折旧用途时提示是否确实切换，确实切换后卡片重新构建。
        if("depreuse".equals(propName)){
            // The new value may be a Long, a String or a DynamicObject depending on how it was
            // set, so it is reduced to a long id.
            Object aftDepreUse = e.getChangeSet()[0].getNewValue();
            DynamicObject befDepreUse = (DynamicObject)e.getChangeSet()[0].getOldValue();
            String billstatus = (String) getModel().getValue("billstatus");
            // The old value must be set here; its id is cached as a string for propertyChanged to
            // write back.
            if(aftDepreUse == null){
                getPageCache().put("depreuse",befDepreUse.getString("id"));
                return;
            }
            long aftId = 0l;
            if(aftDepreUse instanceof Long){
                aftId = (Long)aftDepreUse;
            }else if(aftDepreUse instanceof String){
                aftId = Long.parseLong((String)aftDepreUse);
            }else{
                aftId = ((DynamicObject)aftDepreUse).getLong("id");
            }

            //直接连按两次切换折旧用途
            String oldDepre = this.getPageCache().get("befDepreUse");
            // While a switch is pending, a change back to the cached old id, as confirmCallBack
            // makes when the user declines, clears the pending pair and returns without a second
            // prompt.
            if(oldDepre !=null && oldDepre.length()>0){
                if(oldDepre.equals(String.valueOf(aftId))){
                    this.getPageCache().put("befDepreUse", null);
                    this.getPageCache().put("aftDepreUse", null);
                    return;
                }
            }

            //如果切换前切换后是一样的 直接返回
            if(befDepreUse == null || befDepreUse.getLong("id") == aftId){
                // With no previous use or an unchanged id the slot is emptied, so propertyChanged
                // restores nothing.
                this.getPageCache().put("depreuse","");
                return;
            }
            //如果父单据是资产卡片，单独处理，不需要弹出确认框
            String parentFormId = getView().getFormShowParameter().getParentFormId();
            // Before leaving the current card, its data is stored in the parent asset card's cache
            // under the old use, so switching back returns the edited card instead of loading it
            // again.
            if("fa_asset_card".equals(parentFormId) || "fa_asset_initcard".equals(parentFormId) || "fa_split_asset_cards".equals(parentFormId)){
                updateCacheFinCardForAssetCard(befDepreUse);
            }
            // The prompt appears only for status A cards not opened from fa_asset_card or
            // fa_split_asset_cards, so status A cards opened from fa_asset_initcard are still
            // asked.
            if("A".equals(billstatus) && !"fa_asset_card".equals(parentFormId) && !"fa_split_asset_cards".equals(parentFormId)){
                // This pending pair in the page cache is what confirmCallBack and the check above
                // read.
                this.getPageCache().put("befDepreUse",befDepreUse.getString("id"));
                this.getPageCache().put("aftDepreUse",String.valueOf(aftId));
                this.getView().showConfirm(ResManager.loadKDString("切换折旧用途视为退出并重新打开新的财务卡片，确定要切换吗？","FaCurCardFinEditPlugin_14","fi-fa-formplugin"),
                        "", MessageBoxOptions.YesNo, ConfirmTypes.Default,new ConfirmCallBackListener("changeDepreUse",this));


            }else{
                // With no card for the new use, the old id is cached so propertyChanged puts it
                // back.
                DynamicObject finCard = getFinCard(aftId);
                if(finCard == null){
                    this.getPageCache().put("depreuse",befDepreUse.getString("id"));
                    return;
                }
                // createNewData replaces the whole model with the found card, and updateView then
                // redraws the form.
                model.createNewData(finCard);
                //从拆分资产卡片打开时，将状态设置为修改
                if("fa_split_asset_cards".equals(parentFormId)){
                    getView().setStatus(OperationStatus.EDIT);
                }
                this.getView().updateView();
            }

        }
    }

    /**
     * Yes loads the card for the pending new use; if none exists, or the user answers No, depreuse
     * is set back to the pending old id and the pending pair is cleared. On the not-found path the
     * early return skips the final clearing, and the restore's own beforePropertyChanged pass
     * clears the pair instead.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IDataModel model = this.getModel();
        String callBackId = messageBoxClosedEvent.getCallBackId();

        if("changeDepreUse".equals(callBackId)){
            if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
                long depreuse = Long.parseLong(this.getPageCache().get("aftDepreUse"));
                DynamicObject fincard = getFinCard(depreuse);
                if(fincard == null){
                    model.setValue("depreuse",this.getPageCache().get("befDepreUse"));
                    return;
                }
                model.createNewData(fincard);
                this.getView().updateView();
            }else{
                model.setValue("depreuse", this.getPageCache().get("befDepreUse"));
            }
            this.getPageCache().put("befDepreUse",null);
            this.getPageCache().put("aftDepreUse",null);
        }
    }

    /**
     * Two sources: when opened from an asset card, the card comes from the parent's Base64 cache
     * map; otherwise it is searched by number, org and use and then loaded in full with this
     * form's entity type. Returns null when no card matches.
     */
    private DynamicObject getFinCard(Long depreuse){
        IFormView view = getView();
        String parentFormId = view.getFormShowParameter().getParentFormId();
        if("fa_asset_card".equals(parentFormId) || "fa_asset_initcard".equals(parentFormId) || "fa_split_asset_cards".equals(parentFormId)){
            IFormView parentView = view.getParentView();
            String cacheDepreUseCard = parentView.getPageCache().get("depreUseCard");
            // The parent must already hold the depreUseCard entry; keys are Long ids, matching the
            // entries put with getLong.
            Map<Long,DynamicObject> depreUseCardMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(cacheDepreUseCard);
            return depreUseCardMap.get(depreuse);
        }else{
            //非资产卡片编辑页面打开处理流程：根据组织，当前卡片编号，折旧用途 查找卡片。
            String number = (String)this.getModel().getValue("number");
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            long orgid = org.getLong("id");
            // 是否查询原始数据，由入参决定。
            Boolean queryOriData;
            // The originaldata flag is captured once per page and reused, so after createNewData
            // replaces the model, later switches keep searching the same kind of card as the first
            // one did.
            String queryOriDataCacheStr = this.getPageCache().get(CACHE_KEY_QUERYORIDATA);
            if (StringUtils.isEmpty(queryOriDataCacheStr)) {
                queryOriData = (Boolean)this.getModel().getValue("originaldata");
                this.getPageCache().put(CACHE_KEY_QUERYORIDATA, String.valueOf(queryOriData));
            } else {
                queryOriData = Boolean.parseBoolean(queryOriDataCacheStr);
            }
            //先根据折旧用途切换后的值，查出要返回的财务卡片
            DynamicObject finCard;
            // Original and regular data are looked up by two separate FaUtils methods taking the
            // same number, org and use.
            if(queryOriData){
                finCard = FaUtils.getOriFinCardByNumberOrgAndDepreuse(number, orgid, depreuse);
            }else{
                finCard = FaUtils.getFinCardByNumberOrgAndDepreuse(number, orgid, depreuse);
            }
            if(finCard != null){
                //根据卡片id 查出财务卡片的完整实体。
                DynamicObject fin = BusinessDataServiceHelper.loadSingle(finCard.getLong("id"),this.getModel().getDataEntityType().getName());
                return fin;
            }
            return null;
        }
    }

    //从资产卡片打开的财务卡片，修改折旧用途后 将当前卡片数据 存入资产卡片的缓存中。避免重复从数据库中获取
    private void updateCacheFinCardForAssetCard(DynamicObject befDepreUse){
        // Acts only for asset card parents: takes the current card, sets its depreuse back to the
        // old use so it matches its cache key, and writes the map back to the parent page cache as
        // Base64.
        String parentFormId = getView().getFormShowParameter().getParentFormId();
        List<String> assetCardNames = Arrays.asList("fa_asset_card", "fa_asset_initcard", "fa_split_asset_cards");
        if (!assetCardNames.contains(parentFormId)) {
            return;
        }
        IFormView parentView = getView().getParentView();
        DynamicObject finCard = getModel().getDataEntity(true);
        //重新设置为切换之前的折旧用途
        finCard.set("depreuse",befDepreUse);
        String cacheDepreUseCard = parentView.getPageCache().get("depreUseCard");
        // The parent's map must already exist; an entry for the same use is overwritten, so the
        // cache holds the latest edits for each use.
        Map<Long,DynamicObject> depreUseCardMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(cacheDepreUseCard);
        // 将各个折旧用途对应的财务卡片放入资产卡片的pagecache中
        depreUseCardMap.put(befDepreUse.getLong("id"),finCard);
        cacheDepreUseCard = SerializationUtils.serializeToBase64(depreUseCardMap);
        parentView.getPageCache().put("depreUseCard",cacheDepreUseCard);
    }

    /**
     * 获取真实卡片
     * 从资产卡片打开时，实时获取资产卡片，以便获取最新状态。
     *
     * @return 真实卡片
     */
    protected DynamicObject getRealCard() {
        // For asset card parents the parent's whole entity is returned as the real card, so
        // sourceflag, masterid and srcbillid are read from it; otherwise the card's realcard
        // reference is returned, which may be null.
        IFormView view = getView();
        String parentFormId = view.getFormShowParameter().getParentFormId();
        if ("fa_asset_card".equals(parentFormId) || "fa_asset_initcard".equals(parentFormId) || "fa_split_asset_cards".equals(parentFormId)) {
            IFormView parentView = view.getParentView();
            //返回父页面的资产卡片数据
            return parentView.getModel().getDataEntity(true);
        } else {
            return (DynamicObject) getModel().getValue("realcard");
        }
    }

    /**
     * Picks the policy row of the depreciation system whose category long number is the longest
     * prefix of the given long number, returning an exact match at once. Example: for 01.02.03
     * with rows 01 and 01.02, the differences are 6 and 3, so row 01.02 wins. Returns null when no
     * row's number is a prefix.
     */
    protected DynamicObject getAssetPolicyEntryByBook(long depresystemId, String assetCatLongNumber) {
        DynamicObject dyn = null;
        dyn = BusinessDataServiceHelper.loadSingle(depresystemId, EntityMetadataCache.getDataEntityType("fa_depresystem"));
        DynamicObjectCollection entrysDOC = dyn.getDynamicObjectCollection("assetpolicy_entry");
        DynamicObject selectedRow = null;
        // 999 is the starting bound, so a prefix whose length difference is 999 or more is never
        // chosen.
        int index = 999;

        for (int i = 0; i < entrysDOC.size(); ++i) {
            DynamicObject wholeRow = entrysDOC.get(i);
            DynamicObject rowAssetCat = (DynamicObject) wholeRow.get("assetcat");
            String rowAssetCatNumber = rowAssetCat.getString("longnumber");
            if (assetCatLongNumber.indexOf(rowAssetCatNumber) == 0) {
                int differenceLength = assetCatLongNumber.length() - rowAssetCatNumber.length();
                if (differenceLength == 0) {
                    selectedRow = wholeRow;
                    return selectedRow;
                }

                if (differenceLength < index) {
                    index = differenceLength;
                    selectedRow = wholeRow;
                }
            }
        }

        return selectedRow;
    }

    /**
     * FinCardCalc reads and writes the model through the DataModelWrapper; the value returned is
     * not used by propertyChanged.
     */
    private BigDecimal setPurOriginalValue() {
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        return FinCardCalc.setPurOriginalValue(objWrapper);
    }

    /**
     * FinCardCalc sets the rate and reports whether the currency is the base currency, which
     * decides whether the rate field is locked.
     */
    private void setCurrencyRate() {
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        boolean isBaseCurrency = FinCardCalc.setCurrencyRate(objWrapper);
        if (isBaseCurrency) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"currencyrate"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"currencyrate"});
        }

    }

    /**
     * A null result means no asset policy was found for the category, and the user is told the
     * expected residual value cannot be computed.
     */
    private BigDecimal setPreResidualVal() {
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        DynamicObject basecurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        BigDecimal preResidualVal = FinCardCalc.setPreResidualVal(objWrapper, true, basecurrency);
        if (preResidualVal == null) {
            this.getView().showMessage(ResManager.loadKDString("注意：根据资产类别找不到对应的资产政策，无法确定残值率进而计算预计净残值。","FaCurCardFinEditPlugin_15","fi-fa-formplugin"));
        }
        return preResidualVal;
    }

    /**
     * Both net calculations return their value, but the callers in this plugin rely only on what
     * they write into the model.
     */
    private BigDecimal setNetWorth() {
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        return FinCardCalc.setNetWorth(objWrapper);
    }

    private BigDecimal setNetAmount() {
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        return FinCardCalc.setNetAmount(objWrapper);
    }

    /**
     * Closing skips the unsaved-changes check when the form was opened in view status or the card
     * is in status C; otherwise the default check stays on.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        OperationStatus s = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(s)) {
            e.setCheckDataChange(false);
        }

        String billstatus = (String) this.getModel().getValue("billstatus");
        if ("C".equalsIgnoreCase(billstatus)) {
            e.setCheckDataChange(false);
        }
    }

    /**
     * Each linked field reads the bill id from the clicked row of its own grid and, when it is
     * nonzero, opens the matching bill in view status in a new main tab under _submaintab_. Clear
     * records choose fa_clearbill or fa_restartrealbill by their source, and split-merge records
     * open the merge bill for MERGING rows and the split bill otherwise.
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String linkField = e.getFieldName();
        BillShowParameter parameter;
        Long id;
        if ("spli_billno".equals(linkField)) {
            id = this.getModel().getEntryEntity("entrysplibill").get(e.getRowIndex()).getLong("spli_billid");
            // A null or zero id means the row links to no bill, so the click does nothing.
            if (id != null && id != 0L) {
                parameter = new BillShowParameter();
                parameter.setFormId("fa_assetsplitbill");
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        } else if ("spli_afternumber".equals(linkField)) {
            id = this.getModel().getEntryEntity("entrysplibill").get(e.getRowIndex()).getLong("spli_afterid");
            if (id != null && id != 0L) {
                parameter = new BillShowParameter();
                parameter.setFormId("fa_card_real");
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        } else if ("changebillnumber".equals(linkField)) {
            id = this.getModel().getEntryEntity("entrychangebill").get(e.getRowIndex()).getLong("changebillid");
            if (id != null && id != 0L) {
                parameter = new BillShowParameter();
                parameter.setFormId("fa_change_dept");
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        } else if ("clearbillnumber".equals(linkField)) {
            id = this.getModel().getEntryEntity("entryclearbill").get(e.getRowIndex()).getLong("clearbillid");
            String sourceBill = this.getModel().getEntryEntity("entryclearbill").get(e.getRowIndex()).getString("clearsourcebill");
            if (id != null && id != 0L) {
                parameter = new BillShowParameter();
                if ("fa_clearbill".equals(sourceBill)) {
                    parameter.setFormId("fa_clearbill");
                } else if ("fa_restartrealbill".equals(sourceBill)) {
                    parameter.setFormId("fa_restartrealbill");
                }
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        } else if ("dispatchbillnumber".equals(linkField)) {
            id = this.getModel().getEntryEntity("dispatch_entry").get(e.getRowIndex()).getLong("dispatchbillid");
            if (id != null && id != 0L) {
                parameter = new BillShowParameter();
                parameter.setFormId("fa_dispatch_in");
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        } else if ("devaluebillno".equals(linkField)) {
            id = this.getModel().getEntryEntity("entrydevalbill").get(e.getRowIndex()).getLong("devalueid");
            if (id != null && id != 0) {
                BillShowParameter billParam = new BillShowParameter();
                billParam.setFormId("fa_asset_devalue");
                billParam.setPkId(id);
                billParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billParam.getOpenStyle().setTargetKey("_submaintab_");
                billParam.setStatus(OperationStatus.VIEW);
                this.getView().showForm(billParam);
            }
        } else if("depreadjustbillno".equals(linkField)) {
            id = this.getModel().getEntryEntity("depreadjustentry").get(e.getRowIndex()).getLong("depreadjustid");
            if (id != null && id != 0) {
                BillShowParameter billParam = new BillShowParameter();
                billParam.setFormId("fa_depreadjustbill");
                billParam.setPkId(id);
                billParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billParam.getOpenStyle().setTargetKey("_submaintab_");
                billParam.setStatus(OperationStatus.VIEW);
                this.getView().showForm(billParam);
            }
        } else if("merge_billno".equals(linkField)) {
            id = this.getModel().getEntryEntity("merge_entry").get(e.getRowIndex()).getLong("mergebillid");
            if (id != null && id != 0) {
                BillShowParameter billParam = new BillShowParameter();
                billParam.setFormId("fa_mergebill");
                billParam.setPkId(id);
                billParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billParam.getOpenStyle().setTargetKey("_submaintab_");
                billParam.setStatus(OperationStatus.VIEW);
                this.getView().showForm(billParam);
            }
        } else if("sm_billno".equals(linkField)) {
            id = this.getModel().getEntryEntity("split_merge_entry").get(e.getRowIndex()).getLong("sm_billid");
            String type = this.getModel().getEntryEntity("split_merge_entry").get(e.getRowIndex()).getString("sm_billtype");
            if (id != null && id != 0) {
                BillShowParameter billParam = new BillShowParameter();
                if(BizStatusEnum.MERGING.name().equals(type)){
                    billParam.setFormId("fa_mergebill");
                }else{
                    billParam.setFormId("fa_assetsplitbill");
                }
                billParam.setPkId(id);
                billParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billParam.getOpenStyle().setTargetKey("_submaintab_");
                billParam.setStatus(OperationStatus.VIEW);
                this.getView().showForm(billParam);
            }
        }
    }

    /**
     * Fills the depreciation forecast only for saved cards and only when its tab is opened:
     * collects the ids of all real cards sharing the real card's master id and passes them with
     * the card's org and use to BusinessRecordSectionHandler, then refreshes only the forecast
     * grid.
     */
    private void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        boolean fromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if ("tab_depreforcast".equals(tabKey) && fromDatabase) {
            DynamicObject realCard = getRealCard();
            if (realCard == null) {
                logger.info("FaCurCardFinEditPlugin: real card is null");
                return;
            }
            long masterId = realCard.getLong("masterid");
            // Every real card with this master id is included, not only the one linked to this
            // card.
            DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "id", new QFilter("masterid", "=", masterId).toArray());
            List<Long> realCardIds = realCards.stream().map(v->v.getLong("id")).collect(Collectors.toList());
            // The org and depreciation use ids are cast to primitive long, so both must be set.
            long orgId = (long) this.getModel().getValue(Fa.id("org"));
            long depreUseId = (long) this.getModel().getValue(Fa.id("depreuse"));
            new BusinessRecordSectionHandler(this, getView()).fillDepreForcastTab(realCardIds, depreUseId, orgId);
            getView().updateView("depreforecast_entry");
        }
    }

    /**
     * Guards unaudit and delete. When period and business period differ, the operation is
     * cancelled unless the period equals the book's current period. When they are equal, an
     * illegal-operation log entry is written for fa_card_fin operations whose key is not unaudit
     * and for every fa_initcard_fin operation, without cancelling. Any exception is only logged,
     * so a failure here never cancels the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        try {
            FormOperate operate = (FormOperate) args.getSource();
            String operateType = operate.getType();
            // 删除/反审核操作，判断期间是否本期
            if (operateType.equals("unaudit") || operateType.equals("delete")) {
                IDataModel thisModel = this.getModel();
                Long perioid = (Long) thisModel.getValue("period_id");
                Long bizPeriod = (Long) thisModel.getValue("bizperiod_id");
                String entityId = operate.getEntityId();
                String operateKey = operate.getOperateKey();
                // String concatenation turns a null org id into the text null instead of failing.
                String orgId = thisModel.getValue("org_id") + "";
                String number = (String) thisModel.getValue("number");
                //期间与业务期间不同且期间不是账簿当前期间的，不能做“反审核”、“删除”
                if (perioid.longValue() != bizPeriod.longValue()) {
                    Long bookId = (Long) getModel().getValue("assetbook_id");
                    QFilter[] filters = {new QFilter("id", "=", bookId)};
                    DynamicObject dy = QueryServiceHelper.queryOne("fa_assetbook", "curperiod", filters);
                    Long curperiod= dy.getLong("curperiod");
                    if (perioid.longValue() != curperiod.longValue()){
                        this.getView().showMessage(String.format(ResManager.loadKDString("资产编码%s非本期新增，不能做反审核、删除类型操作。", "FaCurCardFinEditPlugin_16","fi-fa-formplugin"), number));
                        args.setCancel(true);
                    }
                }
                else
                {
                    //财务卡片：除“反审核”外的操作记录非法操作日志
                    if (entityId.equals("fa_card_fin") && !operateKey.equals("unaudit")) {
                        // Writing the log does not cancel; the operation still continues.
                        String logStr = String.format(ResManager.loadKDString("非法财务卡片操作：对单据%1$s采取非标准产品操作%2$s，对应的资产编码为%3$s。", "FaCurCardFinEditPlugin_17","fi-fa-formplugin"), entityId, operateKey,number);
                        FaOperateLogUtil.insetFaIllegalOperateLog(orgId, entityId, operateKey, logStr);
                    }
                    //期初财务卡片：记录非法操作日志
                    else if (entityId.equals("fa_initcard_fin")) {
                        String logStr = String.format(ResManager.loadKDString("非法财务卡片操作：对单据%1$s采取非标准产品操作%2$s，对应的资产编码为%3$s。", "FaCurCardFinEditPlugin_17","fi-fa-formplugin"), entityId, operateKey,number);
                        FaOperateLogUtil.insetFaIllegalOperateLog(orgId, entityId, operateKey, logStr);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("illegal:" + ThrowableHelper.toString(ex));
        }

    }
}
