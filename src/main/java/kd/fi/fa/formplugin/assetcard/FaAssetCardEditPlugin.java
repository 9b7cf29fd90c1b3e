/*
 * Keeps a set of financial cards, one per depreciation use, alongside the physical asset card
 * being edited. The cards live in the page cache as a Base64-serialized map from depreuse id to
 * card data package. The map is generated on create or queried on load, changed when the asset
 * category or real accounting date changes, and merged with the embedded financial-card page
 * before each operation. The embedded child form shows one card at a time, and a cached
 * "reloadFinCard" flag records whether that page still awaits its first card. After each
 * successful operation except viewing relations, the map is reloaded from the database and the
 * active card is pushed back to the child page.
 */
package kd.fi.fa.formplugin.assetcard;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.cardgenerate.CardGenerateHelper;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBigDecimalUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaCardVersion2Utils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.cache.FaBusinessImportCardThreadCacheUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 描述： 资产卡片-卡片管理-单据-卡片编辑插件
 *
 */
public class FaAssetCardEditPlugin extends AbstractBillPlugIn implements TabSelectListener {

    /** 记录操作日志的 logger */
    private static final Log logger = LogFactory.getLog(FaAssetCardEditPlugin.class);

    /** pageCache 中使用的变量 key */
    public static final String PAGE_CACHE_DEPRE_USE_CARD = "depreUseCard";
    /**
     * Holds the page id of the embedded financial-card form; it is written after showForm and used
     * with getView to reach that child view and its model.
     */
    public static final String PAGE_CACHE_FIN_CARD_PAGE_ID = "finCardPageId";
    /**
     * "1" means the embedded page was opened empty and has not yet received a card; "0" means it
     * holds data, either opened by pk or already filled from the cache.
     */
    public static final String PAGE_CACHE_RELOAD_FIN_CARD = "reloadFinCard";
    /**
     * Set to "1" just before an old value is restored, so that the propertyChanged fired by the
     * restore is swallowed once instead of being applied to the cards again.
     */
    private static final String PAGE_CACHE_RESTORE_VALUE = "restoreValue";

    /** 使用的常量 */
    private static final String RELOAD_FIN_TRUE = "1";
    private static final String RELOAD_FIN_FALSE = "0";
    private static final String RESTORE_VALUE = "1";
    /**
     * Custom parameter key through which a split-bill parent form passes the depreuse id to show
     * by default.
     */
    public static final String KEY_DEFAULT_DEPREUSE_ID = "default_depreuse_id";

    /**
     * The listener lets tabSelected fill the financial page lazily the first time its tab is
     * opened.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 向 Tab 组件注册 TabSelectListener
        Tab assetInfoTab = this.getView().getControl("assetinfotab");
        assetInfoTab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Inside a split bill the card is not initialized here, so no physical id is generated and
        // no financial-card map is cached.
        if (parentFormIsSplitBill()) {
            return;
        }
        // 判断是否来自导入
        IBillModel iBillModel = (IBillModel) this.getModel();
        boolean isFromImport = iBillModel.isFromImport();
        // Imported data skips initCard, so no "depreUseCard" entry is cached for it and
        // getDefaultFinCard later returns null.
        if (!isFromImport) {
            this.initCard();
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The map is rebuilt from the database before binding, so the tab and page logic that runs
        // after binding reads the current cards.
        this.loadFinCard();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The child page must be embedded first, because that step records the page id and the
        // reload flag that later tab handling reads.
        this.insertFinCardLayout();
        this.setAssetInfoTabSelect();
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        if ("fintab".equals(tabKey)) {
            String reloadFin = this.getPageCache().get(PAGE_CACHE_RELOAD_FIN_CARD);
            // With the flag at "0", reselecting the tab does not overwrite edits already made on
            // the child page. An absent flag is not "0", so it still triggers a reload.
            if (RELOAD_FIN_FALSE.equals(reloadFin)) {
                return;
            }
            this.reloadDefaultFinCard();
        }
    }

    /**
     * 更新关联财务卡片的值
     *
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propKey = e.getProperty().getName();
        // Only these two fields are carried over into the financial cards; changes to other fields
        // do not touch the cached map.
        if ("assetcat".equals(propKey)) {
            this.processFieldChangedToFinCard(e, this::handleAssetCatChanged);
        } else if ("realaccountdate".equals(propKey)) {
            this.processFieldChangedToFinCard(e, this::handleRealAccountDateChanged);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = ((FormOperate) args.getSource());
        // Clearing finCardId makes the new card's embedded page and tab choice behave as if no
        // financial card was preselected.
        if (operate instanceof New) {
            this.getView().getFormShowParameter().setCustomParam("finCardId", null);
        }
        // 将财务卡片数据存入操作参数中
        String depreUseCardStr = this.cacheCurrentFinCard();
        operate.getOption().setVariableValue("assetCardFinInfo", depreUseCardStr);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // A missing or failed result leaves the page and cache untouched.
        if (result == null || !result.isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        // Viewing relations changes no data, so the reload below is skipped.
        if ("viewbillrelation".equals(operateKey)) {
            return;
        }
        if ("unaudit".equals(operateKey)
                || "audit".equals(operateKey)) {
            // The org id feeds the check on whether current-period entry splitting is enabled;
            // only then are entry links refreshed after audit or unaudit.
            Long orgId = this.getModel().getDataEntity().getLong(Fa.id("org"));
            boolean enableCurPeriodSplit = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);
            if (enableCurPeriodSplit) { // 当期分录拆分时，更新分录关联的财务卡片
                this.updateEntryFinCard();
            }
        }
        // The map is reloaded from the database first, and then the active card is pushed to the
        // child page; the push does nothing while the reload flag is "1".
        this.loadFinCard();
        this.updateCurrentFinCard();
    }

    /**
     * 更新分录上关联的财务卡片
     *
     * 从数据库读取分录当前关联的财务卡片并回写到分录上
     *
     */
    private void updateEntryFinCard() {
        // Entry-to-card links are read straight from t_fa_asset_finentry on the "fa" route, so the
        // model picks up the links the database now holds after audit or unaudit.
        DynamicObject assetCard = this.getModel().getDataEntity(true);
        DynamicObjectCollection finEntries = assetCard.getDynamicObjectCollection("finentry");
        Set<Long> entryIds = new HashSet<>();
        finEntries.stream().forEach(t -> entryIds.add(t.getLong("id")));

        // Example: a row fentryid 10, ffincardid 500 maps entry 10 to card 500. Entries with no
        // row keep their current link.
        Map<Long, Long> entryIdFinCardIdMap = new HashMap<>(finEntries.size());
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fentryid,ffincardid from t_fa_asset_finentry where ");
        querySql.appendIn(" fentryid ", entryIds.toArray(new Long[0]));
        // 查询分录与财务卡片的关联关系
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fa"), querySql);) {
            for (Row row : dataSet) {
                entryIdFinCardIdMap.put(row.getLong("fentryid"), row.getLong("ffincardid"));
            }
        }

        // 查询所有财务卡片的数据
        Map<Object, DynamicObject> finCardRecords = BusinessDataServiceHelper.loadFromCache("fa_card_fin_base",
            new QFilter[] {new QFilter("id", "in", entryIdFinCardIdMap.values())});

        /** 使用 DynamicProperty 更新分录上的值 */
        MainEntityType entityType = this.getModel().getDataEntityType();
        // The ordinals of the fincard property and its id property are looked up once from the
        // entry item type, so their change marks can be cleared per entry.
        DynamicObjectType itemPropertyType =
            ((EntryProp) entityType.getProperty("finentry")).getDynamicCollectionItemPropertyType();
        DynamicProperty property = itemPropertyType.getProperty("fincard");
        DynamicProperty cardIdProperty = itemPropertyType.getProperty(Fa.id("fincard"));

        for (DynamicObject finEntry : finEntries) {
            Long entryId = finEntry.getLong("id");
            DataEntityState dataEntityState = finEntry.getDataEntityState();
            if (entryIdFinCardIdMap.containsKey(entryId)) {
                Long finCardId = entryIdFinCardIdMap.get(entryId);
                // Both the id field and the object field are set, so the entry's reference and its
                // loaded data agree; an id missing from finCardRecords yields a null object.
                finEntry.set(Fa.id("fincard"), finCardId);
                finEntry.set("fincard", finCardRecords.get(finCardId));
                // Clearing the biz-changed marks keeps this refresh from showing up as a user
                // change on the entry.
                dataEntityState.setBizChanged(property.getOrdinal(), Boolean.FALSE);
                dataEntityState.setBizChanged(cardIdProperty.getOrdinal(), Boolean.FALSE);
            }
        }
    }

    /**
     * 处理财务卡片字段值改变的事件
     *
     * @param e
     *            属性变化的参数
     * @param handler
     *            变化字段的处理方法
     */
    private void processFieldChangedToFinCard(PropertyChangedArgs e, BiConsumer<DynamicObject, Object> handler) {
        // 还原旧值时触发的属性变化不再联动财务卡片
        String restoreValue = this.getPageCache().get(PAGE_CACHE_RESTORE_VALUE);
        // The flag is removed on first sight, so the next genuine change of either field is
        // processed normally.
        if (RESTORE_VALUE.equals(restoreValue)) {
            this.getPageCache().remove(PAGE_CACHE_RESTORE_VALUE);
            return;
        }
        // 获取新值
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Clearing a field leaves the financial cards as they are.
        if (newValue == null) {
            logger.info("变更后的值为null，不联动更新字段。");
            return;
        }
        // Child-page edits are merged in first, so the handler works on the latest version of the
        // active card and the string doubles as a rollback snapshot.
        String cacheDepreUseCardStr = this.cacheCurrentFinCard();
        // 缓存Map<Long, DynamicObject>，key: depreuse.id，value: 财务卡片数据包
        Map<Long, DynamicObject> depreUseCardMap =
            (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(cacheDepreUseCardStr);
        try {
            // The handler changes every card in the map in place; the first KDBizException stops
            // the loop, even if earlier cards were already changed.
            for (DynamicObject finCard : depreUseCardMap.values()) {
                handler.accept(finCard, newValue);
            }
        } catch (KDBizException kdBizException) {
            // 还原值
            depreUseCardMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(cacheDepreUseCardStr);
            Object oldValue = e.getChangeSet()[0].getOldValue();
            String propName = e.getProperty().getName();
            // The flag must be set before setValue, because setValue raises propertyChanged again
            // and that nested call consumes the flag and returns at once.
            this.getPageCache().put(PAGE_CACHE_RESTORE_VALUE, RESTORE_VALUE);
            this.getModel().setValue(propName, oldValue);

            logger.error("资产卡片值改变事件发生异常。", kdBizException);
            this.getView().showErrorNotification(kdBizException.getMessage());
        }
        // 更新缓存
        cacheDepreUseCardStr = SerializationUtils.serializeToBase64(depreUseCardMap);
        this.getPageCache().put(PAGE_CACHE_DEPRE_USE_CARD, cacheDepreUseCardStr);
        // 更新页面，页面中为激活的数据包
        this.updateCurrentFinCard();
    }

    /**
     * 处理资产类别字段值改变的赋值
     *
     * @param finCard
     *            财务卡片业务数据包
     * @param newValue
     *            资产类别字段新值（基础资料）
     */
    private void handleAssetCatChanged(DynamicObject finCard, Object newValue) {
        if (newValue == null) {
            return;
        }
        /** 更新资产类别 */
        DynamicObject newAssetCat = (DynamicObject)newValue;
        // The new category is set even if the book check below fails, so that card keeps the
        // category without the derived values.
        finCard.set("assetcat", newAssetCat);
        /** 更新折旧方法、工作量单位、净残值率、预计使用期间数、预计净残值 */
        DynamicObject assetBook = finCard.getDynamicObject("assetbook");
        // With no book the policy cannot be looked up; a notification is shown and the loop moves
        // on to the next card without rolling back.
        if (assetBook == null) {
            // 业务异常：财务卡片未关联资产账簿
            this.getView().showErrorNotification(ResManager
                .loadKDString("财务卡片数据异常，未关联资产账簿。", "FaAssetCardEditPlugin_0", "fi-fa-formplugin"));
            return;
        }
        // The policy entry for this book and category supplies every derived value below.
        DynamicObject policyEntry = AssetPolicyUtil
            .getByBookAndCat(assetBook.getPkValue(), newAssetCat.getPkValue());
        DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
        // The depreciation method and workload unit are filled from the policy only when the card
        // has none. The residual value rate, by contrast, is always overwritten.
        if (depreMethod == null) {
            depreMethod = policyEntry.getDynamicObject("depremethod");
            finCard.set("depremethod", depreMethod);
        }

        DynamicObject workLoadUnitDynObj = finCard.getDynamicObject("workloadunit");
        if (Objects.isNull(workLoadUnitDynObj)) {
            workLoadUnitDynObj = policyEntry.getDynamicObject("workloadunit");
            finCard.set("workloadunit", workLoadUnitDynObj);
        }

        finCard.set("netresidualvalrate", policyEntry.get("netresidualvalrate"));
        // 如果预计使用期间数为0，则从政策上取预计使用值
        BigDecimal preUsingAmount = finCard.getBigDecimal("preusingamount");
        // Used periods are derived only when the amount is zero. Example: expectuse 5 with
        // getYearPeriodType returning 12 gives 60; for method type "5", expectuse is used as is.
        // The year passed in is the current calendar year.
        if (BigDecimal.ZERO.compareTo(preUsingAmount) == 0) {
            String depreMethodType = depreMethod == null ? "" : depreMethod.getString("type");
            long periodTypeId = assetBook.getLong(Fa.id("periodtype"));
            BigDecimal expectUse = policyEntry.getBigDecimal("expectuse");
            // 折旧方法类型不为5时按年期间数换算
            if (!"5".equals(depreMethodType)) {
                int yearPeriodType = FaBusinessImportCardThreadCacheUtil.getYearPeriodType(Calendar.getInstance().get(Calendar.YEAR), periodTypeId);
                finCard.set("preusingamount", expectUse.multiply(new BigDecimal(yearPeriodType)));
            } else { // 折旧方法类型为5时直接取预计使用值
                finCard.set("preusingamount", expectUse);
            }
        }
        BigDecimal preResidualVal = finCard.getBigDecimal("preresidualval");
        // Residual value is derived only when it is zero. Example: originalval 10000, policy rate
        // 5 and precision 2 give 10000 × 5 / 100 = 500.00, rounded half up.
        if (BigDecimal.ZERO.compareTo(preResidualVal) == 0) {
            DynamicObject baseCurrency = finCard.getDynamicObject("basecurrency");
            int amtPrecision = baseCurrency.getInt("amtprecision");
            BigDecimal originalVal = finCard.getBigDecimal("originalval");
            BigDecimal netResidualValRate = policyEntry.getBigDecimal("netresidualvalrate");
            preResidualVal = originalVal.multiply(netResidualValRate)
                .divide(FaBigDecimalUtil.HUNDRED, amtPrecision, BigDecimal.ROUND_HALF_UP);
            finCard.set("preresidualval", preResidualVal);
        }
    }

    /**
     * 处理真实卡片入账日期字段值改变的赋值
     *
     * @param finCard
     *            财务卡片数据包
     * @param newValue
     *            真实卡片入账日期新值（日期类型）
     */
    private void handleRealAccountDateChanged(DynamicObject finCard, Object newValue) {
        if (newValue == null) {
            return;
        }
        // 更新关联的实物卡片数据
        Date newRealAccountDate = (Date)newValue;
        DynamicObject realcard = finCard.getDynamicObject("realcard");
        if (realcard != null) {
            // Keeps the nested physical card on each financial card in step with the new date.
            realcard.set("realaccountdate", newRealAccountDate);
        }

        // 实物入账日期早于默认财务入账日期时，使用默认财务入账日期
        Date defaultFinAccountDate = this.getDefaultFinAccountDate(finCard);
        long periodId = finCard.getLong(Fa.id("period"));
        // 未关联会计期间时直接使用实物入账日期
        Date finAccountDate;
        // Dates compare by day. A real date on or after the default date is used as is; an earlier
        // one is raised to the default. With no period, the real date is always used.
        if (DateUtil.compareShortDate(newRealAccountDate, defaultFinAccountDate) >= 0 || periodId == 0) {
            finAccountDate = newRealAccountDate;
        } else {
            finAccountDate = defaultFinAccountDate;
        }
        // 已关联会计期间时，按财务入账日期更新会计期间
        if (periodId != 0) {
            DynamicObject assetBook = finCard.getDynamicObject("assetbook");
            long periodTypeId = assetBook.getLong(Fa.id("periodtype"));
            // Looks up the period containing the chosen date for the book's period type. A null
            // result throws, and processFieldChangedToFinCard catches that and rolls back every
            // card.
            DynamicObject accountPeriod = PeriodUtil.getPeriodFullObjByDate(finAccountDate, periodTypeId);
            // 业务异常：请维护财务入账日期[%s]对应的会计期间。
            if (accountPeriod == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("请维护财务入账日期[%s]对应的会计期间。",
                    "FaAssetCardEditPlugin_1", "fi-fa-formplugin"), DateUtil.formatToString(finAccountDate)));

            }
            // Both period fields receive the same period object.
            finCard.set("period", accountPeriod);
            finCard.set("bizperiod", accountPeriod);
        }
        finCard.set("finaccountdate", finAccountDate);
    }

    /**
     * 获取默认的财务入账日期
     *
     * 当前日期在账簿当前期间内时取当前日期，否则取期间结束日期，并去掉时分秒
     *
     * @param finCard
     *            财务卡片数据包
     * @return 默认的财务入账日期
     */
    private Date getDefaultFinAccountDate(DynamicObject finCard) {
        DynamicObject book = finCard.getDynamicObject("assetbook");
        // A book without a current period cannot yield a default date, so the change fails and is
        // rolled back by the caller.
        if (book.getDynamicObject("curperiod") == null) {
            // 业务异常：请维护对应账簿并设置启用状态。
            throw new KDBizException(ResManager
                .loadKDString("请维护对应账簿并设置启用状态。",
                    "FaAssetCardEditPlugin_2", "fi-fa-formplugin"));
        }
        DynamicObject currentPeriod = book.getDynamicObject("curperiod");
        // The cached period reference may hold only its key, so the full bd_period record is
        // loaded to read its dates.
        if (!currentPeriod.containsProperty("begindate")) {
            currentPeriod = BusinessDataServiceHelper.loadSingleFromCache(currentPeriod.getPkValue(), "bd_period");
        }
        Date beginDate = currentPeriod.getDate("begindate");
        Date endDate = currentPeriod.getDate("enddate");
        Date defaultFinAccountDate = endDate;
        Date now = Calendar.getInstance().getTime();
        // By day, with both bounds inclusive: today inside the period gives today; otherwise the
        // period end is used, even when today lies before the period begins.
        if (DateUtil.compareShortDate(beginDate, now) <= 0 && DateUtil.compareShortDate(now, endDate) <= 0) {
            defaultFinAccountDate = now;
        }
        try {
            DateFormat format = Fa.getDF();
            // The format-then-parse round trip through Fa.getDF() drops whatever that format does
            // not print, per the method's doc comment the time of day.
            defaultFinAccountDate = format.parse(format.format(defaultFinAccountDate));
        } catch (ParseException e) {
            logger.error(String.format("格式化财务入账日期默认值发生异常。[%s]", defaultFinAccountDate), e);
            // 业务异常：格式化财务入账日期默认值时发生异常。
            throw new KDBizException(ResManager
                .loadKDString("格式化财务入账日期默认值时发生异常。",
                    "FaAssetCardEditPlugin_3", "fi-fa-formplugin"));
        }
        return defaultFinAccountDate;
    }

    /**
     * 传入了财务卡片id时选中财务信息页签，否则选中实物信息页签
     *
     */
    private void setAssetInfoTabSelect() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object finCardId = parameter.getCustomParam("finCardId");
        Tab assetInfoTab = this.getView().getControl("assetinfotab");
        if (finCardId != null) {
            assetInfoTab.activeTab("fintab");
        } else {
            assetInfoTab.activeTab("realtab");
        }
    }

    /**
     * 初始化资产卡片的实物卡片和财务卡片
     *
     * 当资产卡片是新增状态时执行
     *
     */
    private void initCard() {
        this.initRealCard();
        this.initFinCard();
    }

    /**
     * 初始化实物卡片
     *
     * 当资产卡片是新增状态时执行
     *
     */
    private void initRealCard() {
        // 设置 mergedcard 数据
        this.getModel().setValue("mergedcard", Boolean.TRUE);
        // 设置 initial 的数据和业务字段
        String rootControl = this.getView().getRootControl().getKey();
        // Only the init-card form marks the card as initial with source flag "INITIAL".
        if ("fa_asset_initcard".equals(rootControl)) {
            this.getModel().setValue("initialcard", Boolean.TRUE);
            this.getModel().setValue("sourceflag", "INITIAL");
        }
        // 生成实物卡片 id
        long realCardId = DB.genLongId("t_fa_card_real");
        this.getModel().setValue("id", realCardId);
    }

    /**
     * 初始化财务卡片
     *
     * 当资产卡片是新增状态时构造财务卡片
     *
     */
    private void initFinCard() {
        // 获取完整的数据包
        DynamicObject realCard = this.getModel().getDataEntity(Boolean.TRUE);
        // 计算全账簿的财务卡片
        List<DynamicObject> realCardList = new ArrayList<>(1);
        // 转换为实物卡片基础资料数据包
        DynamicObjectType realBaseDataType = EntityMetadataCache.getDataEntityType("fa_card_real_base");
        // The generator takes physical-card base data, so the edited card is converted to the
        // fa_card_real_base type first.
        realCardList.add(FaBizUtils.realCard2RealCardBaseData(realCard, realBaseDataType));
        String entityName = this.getModel().getDataEntity().getDynamicObjectType().getName();
        Map<Long, Map<Long, DynamicObject>> finCardMap =
            CardGenerateHelper.generateFinCardForAssetCard(realCardList, entityName);
        /** 通过实物卡片 id（主表上 id）获取关联的财务卡片的数据包 Map<Long, DynamicObject>，key：depreuse.id，value：财务卡片数据包 */
        Map<Long, DynamicObject> depreUseCardMap = finCardMap.getOrDefault(realCard.getLong("id"), new HashMap<>(0));
        // 缓存财务卡片
        String depreUseCardStr = SerializationUtils.serializeToBase64(depreUseCardMap);
        this.getPageCache().put(PAGE_CACHE_DEPRE_USE_CARD, depreUseCardStr);
    }

    /**
     * 加载财务卡片
     *
     * 将包含全账簿的财务卡片全部写入缓存中
     *
     */
    private void loadFinCard() {
        Set<Long> finIds = new HashSet<>(2);
        // For init cards the entries point to "originalfincard"; for other cards they point to
        // "fincard".
        long realCardId = (long)this.getModel().getValue("id");
        String entryName = this.getModel().getDataEntityType().getName();

        DynamicObjectCollection finEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("finentry");
        for (DynamicObject entry : finEntry) {
            if ("fa_asset_initcard".equals(entryName)) {
                finIds.add(entry.getLong(Fa.id("originalfincard")));
            } else {
                finIds.add(entry.getLong(Fa.id("fincard")));
            }
        }

        Object[] finCardIds;
        // When no entry links exist, the card ids are queried instead. Init cards match on the
        // physical master id plus period equal to bizperiod, a field-to-field comparison. Other
        // cards match on the physical id plus the maximum end period.
        if (!finIds.isEmpty()) {
            finCardIds = finIds.toArray();
        } else {
            long masterId = (long)this.getModel().getValue("masterid");
            QFilter[] filters;
            if ("fa_asset_initcard".equals(entryName)) {
                filters = new QFilter[] {new QFilter("realcardmasterid", "=", masterId),
                    new QFilter("period", "=", "bizperiod", true)};
            } else {
                String billStatus = (String)this.getModel().getValue("billstatus");
                Long orgId = (Long) this.getModel().getValue(Fa.id("org"));
                boolean curPeriodSplitEnable = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);
                // 当期分录拆分且单据未审核时，同时查询原始数据
                if (curPeriodSplitEnable && !(BillStatus.C.name().equals(billStatus))) {
                    filters = new QFilter[] {new QFilter("realcard", "=", realCardId),
                            new QFilter("endperiod", "=", FaCardVersion2Utils.MAX_END_PERIOD)
                                    .or(new QFilter("originaldata", "=", true))};
                }else {
                    filters = new QFilter[] {new QFilter("realcard", "=", realCardId),
                            new QFilter("endperiod", "=", FaCardVersion2Utils.MAX_END_PERIOD)};
                }
            }
            DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "id", filters);
            finCardIds = finCards.stream().map(v -> v.getLong("id")).toArray();
        }
        String finEntityName = "fa_card_fin";
        // Init cards load their financial cards from a separate entity.
        if ("fa_asset_initcard".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
            finEntityName = "fa_initcard_fin";
        }
        // 财务卡片数据包数组
        DynamicObject[] finCardArr =
            BusinessDataServiceHelper.load(finCardIds, EntityMetadataCache.getDataEntityType(finEntityName));
        // 缓存Map<Long, DynamicObject>，key: depreuse.id，value: 财务卡片数据包
        Map<Long, DynamicObject> depreUseCardMap = Arrays.stream(finCardArr)
            .collect(Collectors.toMap(v -> v.getLong(Fa.id("depreuse")), v -> v));
        String depreUseCardStr = SerializationUtils.serializeToBase64(depreUseCardMap);
        this.getPageCache().put(PAGE_CACHE_DEPRE_USE_CARD, depreUseCardStr);
    }

    /**
     * 按单据类型嵌入对应的财务卡片页面
     *
     */
    private void insertFinCardLayout() {
        String billName = this.getModel().getDataEntity().getDynamicObjectType().getName();
        String layoutName = "fa_asset_card_fin";
        // Init cards embed a separate financial layout.
        if (billName.equals("fa_asset_initcard")) {
            layoutName = "fa_asset_cardinit_fin";
        }
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object finCardId = showParameter.getCustomParam("finCardId");
        BillShowParameter showFinCardParam = new BillShowParameter();
        showFinCardParam.setFormId(layoutName);
        // 设置单据展示为嵌入容器，目标容器为fininfo
        showFinCardParam.getOpenStyle().setShowType(ShowType.InContainer);
        showFinCardParam.getOpenStyle().setTargetKey("fininfo");
        // 与父页面保持相同的单据状态
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        showFinCardParam
            .setStatus(status);
        // Passes the split bill's business type, status and page id on to the embedded financial
        // page.
        if (parentFormIsSplitBill()) {
            Object splitBizType = showParameter.getCustomParam("biztype");
            showFinCardParam.setCustomParam("biztype", splitBizType);
            showFinCardParam.setCustomParam("fa_assetsplitbill_billstatus",
                showParameter.getCustomParam("fa_assetsplitbill_billstatus"));
            showFinCardParam.setCustomParam("split_page_id", showParameter.getCustomParam("split_page_id"));
        }

        // Without a finCardId the child opens empty and flag "1" defers filling to the tab
        // selection; with one, the child loads that pk and flag "0" blocks the reload.
        if (finCardId == null) {
            this.getPageCache().put(PAGE_CACHE_RELOAD_FIN_CARD, RELOAD_FIN_TRUE);
        } else {
            showFinCardParam.setPkId(finCardId);
            this.getPageCache().put(PAGE_CACHE_RELOAD_FIN_CARD, RELOAD_FIN_FALSE);
        }

        this.getView().showForm(showFinCardParam);
        // The page id is read after showForm, and the later getView calls rely on it.
        this.getPageCache().put(PAGE_CACHE_FIN_CARD_PAGE_ID, showFinCardParam.getPageId());
    }

    /**
     * 重新从缓存中加载默认的财务卡片数据
     *
     * 在tabSelected事件中调用，该method会触发sendFormAction，请谨慎调用
     *
     */
    private void reloadDefaultFinCard() {
        // pageid 从页面缓存取出
        String finCardPageId = this.getPageCache().get(PAGE_CACHE_FIN_CARD_PAGE_ID);
        IFormView finCardView = this.getView().getView(finCardPageId);
        IDataModel finCardModel = finCardView.getModel();
        DynamicObject defaultFinCard = this.getDefaultFinCard();
        // The card is null when no map is cached, no book exists for the org, or the map has no
        // card for the chosen depreuse. The section is then disabled and the flag stays as it was,
        // so the next tab selection tries again.
        if (defaultFinCard == null) {
            // 未找到财务卡片时提示并禁用财务信息
            this.getView().showTipNotification(ResManager
                .loadKDString("未找到相关的财务信息。", "FaAssetCardEditPlugin_4", "fi-fa-formplugin"));
            this.getView().setEnable(Boolean.FALSE, new String[] {"fininfo"});
            return;
        }
        // 强制显示默认财务卡片
        finCardModel.createNewData(defaultFinCard);
        finCardView.updateView();
        this.getView().sendFormAction(finCardView);
        // 已加载财务卡片，更新PageCache状态
        this.getPageCache().put(PAGE_CACHE_RELOAD_FIN_CARD, RELOAD_FIN_FALSE);
    }

    /**
     * 更新当前缓存中的财务卡片数据
     *
     * 该method会触发sendFormAction，请谨慎调用
     *
     */
    private void updateCurrentFinCard() {
        // 财务卡片页面尚未加载数据时无需更新
        String reloadFinCard = this.getPageCache().get(PAGE_CACHE_RELOAD_FIN_CARD);
        // While the child is unfilled, its model holds no depreuse to pick a card with.
        if (RELOAD_FIN_TRUE.equals(reloadFinCard)) {
            return;
        }
        String depreUseCardStr = this.getPageCache().get(PAGE_CACHE_DEPRE_USE_CARD);
        // 缓存Map<Long, DynamicObject>，key: depreuse.id，value: 财务卡片数据包
        Map<Long, DynamicObject> depreUseCardMap =
            (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(depreUseCardStr);
        // pageid 获取
        String finCardPageId = this.getPageCache().get(PAGE_CACHE_FIN_CARD_PAGE_ID);
        IFormView finCardView = this.getView().getView(finCardPageId);
        IDataModel finCardModel = finCardView.getModel();
        // 获取当前激活的 depreuse 的 id
        DynamicObject depreUse = (DynamicObject)finCardModel.getValue("depreuse");
        DynamicObject finCard = depreUseCardMap.get(depreUse.getLong("id"));
        // 用缓存中的数据包刷新财务卡片页面
        finCardModel.createNewData(finCard);
        finCardView.updateView();
        this.getView().sendFormAction(finCardView);
    }

    /**
     * 从缓存中返回默认折旧用途的财务卡片
     *
     * @return 财务卡片数据包
     */
    private DynamicObject getDefaultFinCard() {
        String depreUseCardStr = this.getPageCache().get(PAGE_CACHE_DEPRE_USE_CARD);
        if (depreUseCardStr == null) {
            logger.info("pageCache中未找到财务卡片信息");
            return null;
        }
        Map<Long, DynamicObject> depreUseCardMap =
            (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(depreUseCardStr);
        // Only depreuse and ismainbook are queried for the org's asset books.
        long orgId = (Long) this.getModel().getValue(Fa.id("org"));
        String fields = Fa.comma("depreuse", "ismainbook");
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", fields,
            new QFilter("org", "=", orgId).toArray());
        if (books.isEmpty()) {
            logger.info(String.format("未找到核算组织对应的资产账簿，核算组织id:%s", orgId));
            return null;
        }
        long defaultDepreUseId = 0;
        // 优先从主账簿开始寻找，如果没有找到则选择第一个 depreuse
        if (!parentFormIsSplitBill()) {
            for (DynamicObject book : books) {
                boolean isMainBook = book.getBoolean("ismainbook");
                if (isMainBook) {
                    defaultDepreUseId = book.getLong("depreuse");
                    break;
                }
            }
        } else {
            // Inside a split bill the parent chooses the depreuse through this custom parameter.
            defaultDepreUseId = (Long) this.getView().getFormShowParameter().getCustomParam(KEY_DEFAULT_DEPREUSE_ID);
        }
        // A depreuse id of 0 means none was chosen, so the first book's depreuse is used.
        if (defaultDepreUseId == 0) {
            defaultDepreUseId = books.get(0).getLong("depreuse");
        }
        return depreUseCardMap.get(defaultDepreUseId);
    }

    /**
     * 对当前的卡片进行更新
     * <pre>
     *     注意：此方法会覆盖缓存中同一折旧用途的财务卡片
     * </pre>
     * @return 更新后的depreUseCardMap的序列化
     */
    private String cacheCurrentFinCard() {
        // 财务卡片页面尚未加载数据时直接返回缓存
        String reloadFinCard = this.getPageCache().get(PAGE_CACHE_RELOAD_FIN_CARD);
        // An unfilled child page has no edits to merge, so the cached string is returned
        // unchanged.
        if (RELOAD_FIN_TRUE.equals(reloadFinCard)) {
            return this.getPageCache().get(PAGE_CACHE_DEPRE_USE_CARD);
        }
        // 从财务卡片页面取出 dataEntity
        String finCardPageId = this.getPageCache().get(PAGE_CACHE_FIN_CARD_PAGE_ID);
        IFormView finCardView = this.getView().getView(finCardPageId);
        DynamicObject finCard = finCardView.getModel().getDataEntity(true);
        // 构建新的 realcard 信息，只赋值主键id、sourceflag和realaccountdate
        DynamicObject realCard = BusinessDataServiceHelper.newDynamicObject("fa_card_real_base");
        DynamicObject assetCard = this.getModel().getDataEntity();
        realCard.set("id", assetCard.getPkValue());
        realCard.set("sourceflag", assetCard.getString("sourceflag"));
        realCard.set("realaccountdate", assetCard.getDate("realaccountdate"));
        finCard.set("realcard", realCard);
        // 获取缓存
        String depreUseCardStr = this.getPageCache().get(PAGE_CACHE_DEPRE_USE_CARD);
        // 缓存Map<Long, DynamicObject>，key: depreuse.id，value: 财务卡片数据包
        Map<Long, DynamicObject> depreUseCardMap =
            (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(depreUseCardStr);
        // 更新缓存，获取当前激活的 depreuse 的 id
        long depreUseId = finCard.getLong(Fa.id("depreuse"));
        // Replaces the cached card for the active depreuse and re-stores the map, so the returned
        // string also includes the edits.
        depreUseCardMap.put(depreUseId, finCard);
        depreUseCardStr = SerializationUtils.serializeToBase64(depreUseCardMap);
        this.getPageCache().put(PAGE_CACHE_DEPRE_USE_CARD, depreUseCardStr);
        return depreUseCardStr;
    }

    private boolean parentFormIsSplitBill() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String parentFormId = showParameter.getParentFormId();
        // Only the fa_assetsplitbill parent counts; any other parent, or none, returns false.
        return StringUtils.isNotEmpty(parentFormId) && "fa_assetsplitbill".equals(parentFormId);
    }
}
