/*
 * Edits a fixed-asset change bill whose change type picks the card fields to change, shown as
 * before/after column pairs in a main-book grid and an other-book grid. Binding caches the org's
 * asset books and selected change items in the page cache and objLocalCache, shows those columns,
 * and for a saved bill rebuilds the grids from the hidden fieldentry rows. Cards picked in a modal
 * list come back through closedCallBack and become one row per card and book. Save and submit
 * first check for changes, then flatten the grids into fieldentry, realentry and finentry, one
 * fieldentry row per changed item.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.ChangeBillUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaCardVersion2Utils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.business.validator.changeitem.ChangeItemSelectValidator;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.utils.FaF7CostCenterUtils;
import kd.fi.fa.utils.FaF7DeptUtils;
import kd.fi.fa.utils.FaQFilter;

/**
 * Overridden hooks call their FaBillBaseFormPlugin counterpart first, except itemClick and
 * propertyChanged, then add the change-bill behaviour. Instance state lives in objLocalCache and
 * curTime; anything that must survive between requests goes through the page cache as strings or
 * Base64-serialized objects.
 */
public class FaChangeBillChangeTypeEditPlugin extends FaBillBaseFormPlugin {

    private static final Log log = LogFactory.getLog(FaChangeBillChangeTypeEditPlugin.class);

    // 基本信息
    private static final String KEY_FS_BASEINFO = "fs_baseinfo";
    /**
     * Key of the main-book grid. Its change columns are named m_bef_<item number> and m_aft_<item
     * number> by addPerfixKey, and each row carries the real card, financial card, depreciation
     * use, currencies, adjust flag and business date of one card in one main book.
     */
    public static final String KEY_MAIN_CHANGEBILL_ENTITY = "main_changebillentry";
    /**
     * Key of the other-book grid, using the o_ prefix. Items whose topic is fa_card_real are not
     * shown, compared or saved for this grid, so it holds financial-card changes for the non-main
     * books.
     */
    private static final String KEY_OTHER_CHANGEBILL_ENTITY = "other_changebillentry";
    private static final String KEY_MAIN_CHANGE_TOOLBARAP = "main_change_toolbarap";
    private static final String KEY_MAIN_ADD_ROW = "main_add_row";
    private static final String KEY_MAIN_TIPS = "main_tips";
    private static final String KEY_OTHER_TIPS = "other_tips";
    private static final String KEY_ORG = "org";

    /**
     * Container wrapping the other-book grid; setContainStatus and initChangeItems collapse and
     * hide it when other books have nothing to show, and expand and show it otherwise.
     */
    private static final String KEY_OTHER_CHANGE_ADVCONAP_INFO = "other_advconap_info";

    /**
     * Combined with a grid prefix by addPerfixKey: prefix m, part bef and item originalval give
     * the column m_bef_originalval; getDynamicFields finds these columns by the _bef_ and _aft_
     * infixes.
     */
    private static final String PREFIX_KEY_BEFORE = "bef";
    private static final String PREFIX_KEY_AFTER = "aft";

    /**
     * Grid prefixes; propertyChanged uses m_ and o_ at the start of a field name to decide which
     * grid's cell styles to refresh.
     */
    private static final String PREFIX_KEY_MAIN = "m";
    private static final String PREFIX_KEY_OTHER = "o";

    /**
     * Row-level base data fields of the main grid; the KEY_OTHER_* constants below are the same
     * fields in the other grid, and most methods pick between the two sets by comparing the entity
     * name with KEY_MAIN_CHANGEBILL_ENTITY.
     */
    public static final String KEY_MAIN_REALCARD = "m_realcard";
    public static final String KEY_MAIN_FINCARD = "m_fincard";
    private static final String KEY_MAIN_REASON = "m_reason";
    private static final String KEY_MAIN_DEPREUSE = "m_depreuse";
    private static final String KEY_MAIN_BASECURRENCY = "m_basecurrency";
    private static final String KEY_MAIN_CURRENCY = "m_currency";

    /**
     * After and before amount columns named by the same pattern; the depreciated-amount pair is
     * overwritten by insertSelectRowByReal for the system workload depreciation-method change
     * type.
     */
    public static final String KEY_M_AFT_ORGIGINALVAL = "m_aft_originalval";
    public static final String KEY_M_AFT_PRERESIDUALVAL = "m_aft_preresidualval";
    public static final String KEY_M_AFT_PREUSINGAMOUNT = "m_aft_preusingamount";
    public static final String KEY_M_AFT_DEPREDAMOUNT = "m_aft_depredamount";
    public static final String KEY_M_BEF_DEPREDAMOUNT = "m_bef_depredamount";
    public static final String KEY_M_AFT_DEPREMETHOD = "m_aft_depremethod";

    public static final String KEY_OTHER_REALCARD = "o_realcard";
    public static final String KEY_OTHER_FINCARD = "o_fincard";
    private static final String KEY_OTHER_REASON = "o_reason";
    private static final String KEY_OTHER_DEPREUSE = "o_depreuse";
    private static final String KEY_OTHER_BASECURRENCY = "o_basecurrency";
    private static final String KEY_OTHER_CURRENCY = "o_currency";

    public static final String KEY_O_AFT_ORGIGINALVAL = "o_aft_originalval";
    public static final String KEY_O_AFT_PRERESIDUALVAL = "o_aft_preresidualval";
    public static final String KEY_O_AFT_PREUSINGAMOUNT = "o_aft_preusingamount";
    public static final String KEY_O_AFT_DEPREDAMOUNT = "o_aft_depredamount";
    public static final String KEY_O_BEF_DEPREDAMOUNT = "o_bef_depredamount";
    public static final String KEY_O_AFT_DEPREMETHOD = "o_aft_depremethod";


    /**
     * Bill change date; checkEntityChangeStatus rejects rows whose after realaccountdate is later
     * than it, after stripping its time part.
     */
    private static final String KEY_CHANGE_DATE = "changedate";

    /**
     * Close-callback action ids; closedCallBack handles both the same way, and showRealCard
     * registers the form one.
     */
    private static final String CALLBACK_REALCARD_F7 = "callbackrealcardf7";
    private static final String CALLBACK_REALCARD_FORM = "callbackrealcardform";

    // 缓存参数
    private static final String CACHE_REALCARD_F7_CURVALUE = "cahcerealcardf7curvalue";
    /**
     * Marker set to 1 while closedCallBack inserts picked cards and removed afterwards, even when
     * nothing was picked; the code writes it through the literal key string rather than this
     * constant.
     */
    private static final String CACHE_REALCARD_F7_FLAG_CACHE = "cacherealcardf7flag";

    /**
     * Base64 set of real card primary keys of main-grid rows about to be deleted, written by
     * SetBefDeleteCardPKsCache.
     */
    private static final String CACHE_DELETE_REALCARD_PK = "cachedeleterealcardPK";
    /**
     * Base64 lists of AssetBook for the org's main and non-main books; setCacheAssetBook fills
     * them and mirrors the lists in objLocalCache so the same request can skip deserializing.
     */
    private static final String CACHE_MAIN_ASSETBOOK = "cachemainassetbook";
    private static final String CACHE_OHTER_ASSETBOOK = "cacheotherassetbook";

    /**
     * Base64 set of realCardId_depreuseId strings for the cards the bill operates on.
     * setOprationCardCache and loadReal2Entity write it, SetBefDeleteCardPKsCache trims it, and
     * deleteRow and the delete operation remove it.
     */
    private static final String CACHE_REALCARD_OPRATION = "cacherealcardopration";

    private static final String CACHE_ALLCHANGETYPE_ITEM = "cacheallchangetypeitem";

    /**
     * Base64 of the main book's current period; insertSelectRowByReal reads it for the system
     * workload depreciation-method change type to set the default business date and to decide
     * which depreciated amount to show.
     */
    private static final String CACHE_MAINBOOK_CURPERIOD = "cache_mainbook_curperiod";


    // 变更调整
    public static final String KEY_MAIN_IS_ADJUSTDEPRE = "m_isadjustdepre";
    public static final String KEY_OTHER_IS_ADJUSTDEPRE = "o_isadjustdepre";
    public static final String KEY_MAIN_BIZDATE = "m_bizdate";
    public static final String KEY_OTHER_BIZDATE = "o_bizdate";
    /**
     * Workload unit columns; insertSelectRowByReal copies the financial card's workloadunit into
     * both before and after, and setChangeFieldDetailByEntry uses the after unit's precision to
     * round usage and depreciated amounts.
     */
    public static final String KEY_WORK_LOAD_UNIT = "m_bef_workloadunit";
    public static final String KEY_M_AFT_WORK_LOAD_UNIT = "m_aft_workloadunit";

    public static final String KEY_OTHER_WORK_LOAD_UNIT = "o_bef_workloadunit";
    public static final String KEY_O_AFT_WORK_LOAD_UNIT = "o_aft_workloadunit";

    public static final String KEY_MAIN_AFT_REALACCOUNTDATE="m_aft_realaccountdate";
    public static final String KEY_OTHER_AFT_REALACCOUNTDATE = "o_aft_realaccountdate";


    // "是否变更调整"、“变更后日期”可编辑的变更项
    private static final String[] SHOW_IS_ADJUSTDEPRE =
            {"preusingamount", "depremethod", "originalval", "preresidualval","realaccountdate","usestatus"};

    // "是否变更调整"可修改的变更项
    private static final String[] CAN_IS_ADJUSTDEPRE =
            {"preusingamount", "depremethod", "originalval", "preresidualval","realaccountdate","usestatus"};

    // 变更卡片列数规则
    private static final String[] REALFIELDARR =
            {"id", "usestatus", "headusedept", "headuseperson", "storeplace", "isstoraged", "realaccountdate", "assetcat"};

    // 使用状态发生变更
    public static final String CHANG_TYPE_USESTATUS = "005";
    // 参数缓存
    private final Map<String, Object> objLocalCache = new HashMap<>();

    // 单次批量查询DataSet最大个数
    private static final int BATCH_SELECT_NUM = 999;

    // 变更地图缓存key
    private static final String CHANGE_MAP_CACHE = "change_map_cache";

    long curTime = 0;

    /**
     * After-columns that setInitChangeValue fills with the card's current value even when changeNo
     * is false; other after-columns are left null in that case so the user has to enter the new
     * value.
     */
    private static final List<String> AFT_FIN_CARRY_FIELDS = Arrays.asList(
            KEY_M_AFT_ORGIGINALVAL,     // "m_aft_originalval"
            KEY_M_AFT_PRERESIDUALVAL,   // "m_aft_preresidualval"
            KEY_O_AFT_ORGIGINALVAL,     // "o_aft_originalval"
            KEY_O_AFT_PRERESIDUALVAL,   // "o_aft_preresidualval"
            KEY_M_AFT_PREUSINGAMOUNT,   // "m_aft_preusingamount"
            KEY_O_AFT_PREUSINGAMOUNT,   // "o_aft_preusingamount"
            KEY_M_AFT_DEPREDAMOUNT,     // "m_aft_depredamount"
            KEY_O_AFT_DEPREDAMOUNT      // "o_aft_depredamount"
    );

    /**
     * Page-cache key holding true or false. afterBindData sets it to true for a source-type-3 bill
     * whose createtime equals modifytime, insertSelectRowByReal then uses the field default for
     * the adjust flag instead of the stored one, and after loadReal2Entity it is reset to false.
     */
    private static final String GET_ADJUSTDEPRE_DEFAULTVALUE = "getAdjustDepreDefaultValue";

    /**
     * Registers toolbar, button and F7 hooks. The org F7 shows leaves only and is filtered by
     * beforeOrgSelect; the after-department F7 is limited by the org and the row card's asset
     * unit; the after-user F7 is single select; both after depreciation-method F7s go through
     * beforeAftDepreMethodSelect; the after cost-center F7 is limited by the org.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain", "main_change_toolbarap");
        addClickListeners("bar_addcol");
        final OrgEdit orgF7 = getControl(KEY_ORG);
        if (orgF7 != null) {
            orgF7.setIsOnlyDisplayOrgLeaves(true);
            orgF7.addBeforeF7SelectListener(this::beforeOrgSelect);
        }
        BasedataEdit inUserDept = this.getControl("m_aft_headusedept");
        // org is read once at registration and captured by the two lambdas below, so they use the
        // value the model held at that moment, which may be null.
        final DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        inUserDept.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("main_changebillentry");
            // evt.getRow() indexes the main grid; the row's m_realcard has to be filled because
            // its assetunit is read from it directly.
            DynamicObject selectRow = entryEntity.get(evt.getRow());
            DynamicObject assetUnit = selectRow.getDynamicObject("m_realcard").getDynamicObject("assetunit");
            FaF7DeptUtils.beforeDeptSelect(evt, org, assetUnit);
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // The department picker is forced to single select after the shared department filter
            // is applied.
            listShowParameter.setMultiSelect(Boolean.FALSE);
        });
        BasedataEdit inUser = this.getControl("m_aft_headuseperson");
        FaF7DeptUtils.setBaseDataSingleSelect(inUser);
        BasedataEdit mAftDepreMethodEdit = this.getControl(KEY_M_AFT_DEPREMETHOD);
        BasedataEdit oAftDepreMethodEdit = this.getControl(KEY_O_AFT_DEPREMETHOD);
        mAftDepreMethodEdit.addBeforeF7SelectListener(this::beforeAftDepreMethodSelect);
        oAftDepreMethodEdit.addBeforeF7SelectListener(this::beforeAftDepreMethodSelect);

        BasedataEdit inCostCenter = this.getControl("m_aft_costcentrer");
        inCostCenter.addBeforeF7SelectListener(evt -> {
            FaF7CostCenterUtils.beforeCostCenterSelect(evt, org);
        });
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // setInitValue may set the org, so the main-book period cache is filled after it.
        setInitValue();
        // 获取默认主账簿的会计期间
        setMainBookCurPeriodCache();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Hides every dynamic column of both grids before binding; initChangeItems in
        // afterBindData then shows the ones belonging to the current change items.
        initFiledStatus();
    }

    @Override
    public void afterBindData(EventObject e) {
        curTime = System.currentTimeMillis();
        super.afterBindData(e);
        // The order below matters: asset books must be cached before loadReal2Entity inserts rows,
        // changeNo before rows are filled because setInitChangeValue copies after-values when it
        // is true, and initChangeItems runs after setCacheAssetBook so its container visibility is
        // the one that stays.
        IDataModel model = getModel();
        // 获取默认主账簿的会计期间
        setMainBookCurPeriodCache();
        String sourceType = model.getDataEntity().getString("sourcetype");
        // For source type 3 the row add and delete buttons are disabled. botpPush is true when
        // createtime equals modifytime to the millisecond, and it is cached under
        // GET_ADJUSTDEPRE_DEFAULTVALUE for insertSelectRowByReal.
        if ("3".equals(sourceType)) {
            this.getView().setEnable(false, "main_add_row");
            this.getView().setEnable(false, "main_deleterow");
            this.getView().setEnable(false, "advconbaritemap1");
            this.getView().setEnable(false, "other_deleterow");
            this.getView().setEnable(false, "advconbaritemap11");
            long createTime = ((Date) model.getValue("createtime")).getTime();
            long modifyTime = ((Date) model.getValue("modifytime")).getTime();
            boolean botpPush = createTime == modifyTime;
            this.getView().getPageCache().put(GET_ADJUSTDEPRE_DEFAULTVALUE, String.valueOf(botpPush));
        }

        final DynamicObject org = (DynamicObject) model.getValue("org");
        List<Long> orgIdList = new ArrayList<>(1);
        if (org != null) {
            setCacheAssetBook(org.getLong("id"));
            orgIdList.add(org.getLong("id"));
        }
        // 设置‘支持无变化提交’相关的缓存参数
        Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);
        // Without an org changeNo is false; with one, the parameter map must hold an entry for
        // that org id, since the result of get is unboxed directly.
        boolean changeNo = org != null && changeEmptyParam.get(org.getLong("id")).booleanValue();
        getPageCache().put("changeNo", String.valueOf(changeNo));

        // The allowed date range is applied unless the source type is 6 and changedate is already
        // filled.
        if (!"6".equals(sourceType) || this.getModel().getValue(KEY_CHANGE_DATE) == null) {
            // 设置允许范围
            setDataRange();
        }
        // 初始化变更类型的变更项
        initChangeItems();
        // 加载数据
        if (Long.parseLong(model.getDataEntity().getPkValue().toString()) != 0 && checkNotBotpPush()) {
            loadReal2Entity();
            getView().getPageCache().put(GET_ADJUSTDEPRE_DEFAULTVALUE, Boolean.FALSE.toString());
        }

        // 整理单据需要用的变更地图
        DynamicObjectCollection changeItemMaps = QueryServiceHelper.query("fa_change_map", "id,leasechgitem,cardchgitem", new QFilter[] {});
        Set<Object> cardChangeMapItems = changeItemMaps.stream().map(changeMapRow -> changeMapRow.get("cardchgitem")).collect(Collectors.toSet());
        Long realAccountDataChangeItemId = getRealAccountDataChangeItemId();
        cardChangeMapItems.add(realAccountDataChangeItemId);
        String cacheString = SerializationUtils.serializeToBase64(cardChangeMapItems);
        getPageCache().put(CHANGE_MAP_CACHE, cacheString);
        // Writes made while binding are not user edits, so the dirty flag is cleared.
        model.setDataChanged(false);
    }

    /**
     * Returns true unconditionally, so each check of it in this plugin passes: rows are inserted
     * after the current one, grids are cleared before redrawing and after-values are filled.
     */
    private boolean checkNotBotpPush() {
        return true;
    }

    // endregion afterBindData

    // region beforeDoOperation
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Checks run by operation key and cancel the operation with a tip on the first failure;
        // returning early also skips the cache and fieldentry rebuild further down.
        String type = ((AbstractOperate) args.getSource()).getOperateKey();
        // 查询卡变更情况
        if ("save".equals(type) || "saveandnew".equals(type) || "submit".equals(type)) {
            // Any row of either grid with no changed item fails; the message holds the first
            // failing row of each grid, and an empty string means success.
            String errMsg = checkCardChange4Save();
            if (!errMsg.isEmpty()) {
                getView().showTipNotification(errMsg);
                args.cancel = true;
                return;
            }
        }
        // 查询是否有变更数据
        if ("submitandnew".equals(type)) {
            // submitandnew runs the fuller checkChangeStatus, which adds depreciation-method and
            // date rules to the no-change rule.
            String errMsg = checkChangeStatus();
            if (!errMsg.isEmpty()) {
                getView().showTipNotification(errMsg);
                args.cancel = true;
                return;
            }
        }
        if ("previewvoucher".equals(type) || "generatevoucher".equals(type)) {
            // A voucherflag of A blocks voucher preview and generation; MessageFormat fills the
            // {0} placeholder with an empty string.
            Object flag = getModel().getValue("voucherflag");
            if (flag != null && "A".equals(flag.toString())) {
                String logMessage = ResManager.loadKDString("当前变更单{0}无需记账。",
                        "FaChangeBillChangeTypeEditPlugin_1",
                        "fi-fa-formplugin",
                        new Object[0]);
                getView().showTipNotification(MessageFormat.format(logMessage, ""));
                args.cancel = true;
                return;
            }
        }

        // For these six operations the operated-card cache is refreshed; for the three saving ones
        // the hidden fieldentry, realentry and finentry are rebuilt from the grids before the
        // operation runs, so the hidden entries match the grids at that moment.
        List<String> doOperateType = Arrays.asList("save", "submit", "submitandnew", "unsubmit", "audit", "unaudit");
        if (doOperateType.contains(type)) {
            setOprationCardCache();
            List<String> saveOperateType = Arrays.asList("save", "submit", "submitandnew");
            if (saveOperateType.contains(type)) {
                setAllChangeFieldDetail();
            }
        } else if ("delete".equals(type)) {
            // Deleting the bill drops the operated-card cache; any other operation key is only
            // logged.
            getPageCache().remove(CACHE_REALCARD_OPRATION);
        } else {
            log.info("无效的操作类型type： " + type);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IDataModel model = getModel();
        String type = ((AbstractOperate) args.getSource()).getOperateKey();
        List<String> doOperateType = Arrays.asList("save", "submit", "submitandnew", "unsubmit", "audit", "unaudit");
        // After any of the six operations a bill with an id rebuilds both grids from fieldentry,
        // then clears the dirty flag since the rebuild writes are not user edits.
        if (doOperateType.contains(type)) {
            // 已保存的单据重新加载分录数据
            if (model.getDataEntity().getLong("id") != 0) {
                loadReal2Entity();
            }
            model.setDataChanged(false);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        // Only the add-row item is handled here; it opens the real card picker whose result
        // returns through closedCallBack.
        if ("main_add_row".equals(evt.getItemKey())) {
            showRealCard();
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs event) {
        super.beforeDeleteRow(event);
        // Only the first selected index is used to clean the hidden entries, while
        // SetBefDeleteCardPKsCache receives every selected index.
        String entryName = event.getEntryProp().getName();
        if (KEY_MAIN_CHANGEBILL_ENTITY.equals(entryName)) {
            // 缓存待删除的卡片
            SetBefDeleteCardPKsCache(event.getRowIndexs());
            int index = event.getRowIndexs()[0];
            IDataModel model = this.getModel();
            DynamicObject deleteEntry = (DynamicObject) model.getEntryRowEntity(KEY_MAIN_CHANGEBILL_ENTITY, index);
            deleteRow(entryName, deleteEntry, model);
        } else if (KEY_OTHER_CHANGEBILL_ENTITY.equals(entryName)) {
            int index = event.getRowIndexs()[0];
            IDataModel model = this.getModel();
            DynamicObject deleteEntry = (DynamicObject) model.getEntryRowEntity(KEY_OTHER_CHANGEBILL_ENTITY, index);
            deleteRow(entryName, deleteEntry, model);
        }
    }

    /**
     * Removes the hidden rows tied to a deleted grid row, matched by real card and depreciation
     * use: fieldentry rows with both equal, the finentry row with the same use under the card's
     * realentry row, and the realentry row itself only when no fieldentry row of the card with
     * another use remains. Example: card 10 has rows for uses 1 and 2; deleting the use-1 row
     * removes its fieldentry and finentry rows but keeps the realentry row for use 2.
     */
    private void deleteRow(String key, DynamicObject deleteEntry, IDataModel model) {
        String realCardName;
        String depreuseName;
        if (KEY_MAIN_CHANGEBILL_ENTITY.equals(key)) {
            realCardName = KEY_MAIN_REALCARD;
            depreuseName = KEY_MAIN_DEPREUSE;
        } else {
            realCardName = KEY_OTHER_REALCARD;
            depreuseName = KEY_OTHER_DEPREUSE;
        }
        if (deleteEntry != null) {
            DynamicObject realCard = deleteEntry.getDynamicObject(realCardName);
            // A row with no card only drops the operated-card cache.
            if (realCard == null) {
                getPageCache().remove("cacherealcardopration");
                return;
            }
            DynamicObject depreuse = deleteEntry.getDynamicObject(depreuseName);
            long realCardId = realCard.getLong("id");
            // A missing use counts as 0, which matches fieldentry rows whose depreuse1 is empty.
            long depreuseId = depreuse == null ? 0L : depreuse.getLong("id");
            // 同一卡片在其他账簿还有分录时，不删除真实卡片分录
            List<Integer> fieldEntryDeleteSeq = new ArrayList<>(2);
            boolean fieldEntrySurplusRealCard = false;
            DynamicObjectCollection fieldentries = model.getEntryEntity("fieldentry");
            if (fieldentries != null) {
                for (DynamicObject fieldentry : fieldentries) {
                    DynamicObject curRealCard = fieldentry.getDynamicObject("realcard1");
                    DynamicObject curDepreuse = fieldentry.getDynamicObject("depreuse1");
                    long curDepreuseId = 0;
                    long curRealCardId = curRealCard.getLong("id");
                    if (curDepreuse != null) {
                        curDepreuseId = curDepreuse.getLong("id");
                    }
                    if (curRealCardId == realCardId) {
                        if (curDepreuseId == depreuseId) {
                            // seq is 1-based while deleteEntryRows takes 0-based indexes.
                            fieldEntryDeleteSeq.add(fieldentry.getInt("seq") - 1);
                        } else {
                            // 存在其他账簿的相同卡片分录
                            fieldEntrySurplusRealCard = true;
                        }
                    }
                }

            }

            DynamicObjectCollection realentryEntries = model.getEntryEntity("realentry");
            int realEntryDeleteSeq = -1;
            if (realentryEntries != null) {
                for (DynamicObject fieldentry : realentryEntries) {
                    DynamicObject curRealCard = fieldentry.getDynamicObject("realcard");
                    long curRealCardId = curRealCard.getLong("id");
                    if (curRealCardId == realCardId) {
                        realEntryDeleteSeq = fieldentry.getInt("seq") - 1;
                    }
                }
            }
            // The matching realentry row becomes current before finentry is read, since
            // setRealCardDetailByEntry creates finentry rows under a realentry row index; -1 is
            // passed when the card has no realentry row.
            getModel().setEntryCurrentRowIndex("realentry", realEntryDeleteSeq);

            int finEntryDeleteSeq = -1;
            DynamicObjectCollection finEntries = model.getEntryEntity("finentry");
            if (finEntries != null) {
                for (DynamicObject finEntry : finEntries) {
                    DynamicObject curDepreuse = finEntry.getDynamicObject("depreuse");
                    long curDepreuseId = curDepreuse.getLong("id");
                    if (curDepreuseId == depreuseId) {
                        finEntryDeleteSeq = finEntry.getInt("seq") - 1;
                    }
                }

            }
            if (fieldEntryDeleteSeq.size() > 0) {
                // All collected indexes are deleted in one call, so earlier deletions cannot shift
                // the later indexes.
                model.deleteEntryRows("fieldentry", fieldEntryDeleteSeq.stream().mapToInt(Integer::valueOf).toArray());
            }
            if (finEntryDeleteSeq != -1) {
                model.deleteEntryRow("finentry", finEntryDeleteSeq);

            }
            if (!fieldEntrySurplusRealCard && realEntryDeleteSeq != -1) {
                model.deleteEntryRow("realentry", realEntryDeleteSeq);
                getPageCache().remove("cacherealcardopration");
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs event) {
        super.afterDeleteRow(event);
    }
    // endregion beforeDeleteRow

    // region propertychanged
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String property = event.getProperty().getName();
        // Only the first change-set entry supplies the new value for changetype, org and
        // changeitem; the cell-style branch below passes every changed row.
        ChangeData changeData = event.getChangeSet()[0];
        if ("changetype".equalsIgnoreCase(property)) {
            // A new change type replaces the selected change items and, for the system workload
            // depreciation-method type, limits both business-date pickers to the main book's
            // current period.
            setDefaultChangeItem(changeData);
            setBizDateRange();
        } else if ("m_realcard".equalsIgnoreCase(property)) {
            // 主账簿真实卡片的改变在此不做处理
        } else if ("org".equalsIgnoreCase(property)) {
            // A new org rebuilds the asset book caches first, then the main-book period cache.
            orgPropertyChanged(changeData);
            // 再次刷新主账簿CurPeriodCache
            setMainBookCurPeriodCache();
        } else if ("changeitem".equalsIgnoreCase(property)) {
            DynamicObject changeType = (DynamicObject) getModel().getValue("changetype");
            // The item-combination check is skipped for the system workload depreciation-method
            // change type.
            if(!FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType)){
                validateChangeItems(); // 校验变更项
            }

            // Every dynamic column is hidden first so columns of removed items do not stay
            // visible; changeItemAction then shows and re-caches the current ones, and its redraw
            // also clears both grids.
            initFiledStatus();
            changeItemAction(changeData);
        } else {
            log.info("未实现的属性改变： " + property);
            boolean changeNo = Boolean.parseBoolean(getPageCache().get("changeNo"));
            List<DynamicObject> changeDataEntities = Arrays.stream(event.getChangeSet()).map(RowDataEntity::getDataEntity).collect(Collectors.toList());
            // Edits to m_ and o_ fields hand changeNo and all changed rows to
            // FaChangeBillUtil.setEntryCellStyleChange for the matching grid.
            if (property.startsWith(PREFIX_KEY_MAIN + "_")) {
                EntryGrid mainEntryGrid = this.getControl(KEY_MAIN_CHANGEBILL_ENTITY);
                FaChangeBillUtil.setEntryCellStyleChange(changeNo, false, this.getModel(), mainEntryGrid, "changeitem", KEY_MAIN_CHANGEBILL_ENTITY, PREFIX_KEY_MAIN + "_", changeDataEntities, property);
            }
            if (property.startsWith(PREFIX_KEY_OTHER + "_")) {
                EntryGrid otherEntryGrid = this.getControl(KEY_OTHER_CHANGEBILL_ENTITY);
                FaChangeBillUtil.setEntryCellStyleChange(changeNo, false, this.getModel(), otherEntryGrid, "changeitem", KEY_OTHER_CHANGEBILL_ENTITY, PREFIX_KEY_OTHER + "_", changeDataEntities, property);
            }
        }
    }

    // 获取变更项
    private Set<Object> getChangeItems() {
        // Returns the primary keys of the selected change items from the multi-select changeitem
        // field; duplicates collapse in the set.
        DynamicObjectCollection changeItems = (DynamicObjectCollection) this.getModel().getValue("changeitem");
        Set<Object> selectItems = new HashSet<>();
        for (DynamicObject dataBody : changeItems) {
            final DynamicObject item = dataBody.getDynamicObject("fbasedataid");
            selectItems.add(item.getPkValue());
        }
        return selectItems;
    }

    // 校验变更项
    private void validateChangeItems() {
        Set<Object> changeItems = getChangeItems();
        ChangeItemSelectValidator.validate(changeItems);
    }
    // endregion propertychanged

    // region closedCallBack
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        curTime = System.currentTimeMillis();
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }

        // Both the picker callback and the F7 callback insert the returned cards into both grids,
        // then restyle every row of both grids with changeNo; other action ids are only logged.
        if (StringUtils.equalsIgnoreCase(evt.getActionId(), CALLBACK_REALCARD_F7) || StringUtils.equalsIgnoreCase(evt.getActionId(), CALLBACK_REALCARD_FORM)) {
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
                getPageCache().put("cacherealcardf7flag", "1");
                if (returnDataList.size() > 0) {
                    List<Long> realCardPKSet = getReturnCardPKSet(returnDataList);
                    // null for cardAndDepeuses means financial cards are not narrowed to stored
                    // card/use pairs, as a fresh pick has none.
                    insertSelectRow(realCardPKSet, null);
                    boolean changeNo = Boolean.parseBoolean(getPageCache().get("changeNo"));
                    EntryGrid mainEntryGrid = this.getControl(KEY_MAIN_CHANGEBILL_ENTITY);
                    EntryGrid otherEntryGrid = this.getControl(KEY_OTHER_CHANGEBILL_ENTITY);
                    FaChangeBillUtil.setEntryCellStyleChange(changeNo, true, this.getModel(), mainEntryGrid, "changeitem", KEY_MAIN_CHANGEBILL_ENTITY, PREFIX_KEY_MAIN + "_", null, null);
                    FaChangeBillUtil.setEntryCellStyleChange(changeNo, true, this.getModel(), otherEntryGrid, "changeitem", KEY_OTHER_CHANGEBILL_ENTITY, PREFIX_KEY_OTHER + "_", null, null);
                }
                getPageCache().remove("cacherealcardf7flag");
            }
        } else {
            log.info("else方法");
        }
    }

    private List<Long> getReturnCardPKSet(ListSelectedRowCollection selectlist) {
        List<Long> realCardIds = new ArrayList<>();
        for (ListSelectedRow row : selectlist) {
            // Each selected row's primary key is cast to Long, so the list form must return Long
            // keys.
            realCardIds.add((Long) row.getPrimaryKeyValue());
        }
        return realCardIds;
    }

    private void showRealCard() {
        // Opens a modal multi-select list of fa_card_real_base under the form id
        // fa_realcard_listf7, with rights checking on and the filters of getSelectFilter; the
        // choice returns to closedCallBack under CALLBACK_REALCARD_FORM.
        ListShowParameter para = ShowFormHelper.createShowListForm("fa_card_real_base", true);
        para.setCloseCallBack(new CloseCallBack(this, CALLBACK_REALCARD_FORM));
        List<QFilter> filterList = getSelectFilter();
        if (filterList != null && filterList.size() > 0) {
            ListFilterParameter listFilterParameter = new ListFilterParameter(filterList, null);
            para.setListFilterParameter(listFilterParameter);
        }
        para.setHasRight(true);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("fa_realcard_listf7");
        this.getView().showForm(para);
    }

    // 获取真实卡片选择范围过滤器
    private List<QFilter> getSelectFilter() {
        // Builds the picker filters: cards already in the main grid are excluded, the org must
        // match, the shared real-card F7 filter for fa_change_dept is added, and lease-contract
        // sourced cards are excluded when any selected change item is in the cached change map.
        // Example: the main grid holds cards 5 and 7, so id not in {5, 7} is added.
        IDataModel model = this.getModel();
        List<QFilter> rangeFilterList = new ArrayList<>();
        Set<Object> realCardIds = new HashSet<>();
        Set<Object> mRealCardIds = getReadCardIDByEntity(KEY_MAIN_CHANGEBILL_ENTITY, null);
        realCardIds.addAll(mRealCardIds);
        if (realCardIds.size() > 0) {
            rangeFilterList.add(new QFilter("id", QCP.not_in, realCardIds));
        }
        // org_id is unboxed to long, so an org must be chosen before cards are picked.
        long orgId = (long) model.getValue("org_id");
        rangeFilterList.add(new QFilter("org", QCP.equals, orgId));
        FaQFilter.realCardF7CommonFilter(rangeFilterList, orgId, "fa_change_dept");
        String changeMapStr = getPageCache().get(CHANGE_MAP_CACHE);
        // The change-map set comes from afterBindData, so binding must have run in this page
        // before the picker opens.
        Set<Object> cardChangeMapItems = (Set<Object>) SerializationUtils.deSerializeFromBase64(changeMapStr);
        Set<Object> changeItems = getChangeItems();
        if (CollectionUtils.containsAny(changeItems, cardChangeMapItems)) {
            // 变更项包含变更地图中的卡片变更项时，排除租赁合同来源的卡片
            rangeFilterList.add(new QFilter("sourceflag", QCP.not_in, new String[] {"LEASECONTRACT", "INITLEASECONTRACT"}));
        }
        return rangeFilterList;
    }

    private Long getRealAccountDataChangeItemId() {
        // queryOne must find the realaccountdate item of topic fa_card_real, because getLong is
        // called on its result directly.
        DynamicObject changeItem = QueryServiceHelper.queryOne("fa_change_item", "id", new QFilter[] {new QFilter("number", QCP.equals, "realaccountdate"), new QFilter("topic", QCP.equals, "fa_card_real")});
        return changeItem.getLong("id");
    }

    // endregion closedCallBack

    // region 方法-设置初始值
    private void setInitValue() {
        // A default accounting org is set only when there is no isChangingMainOrg context variable
        // and the parent view's text starts with FormView-fa_mainpage_grid. After that the bill
        // starts in status A with source type 2 and the creator as applicant.
        Object isChangingMainOrg = this.getModel().getContextVariable("isChangingMainOrg");
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (isChangingMainOrg == null && parentView != null && parentView.toString().indexOf("FormView-fa_mainpage_grid") == 0) {
            List<Long> accountUnits = FaPermissionUtils.getAllBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_change_dept");
            Long org = FaPermissionUtils.getDefaultAcctOrg(accountUnits);
            this.getModel().setValue("org", org);
        }
        IDataModel model = this.getModel();

        model.setValue("billstatus", BillStatus.A);
        model.setValue("sourcetype", "2");

        // 申请人
        model.setValue("appliantid", model.getValue("creator"));

        DynamicObject org = (DynamicObject) model.getValue("org");
    }

    private void setMainBookCurPeriodCache() {
        // Nothing is cached, and an earlier value stays, when there is no org or no main book for
        // it.
        final DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(org.getLong("id"));
        if (mainBook == null) {
            return;
        }
        Long curPeriodId = mainBook.getLong("curperiod");
        DynamicObject curPeriod = PeriodUtil.getPeriodDynById(curPeriodId);
        getPageCache().put(CACHE_MAINBOOK_CURPERIOD, SerializationUtils.serializeToBase64(curPeriod));
    }
    // endregion 方法-设置初始值

    // region 方法-初始化数据
    // 设置业务日期范围
    private void setDataRange() {
        // 设置业务日期(根据合法范围)
        FaBizUtils.setDate(getView(), KEY_CHANGE_DATE, getControl(KEY_CHANGE_DATE), true,
                getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW));
    }

    // 初始化账簿数据，主账簿，副账簿
    private void setCacheAssetBook(long orgId) {
        // 读取账簿数据，主账簿，副账簿
        QFilter orgF = new QFilter("org", QCP.equals, orgId);
        // Reads every asset book of the org with eight fields and splits them on ismainbook into
        // main and other AssetBook lists, keeping ids as strings except current period and
        // depreciation system. Both lists go to the page cache and objLocalCache, then
        // setContainStatus decides whether the other-book container is shown.
        StringBuilder stringBuilder = new StringBuilder("%s,%s,%s,%s,%s,%s,%s,%s");
        String selectFields = String.format(stringBuilder.toString(), "id", "ismainbook", "depreuse", "depreuse.name", "basecurrency", "curperiod", "depresystem", "org");
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", selectFields, new QFilter[] {orgF});
        List<AssetBook> mAssetBooks = new ArrayList<>();
        List<AssetBook> oAssetBooks = new ArrayList<>();
        for (DynamicObject assetBook : assetBooks) {
            if (assetBook.getBoolean("ismainbook")) {
                AssetBook mAssetBook = new AssetBook();
                mAssetBook.orgId = assetBook.getString("org");
                mAssetBook.assetBookId = assetBook.getString("id");
                mAssetBook.depreuse = assetBook.getString("depreuse");
                mAssetBook.depreuseName = assetBook.getString("depreuse.name");
                mAssetBook.basecurrent = assetBook.getString("basecurrency");
                mAssetBook.curPeriod = assetBook.getLong("curperiod");
                mAssetBook.depresystem = assetBook.getLong("depresystem");

                mAssetBooks.add(mAssetBook);
            } else {
                AssetBook oAssetBook = new AssetBook();
                oAssetBook.orgId = assetBook.getString("org");
                oAssetBook.depreuse = assetBook.getString("depreuse");
                oAssetBook.assetBookId = assetBook.getString("id");
                oAssetBook.depreuseName = assetBook.getString("depreuse.name");
                oAssetBook.basecurrent = assetBook.getString("basecurrency");
                oAssetBook.curPeriod = assetBook.getLong("curperiod");
                oAssetBook.depresystem = assetBook.getLong("depresystem");

                oAssetBooks.add(oAssetBook);
            }
        }
        String mAssetBookStr = SerializationUtils.serializeToBase64(mAssetBooks);
        getPageCache().put(CACHE_MAIN_ASSETBOOK, mAssetBookStr);
        objLocalCache.put(CACHE_MAIN_ASSETBOOK, mAssetBooks);

        String otherDepreuseStr = SerializationUtils.serializeToBase64(oAssetBooks);
        getPageCache().put(CACHE_OHTER_ASSETBOOK, otherDepreuseStr);
        objLocalCache.put(CACHE_OHTER_ASSETBOOK, oAssetBooks);
        // 设置副账簿分录的展开状态
        setContainStatus(mAssetBooks, oAssetBooks);

    }

    /**
     * Shows the other-book container when non-main books exist, except that for a bill loaded from
     * the database it is hidden when every depreciation use in fieldentry equals the first main
     * book's. Example: main use 1 with fieldentry uses {1} leaves an empty set after removing 1,
     * so it is hidden; uses {1, 3} keep it shown.
     */
    private void setContainStatus(List<AssetBook> mAssetBooks, List<AssetBook> oAssetBooks) {
        AdvContainer othercontainAp = this.getView().getControl(KEY_OTHER_CHANGE_ADVCONAP_INFO);
        Label mainTips = this.getView().getControl(KEY_MAIN_TIPS);
        Label otherTips = this.getView().getControl(KEY_OTHER_TIPS);

        // 如果存在副账簿，则展开副账簿分录
        boolean showOtherEntry = !oAssetBooks.isEmpty();
        // 单据是否从数据库加载
        boolean fromDataBase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        // 如果从数据库中加载，存在字段变更分录，且字段变更内的所有的账簿为主账簿；则副账簿数据折叠，反之则展开；
        if (mAssetBooks.size() > 0 && fromDataBase) {
            // The first main book's depreuse stands for the main book; it is parsed from the
            // cached string, so it must not be null.
            String mDepreUseStr = mAssetBooks.get(0).depreuse;
            long mDepreUseId = Long.parseLong(mDepreUseStr);
            DynamicObjectCollection fieldEntry = getModel().getEntryEntity("fieldentry");
            Set<Long> depreUseIds = new HashSet<>(fieldEntry.size());
            for (DynamicObject row : fieldEntry) {
                DynamicObject depreUse = row.getDynamicObject("depreuse1");
                if (depreUse == null) {
                    // Rows without a depreciation use are skipped, so they do not count as
                    // other-book rows.
                    log.info(String.format("字段变更分录第%s行没有折旧用途", row.getInt("seq") + 1));
                    continue;
                }
                depreUseIds.add(depreUse.getLong("id"));
            }
            depreUseIds.remove(mDepreUseId);
            if (depreUseIds.size() == 0) {
                showOtherEntry = false;
            }
        }

        String mainTipStr = StringUtils.EMPTY;
        // The tip labels are cleared only in the branch that shows the container.
        if (!showOtherEntry) {
            othercontainAp.setCollapse(true);
            this.getView().setVisible(Boolean.FALSE, new String[] {KEY_OTHER_CHANGE_ADVCONAP_INFO});
        } else {
            othercontainAp.setCollapse(false);
            this.getView().setVisible(Boolean.TRUE, new String[] {KEY_OTHER_CHANGE_ADVCONAP_INFO});
            String otherTipStr = StringUtils.EMPTY;
            mainTips.setText(mainTipStr);
            otherTips.setText(otherTipStr);
        }

    }

    private void initFiledStatus() {
        // Hides every bef/aft column and the adjust, business-date and mode columns of both grids,
        // as listed by getDynamicFields from each grid's entity type.
        final IFormView formview = this.getView();
        List<String> dynamicKeys = getDynamicFields(KEY_MAIN_CHANGEBILL_ENTITY);
        setfieldVisible(KEY_MAIN_CHANGEBILL_ENTITY, false, dynamicKeys, formview);

        List<String> otherdynamicKeys = getDynamicFields(KEY_OTHER_CHANGEBILL_ENTITY);
        setfieldVisible(KEY_OTHER_CHANGEBILL_ENTITY, false, otherdynamicKeys, formview);
    }
    // endregion 方法-初始化数据

    // region 方法-属性改变

    private void orgPropertyChanged(ChangeData changeData) {
        // With no new org both asset-book page-cache entries are set to null; otherwise the caches
        // are rebuilt for the new org.
        if (changeData == null) {
            return;
        }
        DynamicObject org = (DynamicObject) changeData.getNewValue();
        if (org == null) {
            getPageCache().put(CACHE_MAIN_ASSETBOOK, null);
            getPageCache().put(CACHE_OHTER_ASSETBOOK, null);
        } else {
            setCacheAssetBook(org.getLong("id"));
        }
    }
    // endregion 方法-属性改变

    // region 方法-插入数据

    private void setInitChangeValue(String prefixStr, List<ChangeTypeItem> changeTypeItems, DynamicObject realCard, DynamicObject finCard, int curRow, final boolean changeNo) {
        // Fills one row's before and after columns for each change item from the real card, or
        // from the financial card when the item's topic is fa_card_fin. It also sets and enables
        // the adjust flag per item: realaccountdate forces false, usestatus forces true, both lock
        // the column, and other items unlock it. Because the loop runs per item, the last item
        // processed decides whether the column is enabled.
        IDataModel model = this.getModel();
        String isAdjustDepreKey = PREFIX_KEY_MAIN.equals(prefixStr) ? KEY_MAIN_IS_ADJUSTDEPRE : KEY_OTHER_IS_ADJUSTDEPRE;
        final boolean isSysPreDepreMethod4Workload  = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload((DynamicObject) this.getModel().getValue("changetype"));
        // Sorts the passed list in place, and that list is the one held in objLocalCache, so later
        // readers of the item cache see the new order. The comparator inspects only its first
        // argument: 1 when that item's card property is a DecimalProp, -1 otherwise.
        changeTypeItems.sort(new Comparator<ChangeTypeItem>() {

            @Override
            public int compare(ChangeTypeItem o1, ChangeTypeItem o2) {
                DynamicObject sourceDy1 = o1.formMeta.equals("fa_card_fin") ? finCard : realCard;
                IDataEntityProperty propType1 = getPropertyType(sourceDy1, o1.itemKey);
                if (propType1 instanceof DecimalProp) {
                    return 1;
                }
                return -1;
            }
        });
        for (ChangeTypeItem item : changeTypeItems) {
            DynamicObject sourceDy = item.formMeta.equals("fa_card_fin") ? finCard : realCard;
            try {
                // getValueFromDy reads the value from the chosen card; a failure here surfaces
                // through the catch below as a business error naming topic and item.
                Object fieldValue = FaUtils.getValueFromDy(sourceDy, item.itemKey);
                String beforeFiledName = addPerfixKey(prefixStr, PREFIX_KEY_BEFORE, item.itemKey);
                String afterFiledName = addPerfixKey(prefixStr, PREFIX_KEY_AFTER, item.itemKey);
                IDataEntityProperty propType = getPropertyType(sourceDy, item.itemKey);
                // 如果是多类别基础资料字段，前缀跟类别字段保持一致
                if (propType instanceof ItemClassProp) {
                    ItemClassProp itemClassField = (ItemClassProp) propType;
                    String typeFieldName = itemClassField.getTypePropName();
                    Object typeFieldValue = FaUtils.getValueFromDy(sourceDy, typeFieldName);
                    // 多类别字段值为空、类别基础资料字段值为空时，跳过赋值
                    if (typeFieldValue == null || StringUtils.isEmpty(typeFieldValue.toString())) {
                        log.warn("多类别基础资料字段[{}]原始值为空，跳过赋值", beforeFiledName);
                        continue;
                    }
                    String befTypeField = addPerfixKey(prefixStr, PREFIX_KEY_BEFORE, typeFieldName);
                    String aftTypeField = addPerfixKey(prefixStr, PREFIX_KEY_AFTER, typeFieldName);
                    model.setValue(befTypeField, typeFieldValue, curRow);
                    model.setValue(beforeFiledName, fieldValue, curRow);
                    model.setValue(aftTypeField, typeFieldValue, curRow);
                    model.setValue(afterFiledName, fieldValue, curRow);
                } else {
                    model.setValue(beforeFiledName, fieldValue, curRow);
                    if ("m_bef_realaccountdate".equals(beforeFiledName) || "o_bef_realaccountdate".equals(beforeFiledName)) {
                        getModel().setValue(isAdjustDepreKey, false, curRow);
                        getView().setEnable(false, -1, isAdjustDepreKey);
                    } else if ("m_bef_usestatus".equals(beforeFiledName) || "o_bef_usestatus".equals(beforeFiledName)) {
                        getModel().setValue(isAdjustDepreKey, true, curRow);
                        getView().setEnable(false, -1, isAdjustDepreKey);
                    } else {
                        getView().setEnable(true, -1, isAdjustDepreKey);
                    }
                    if(checkNotBotpPush()){
                        // For the system workload depreciation-method type the after depreciation
                        // method is left untouched, keeping the system workload method that
                        // insertSelectRowByReal wrote before calling here.
                        if (isSysPreDepreMethod4Workload && (KEY_M_AFT_DEPREMETHOD.equals(afterFiledName) || KEY_O_AFT_DEPREMETHOD.equals(afterFiledName) ) ) {
                            continue;
                        }else if (AFT_FIN_CARRY_FIELDS.contains(afterFiledName)) {
                            model.setValue(afterFiledName, fieldValue, curRow);
                        } else if (changeNo) {
                            // 支持无变化提交时，主动先将变更后和变更前的值保持一致
                            model.setValue(afterFiledName, fieldValue, curRow);
                        } else {
                            model.setValue(afterFiledName, null, curRow);
                        }
                    }
                }
            } catch (Exception ex) {
                // The original exception is logged and replaced by a KDBizException reading
                // topic:item does not exist, which stops filling the remaining items and rows.
                log.error(Fa.fetchStackTrace(ex));
                String error = String.format(ResManager.loadKDString("%1$s:%2$s不存在。",
                        "FaChangeBillChangeTypeEditPlugin_2",
                        "fi-fa-formplugin",
                        new Object[0]), item.formMeta, item.itemKey);

                throw new KDBizException(error);
            }
        }
    }

    /**
     * The main grid maps to the main-book list and any other name to the other-book list;
     * objLocalCache is tried first because it holds lists built in this request, then the page
     * cache from earlier requests.
     */
    private List<AssetBook> getAssetBookByEntity(final String entityName) {
        List<AssetBook> result = new ArrayList<>();
        String cacheKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? CACHE_MAIN_ASSETBOOK : CACHE_OHTER_ASSETBOOK;
        result = (List<AssetBook>) objLocalCache.get(cacheKey);
        if (result == null) {
            result = (List<AssetBook>) SerializationUtils.deSerializeFromBase64(getPageCache().get(cacheKey));
        }

        return result;
    }

    private List<AssetBook> getAssetBookFromCache(final String key) {
        List<AssetBook> result = new ArrayList<>();
        // Same lookup keyed by cache key: CACHE_MAIN_ASSETBOOK gives main books and any other key
        // gives other books.
        String cacheKey = CACHE_MAIN_ASSETBOOK.equals(key) ? CACHE_MAIN_ASSETBOOK : CACHE_OHTER_ASSETBOOK;
        result = (List<AssetBook>) objLocalCache.get(cacheKey);
        if (result == null) {
            result = (List<AssetBook>) SerializationUtils.deSerializeFromBase64(getPageCache().get(cacheKey));
        }
        return result;
    }

    private List<AssetBook> getAssetBookFromCache() {
        // Main books come first in the combined list.
        List<AssetBook> mainAssetBooks = getAssetBookFromCache(CACHE_MAIN_ASSETBOOK);
        List<AssetBook> otherAssetBooks = getAssetBookFromCache(CACHE_OHTER_ASSETBOOK);
        List<AssetBook> allAssetBooks = new ArrayList<>(mainAssetBooks.size() + otherAssetBooks.size());
        allAssetBooks.addAll(mainAssetBooks);
        allAssetBooks.addAll(otherAssetBooks);

        return allAssetBooks;
    }

    private int getCurRealIndex(final String entityName, final long value, final Boolean containsNull) {
        // Returns the row index of the given real card, or, with containsNull true and value 0,
        // the first row without a card. When nothing matches, the count of checked rows is clamped
        // to the last row. Example: three rows and no match give 2; an empty grid gives -1, so
        // callers inserting at index plus one start at 0.
        IDataModel model = this.getModel();
        // 获取当前卡片数据所在行
        String cardKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_MAIN_REALCARD : KEY_OTHER_REALCARD;
        int curIndex = 0;
        int entryRows = model.getEntryRowCount(entityName);
        for (int i = 0; i < entryRows; i++) {
            DynamicObject realCard = ((DynamicObject) model.getValue(cardKey, i));
            if (!containsNull && realCard == null) {
                continue;
            }
            // Read as (card set and id equal) or (card empty and value 0).
            if (realCard != null && realCard.getLong("id") == value || realCard == null && value == 0) {
                break;
            }
            curIndex++;
        }
        if (entryRows - 1 < curIndex) {
            curIndex = entryRows - 1;
        }
        return curIndex;
    }

    // endregion 方法-插入数据

    // region 方法-过滤
    // 组织过滤
    private void beforeOrgSelect(BeforeF7SelectEvent evt) {
        // Limits the org F7 to the orgs returned by FaPermissionUtils for fa_change_dept, adding
        // to the filters already on the list.
        List<Long> orgs = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_change_dept", "47156aff000000ac");
        QFilter qFilter = new QFilter("id", "in", orgs);
        List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        filters.add(qFilter);
    }

    private void beforeAftDepreMethodSelect(BeforeF7SelectEvent evt) {
        // For the system workload depreciation-method change type only methods with type 5 can be
        // picked, the same type insertSelectRowByReal uses to find the system workload method.
        DynamicObject changeType = (DynamicObject) getModel().getValue("changetype");
        if(FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType)){
            List<QFilter> filters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            filters.add(new QFilter("type","=","5"));
        }
    }

    // endregion 方法-过滤

    // region 方法-插入数据

    // 通过已选的卡片pk，获取所有的数据，并插入到分录
    public void insertSelectRow(List<Long> realCardPKSet, List<Object> cardAndDepeuses) {
        // Loads the picked real cards and their current financial cards, then inserts rows into
        // the main grid and the other grid. When cardAndDepeuses is given, as on reload of a saved
        // bill, only financial cards whose realId_depreuseId is in it are kept, so books the bill
        // did not touch get no rows. Both insert calls pass 0 as the old card id.
        if (realCardPKSet.size() > 0) {
            Map<String, DynamicObject> realCardsMap = queryRealCards(realCardPKSet);
            Map<String, DynamicObject> finCardsMap = getFinCardByReal_optimize(realCardPKSet,realCardsMap,cardAndDepeuses);
            if (cardAndDepeuses != null && cardAndDepeuses.size() > 0) {
                // Financial cards are keyed by card number, so numbers are mapped back to real
                // card ids to build realId_depreuseId keys. Example: card 1001 numbered A01 with a
                // financial card of use 55 gives 1001_55.
                Map<String, String> number2RealIdMap = new HashMap<>(realCardPKSet.size(), 1.0f);
                for (Map.Entry<String, DynamicObject> entryReal : realCardsMap.entrySet()) {
                    number2RealIdMap.put(entryReal.getValue().getString("number"), entryReal.getKey());
                }
                Map<String, DynamicObject> finCardsMapTemp = new HashMap<>(finCardsMap.size(), 1.0f);
                for (Map.Entry<String, DynamicObject> finEntry : finCardsMap.entrySet()) {
                    DynamicObject fin = finEntry.getValue();
                    String realId = number2RealIdMap.get(fin.getString("number"));
                    String depreUseId = fin.getString("depreuse.id");
                    if (cardAndDepeuses.contains(realId + "_" + depreUseId)) {
                        finCardsMapTemp.put(finEntry.getKey(), fin);
                    }
                }

                finCardsMap = finCardsMapTemp;
            }
            // Base data views typed for the grid fields m_realcard and m_fincard, so they can be
            // written straight into grid rows.
            Map<String, DynamicObject> refRealBaseCardsMap = queryRefRealBaseCards(realCardPKSet);
            Map<String, DynamicObject> refFinBaseCardsMap = queryRefFinBaseCards(finCardsMap);

            insertSelectRowByReal(realCardPKSet, 0, KEY_MAIN_CHANGEBILL_ENTITY, realCardsMap, finCardsMap, refRealBaseCardsMap, refFinBaseCardsMap);
            insertSelectRowByReal(realCardPKSet, 0, KEY_OTHER_CHANGEBILL_ENTITY, realCardsMap, finCardsMap, refRealBaseCardsMap, refFinBaseCardsMap);
        }
    }


    /**
     * Inserts rows for the given cards into one grid, one per card and book of that grid that has
     * a financial card; in the main grid with no financial cards at all, one row per card and main
     * book holds only the card and business date. It fills business dates, adjust flags,
     * currencies, workload units and item values, then calls removeOldRows for the old card id.
     * Rows start after the old card's row.
     */
    public void insertSelectRowByReal(List<Long> realCardPKSet, long oldRealCardId, final String entityName, Map<String, DynamicObject> realCardsMap, Map<String, DynamicObject>
            finCardsMap, Map<String, DynamicObject> refRealBaseCardsMap, Map<String, DynamicObject> refFinBaseCardsMap) {
        if (realCardPKSet.size() == 0) {
            return;
        }
        IDataModel model = this.getModel();
        String changeNo = getPageCache().get("changeNo");
        boolean isAdd = true;
        DynamicObjectCollection fieldentry = model.getDataEntity().getDynamicObjectCollection("fieldentry");
        // Existing fieldentry rows mean a saved bill is being rebuilt; isAdd false makes the
        // branch below take business date and adjust flag from fieldentry.
        if (fieldentry.size() > 0) {
            // 已存在字段变更分录，不是新增的单据
            isAdd = false;
        }
        // With old id 0 the first empty-card row is matched, or the last row when none is empty,
        // and rows go in after it.
        int curIndex = getCurRealIndex(entityName, oldRealCardId, Boolean.TRUE);
        int startIndex;
        if (checkNotBotpPush()) {
            // 从当前卡片的下一行开始写入
            startIndex = curIndex + 1;
        } else {
            startIndex = 0;
        }
        String cardKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_MAIN_REALCARD : KEY_OTHER_REALCARD;
        String finKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_MAIN_FINCARD : KEY_OTHER_FINCARD;
        String depreuseKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_MAIN_DEPREUSE : KEY_OTHER_DEPREUSE;
        String currentKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_MAIN_BASECURRENCY : KEY_OTHER_BASECURRENCY;
        String currencyKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_MAIN_CURRENCY : KEY_OTHER_CURRENCY;
        String prefixStr = entityName.equals(KEY_MAIN_CHANGEBILL_ENTITY) ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER;

        String isAdjustDepreKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_MAIN_IS_ADJUSTDEPRE : KEY_OTHER_IS_ADJUSTDEPRE;
        String bizDateKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_MAIN_BIZDATE : KEY_OTHER_BIZDATE;

        String aftDepreMethodKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_M_AFT_DEPREMETHOD : KEY_O_AFT_DEPREMETHOD;

        String workLoadUnitKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_WORK_LOAD_UNIT : KEY_OTHER_WORK_LOAD_UNIT;
        String aftWorkloadUnitKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_M_AFT_WORK_LOAD_UNIT : KEY_O_AFT_WORK_LOAD_UNIT;
        String befDepredAmount = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_M_BEF_DEPREDAMOUNT : KEY_O_BEF_DEPREDAMOUNT;
        String aftDepredAmount = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_M_AFT_DEPREDAMOUNT : KEY_O_AFT_DEPREDAMOUNT;

        // 账簿信息
        List<AssetBook> assetBooks = getAssetBookByEntity(entityName);
        // No books of this kind means nothing to insert; the other grid stops here when the org
        // has no other books.
        if (assetBooks.isEmpty()) {
            return;
        }

        // 没有对应的变更项，则不进行处理
        List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entityName);
        // The other grid needs at least one fa_card_fin item, since real-card items are not shown
        // there.
        Boolean hasChangeItem = checkChangeItem(entityName, changeTypeItems);
        if (!hasChangeItem) {
            return;
        }
        Map<String, Integer> cardIndexMap = new HashMap<>();
        // Pairs already in the other grid are skipped below, so picking a card twice does not
        // duplicate its other-book rows.
        if (KEY_OTHER_CHANGEBILL_ENTITY.equals(entityName)) {
            // 副账簿分录中已有的卡片与折旧用途
            cardIndexMap = getCardIndexMap(entityName);
        }
        List<AssetBook> assetBookList = getAssetBookByEntity(entityName);
        List<Object> depresystemIdList = new ArrayList<>(assetBookList.size());
        List<Object> curPeriodIdList = new ArrayList<>(assetBookList.size());
        for (AssetBook book : assetBookList) {
            depresystemIdList.add(book.depresystem);
            curPeriodIdList.add(book.curPeriod);
        }
        // 获取资产策略entry
        Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList = AssetPolicyUtil.getAssetPolicyInfoByDepreSystemIds(depresystemIdList.toArray());
        // 资产类别对应的资产策略信息引用
        Map<String, DynamicObject> assetcat2PolicyMap = new HashMap<>();
        Map<Long, DynamicObject> curPeriodId2PeriodMap = new HashMap<>(curPeriodIdList.size());
        Map<Long, DynamicObject> nextPeriodId2PeriodMap = new HashMap<>(curPeriodIdList.size());
        // Each book's current period must have a next period; if one is missing a tip is shown and
        // nothing is inserted, and this return happens before beginInit so the init bracket stays
        // balanced.
        DynamicObject[] curPeriodList = BusinessDataServiceHelper.load(curPeriodIdList.toArray(), EntityMetadataCache.getDataEntityType("bd_period"));
        for (DynamicObject curPeriod : curPeriodList) {
            curPeriodId2PeriodMap.put(curPeriod.getLong("id"), curPeriod);
            // 如果没有下一个会计期间则不进行加载
            DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(curPeriod, 1);
            if (nextPeriod == null) {
                DynamicObject periodType = curPeriod.getDynamicObject("periodtype");
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先维护%s的下一个会计期间。",
                        "FaChangeBillChangeTypeEditPlugin_3",
                        "fi-fa-formplugin",
                        new Object[0]), periodType.getString("name")), 5000);
                return;
            }
            nextPeriodId2PeriodMap.put(curPeriod.getLong("id"), nextPeriod);
        }

        model.beginInit();
        Map<String, Date> bizDateMap = new HashMap<>(fieldentry.size());
        Map<String, Boolean> isAdjustDepreMap = new HashMap<>(fieldentry.size());
        // Only the first fieldentry row of each realId_depreuseId key supplies the business date
        // and adjust flag. Example: two changed items for card 1001 on use 55 give one entry
        // 1001_55 taken from the earlier row.
        for (DynamicObject row : fieldentry) {
            long realCardId = row.getLong(Fa.id("realcard1"));
            long depreUseId = row.getLong(Fa.id("depreuse1"));
            String key = realCardId + "_" + depreUseId;
            if (bizDateMap.containsKey(key)) {
                continue;
            }
            bizDateMap.put(key, row.getDate("bizdate1"));
            isAdjustDepreMap.put(key, row.getBoolean("isadjustdepre1"));
        }
        DynamicObject changeType = (DynamicObject) this.getModel().getValue("changetype");
        final boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType);
        // System workload method: the system method of type 5, or null when none exists.
        DynamicObject sysWorkloadMethod = QueryServiceHelper.queryOne("fa_depremethod", "id", new QFilter[]{
                new QFilter("type", "=", "5"),
                new QFilter("issystem", "=", Boolean.TRUE)});
        Long sysWorkloadMethodId = null;
        if (sysWorkloadMethod != null) {
            sysWorkloadMethodId = sysWorkloadMethod.getLong("id");
        }
        DynamicObject mainBookCurPeriod = null;
        // The cached main-book period is used only for the workload change type and stays null
        // when the cache is empty.
        if (isSysPreDepreMethod4Workload) {
            String curPeriodStr = getPageCache().get(CACHE_MAINBOOK_CURPERIOD);
            if (StringUtils.isNotEmpty(curPeriodStr)) {
                mainBookCurPeriod = (DynamicObject) SerializationUtils.deSerializeFromBase64(curPeriodStr);
            }
        }
        for (Long realCardId : realCardPKSet) {
            DynamicObject realCard = realCardsMap.get(realCardId.toString());
            // In the other grid with old id 0, each card's rows go right after that card's first
            // existing row, or after the last row when it has none.
            if (oldRealCardId == 0 && KEY_OTHER_CHANGEBILL_ENTITY.equals(entityName)) {
                startIndex = getCurRealIndex(entityName, realCardId, true) + 1;
            }
            for (AssetBook assetBook : assetBooks) {
                // rowKey uses the card id, matching fieldentry data; rowKey4Fin uses the card
                // number because financial cards are keyed by number and use. Example: card 1001
                // numbered A01 in a book with use 55 gives 1001_55 and A01_55.
                String rowKey = String.format("%s_%s", realCardId.toString(), assetBook.depreuse);
                String rowKey4Fin = String.format("%s_%s", realCard.getString("number"), assetBook.depreuse);
                // 副账簿分录中已存在的卡片与折旧用途不再重复插入
                if (KEY_OTHER_CHANGEBILL_ENTITY.equals(entityName) && cardIndexMap.containsKey(rowKey)) {
                    continue;
                }
                // 填充界面数值
                String catLongNo = realCard.getString("assetcat.longnumber");
                // The policy entry is cached by category long number alone and reused for any
                // later card or book with the same category.
                DynamicObject assetPolicyEntry = assetcat2PolicyMap.get(catLongNo);
                if (assetPolicyEntry == null) {
                    List<Tuple<String, DynamicObject>> assetPolicyInfo = assetPolicyInfoList.get(assetBook.depresystem);
                    assetPolicyEntry = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(catLongNo, assetPolicyInfo);
                    assetcat2PolicyMap.put(catLongNo, assetPolicyEntry);
                }
                DynamicObject curPeriod = curPeriodId2PeriodMap.get(assetBook.curPeriod);
                DynamicObject nextPeriod = nextPeriodId2PeriodMap.get(assetBook.curPeriod);
                // 主账簿没有财务卡片时，只写入真实卡片和业务日期
                if (KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) && finCardsMap.size() == 0) {
                    if (checkNotBotpPush()) {
                        // insertEntryRow returns the index of the new row, which all writes below
                        // target.
                        startIndex = model.insertEntryRow(entityName, startIndex);
                    }
                    model.setValue(cardKey, refRealBaseCardsMap.get(String.valueOf(realCardId)), startIndex);// 真实卡片
                    Date bizDate = bizDateMap.get(rowKey);
                    Object bizDate4Model = model.getValue(bizDateKey, startIndex);
                    if (bizDate4Model == null) {
                        if (bizDate != null) {
                            getModel().setValue(bizDateKey, bizDate, startIndex);
                        } else if ("CUR".equals(assetPolicyEntry.getString("depreeffect"))) {
                            getModel().setValue(bizDateKey, curPeriod.getDate("begindate"), startIndex);
                        } else {
                            getModel().setValue(bizDateKey, nextPeriod.getDate("begindate"), startIndex);
                        }
                    }
                    setInitChangeValue(prefixStr, changeTypeItems, realCard, finCardsMap.get(rowKey4Fin), startIndex, Boolean.parseBoolean(changeNo));
                    startIndex++;
                } else {
                    // Only books where the card has a financial card get a row; missing pairs are
                    // skipped without notice.
                    if (finCardsMap.containsKey(rowKey4Fin)) {
                        if (checkNotBotpPush()) {
                            startIndex = model.insertEntryRow(entityName, startIndex);
                        }
                        model.setValue(cardKey, refRealBaseCardsMap.get(String.valueOf(realCardId)), startIndex);// 真实卡片
                        model.setValue(depreuseKey, assetBook.depreuse, startIndex);// 折旧用途
                        model.setValue(currentKey, assetBook.basecurrent, startIndex);// 账簿基准币
                        // Currency and workload unit come from the typed financial base data; the
                        // workload unit is copied into both before and after columns.
                        model.setValue(currencyKey, refFinBaseCardsMap.get(rowKey4Fin).get("currency"), startIndex);// 币别
                        model.setValue(finKey, refFinBaseCardsMap.get(rowKey4Fin), startIndex); // 财务卡片

                        Object workLoadUnit = refFinBaseCardsMap.get(rowKey4Fin).get("workloadunit");
                        model.setValue(workLoadUnitKey, workLoadUnit, startIndex);
                        model.setValue(aftWorkloadUnitKey, workLoadUnit, startIndex);

                        // The adjust flag and date cached per financial card id come from
                        // loadReal2Entity on reload or from setChangeFieldDetailByEntry on save.
                        String fincardId = String.valueOf(finCardsMap.get(rowKey4Fin).getPkValue());
                        String fincardIdStr = getPageCache().get(fincardId);
                        String date = getPageCache().get(fincardId + "_date");
                        // Rebuilding a saved bill: rows within the fieldentry count take the
                        // stored date, and the stored adjust flag or, when the
                        // GET_ADJUSTDEPRE_DEFAULTVALUE cache is true, the field default.
                        if (!isAdd && startIndex < fieldentry.size()) {
                            model.setValue(bizDateKey, bizDateMap.get(rowKey), startIndex);
                            String cache = this.getView().getPageCache().get(GET_ADJUSTDEPRE_DEFAULTVALUE);
                            boolean getDefaultValue = Boolean.parseBoolean(cache);
                            if (getDefaultValue) {
                                // 从单据转换生成的变更单,设置默认字段默认值
                                model.setValue(isAdjustDepreKey, getAdjustDepreDefaultValue(isAdjustDepreKey), startIndex);
                            } else {
                                model.setValue(isAdjustDepreKey, isAdjustDepreMap.get(rowKey), startIndex);
                            }
                        } else {
                            // New rows: a usestatus item forces adjust true; the workload change
                            // type forces adjust true and the system workload method; otherwise
                            // the cached flag for the financial card is used, or the field default
                            // when none is cached and the current value is false.
                            if (isUseStatusChange()) {
                                // 若拿到的变更项包含使用状态变更 则默认给定“是否变更调整=true”
                                model.setValue(isAdjustDepreKey, Boolean.TRUE, startIndex);
                            } else if(isSysPreDepreMethod4Workload){
                                model.setValue(isAdjustDepreKey, Boolean.TRUE, startIndex);
                                model.setValue(aftDepreMethodKey, sysWorkloadMethodId, startIndex);
                            }else {
                                // 若拿到的变更项未包含使用状态变更则按原逻辑处理——> 设置默认值
                                if (StringUtils.isEmpty(fincardIdStr)) {
                                    Boolean hasAdjust = (Boolean) model.getValue(isAdjustDepreKey, startIndex);
                                    if (!hasAdjust) {
                                        model.setValue(isAdjustDepreKey, getAdjustDepreDefaultValue(isAdjustDepreKey), startIndex);
                                    }
                                } else {
                                    model.setValue(isAdjustDepreKey, fincardIdStr, startIndex);
                                }
                            }
                            // An empty business date is filled from the cached date string, then
                            // for the workload change type the main period end, then the current
                            // period start when depreeffect is CUR, else the next period start.
                            Object bizDate = model.getValue(bizDateKey, startIndex);
                            if (bizDate == null) {
                                // 处理业务日期
                                if (StringUtils.isNotEmpty(date)) {
                                    model.setValue(bizDateKey, date, startIndex);
                                } else if(isSysPreDepreMethod4Workload){
                                    Date curPeriodEndDate = mainBookCurPeriod.getDate("enddate");
                                    getModel().setValue(bizDateKey, curPeriodEndDate, startIndex);
                                } else if ("CUR".equals(assetPolicyEntry.getString("depreeffect"))) {
                                    getModel().setValue(bizDateKey, curPeriod.getDate("begindate"), startIndex);
                                } else {
                                    getModel().setValue(bizDateKey, nextPeriod.getDate("begindate"), startIndex);
                                }
                            }
                        }
                        setInitChangeValue(prefixStr, changeTypeItems, realCard, finCardsMap.get(rowKey4Fin), startIndex, Boolean.parseBoolean(changeNo));
                        // Workload change type: before and after depreciated amounts start equal.
                        // When the financial card's business period is the main book's current
                        // period, addidepreamount is subtracted from depredamount. Example: 1200
                        // and 100 give 1100; in another period 1200 is kept.
                        if(isSysPreDepreMethod4Workload){
                            DynamicObject finCard = finCardsMap.get(rowKey4Fin);
                            DynamicObject finBizPeriod = finCard.getDynamicObject("bizperiod");
                            long finBizPeriodId = finBizPeriod == null ? 0L:finBizPeriod.getLong("id");
                            BigDecimal depredAmount = finCard.getBigDecimal("depredamount");
                            BigDecimal addiDepreAmount = finCard.getBigDecimal("addidepreamount");
                            BigDecimal beginDepredAmount = depredAmount.subtract(addiDepreAmount);
                            if( finBizPeriodId == mainBookCurPeriod.getLong("id")){
                                model.setValue(befDepredAmount, beginDepredAmount, startIndex);
                                model.setValue(aftDepredAmount, beginDepredAmount, startIndex);
                            }else{
                                model.setValue(befDepredAmount, depredAmount, startIndex);
                                model.setValue(aftDepredAmount, depredAmount, startIndex);
                            }
                        }
                        startIndex++;
                    }
                }

            }

        }
        // The adjust flag and after depreciation method are locked on the grid, since both were
        // set for every row above.
        if(isSysPreDepreMethod4Workload){
            this.getView().setEnable(Boolean.FALSE, -1, new String[]{isAdjustDepreKey, aftDepreMethodKey});
        }
        Set<String> idStrs = new HashSet<>();
        idStrs.add(Long.toString(oldRealCardId));
        // The old card id, as a string, is passed to removeOldRows before endInit closes the
        // bracket opened above.
        removeOldRows(entityName, cardKey, idStrs, Boolean.TRUE);
        model.endInit();
    }

    // 校验是否有对应的变更项
    Boolean checkChangeItem(final String entityName, final List<ChangeTypeItem> changeTypeItems) {
        // The main grid passes at once; the other grid passes only when some item has topic
        // fa_card_fin.
        Boolean result = Boolean.FALSE;
        if (KEY_OTHER_CHANGEBILL_ENTITY.equals(entityName)) {
            for (ChangeTypeItem item : changeTypeItems) {
                if (!item.formMeta.equals("fa_card_fin")) {
                    continue;
                }
                result = Boolean.TRUE;
                break;
            }
        } else {
            result = Boolean.TRUE;
        }
        return result;
    }

    // endregion 方法-插入数据

    // region 方法-检查数据

    // 返回问题字符串
    private String checkChangeStatus() {
        // Runs checkEntityChangeStatus on both grids and joins the first message of each; an empty
        // result means both passed.
        String errMsg = StringUtils.EMPTY;

        List<String> mainErrs = checkEntityChangeStatus(KEY_MAIN_CHANGEBILL_ENTITY);
        if (!mainErrs.isEmpty()) {
            errMsg += mainErrs.get(0);
        }

        List<String> otherErrs = checkEntityChangeStatus(KEY_OTHER_CHANGEBILL_ENTITY);
        if (!otherErrs.isEmpty()) {
            errMsg += otherErrs.get(0);
        }
        return errMsg;
    }


    // 返回问题字符串
    private String checkCardChange4Save() {
        // Same shape as checkChangeStatus but only the no-change rule, through
        // checkEntryCardChange.
        String errMsg = StringUtils.EMPTY;
        List<String> mainErrs = checkEntryCardChange(KEY_MAIN_CHANGEBILL_ENTITY);
        if (!mainErrs.isEmpty()) {
            errMsg += mainErrs.get(0);
        }

        List<String> otherErrs = checkEntryCardChange(KEY_OTHER_CHANGEBILL_ENTITY);
        if (!otherErrs.isEmpty()) {
            errMsg += otherErrs.get(0);
        }

        return errMsg;
    }



    /**
     * Flags every row of the grid with no changed item, as judged by FaBizUtils.checkChangeStatus
     * with changeNo; other-grid rows ignore real-card items. The reported row number counts from 1
     * and includes rows without a card.
     */
    private List<String> checkEntryCardChange(final String entryName) {
        List<String> result = new ArrayList<>();
        List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entryName);
        int index = 1;
        String changeNo = getPageCache().get("changeNo");
        for (DynamicObject dy : getModel().getEntryEntity(entryName)) {
            // 判断单据行内变更项是否有变更
            boolean isChangeFlag = false;
            for (ChangeTypeItem changeTypeItem : changeTypeItems) {
                // 如果为副账簿，则只判断财务卡片是否有变更
                if (changeTypeItem.formMeta.equals("fa_card_real") && KEY_OTHER_CHANGEBILL_ENTITY.equals(entryName)) {
                    continue;
                }
                String befProperty = changeTypeItem.mapFields.get(0);
                Object beforeValue = FaUtils.getValueFromDy(dy, befProperty);
                String aftProperty = changeTypeItem.mapFields.get(1);
                Object afterValue = FaUtils.getValueFromDy(dy, aftProperty);
                // 是否有变更
                Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue, Boolean.parseBoolean(changeNo));
                if (changeStatus) {
                    isChangeFlag = true;
                    break;
                }
            }
            if (!isChangeFlag) {
                String errMsg = KEY_MAIN_CHANGEBILL_ENTITY.equals(entryName) ? String.format(ResManager.loadKDString("主账簿未发生变更（行号：%d）。",
                        "FaChangeBillChangeTypeEditPlugin_16",
                        "fi-fa-formplugin",
                        new Object[0]), new Object[] {index}) : String.format(ResManager.loadKDString("副账簿未发生变更（行号：%d）。",
                        "FaChangeBillChangeTypeEditPlugin_17",
                        "fi-fa-formplugin",
                        new Object[0]), new Object[] {index});
                result.add(errMsg);
            }
            index++;
        }
        return result;
    }

    /**
     * Validates each row item by item. Depreciation-method switches and start or end date
     * violations end the check with that message; the retroactive and prospective conflicts add a
     * message and stop that row's item loop; rows with no change add a no-change message. rowPos
     * counts from 1 and includes rows skipped for having no card.
     */
    private List<String> checkEntityChangeStatus(final String entityName) {
        List<String> result = new ArrayList<>();
        IDataModel model = getModel();
        // 是否支持无变化提交
        String changeNo = getPageCache().get("changeNo");
        Date changeDate = (Date) model.getValue("changedate");
        String cardKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_MAIN_REALCARD : KEY_OTHER_REALCARD;
        String depreuseKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_MAIN_DEPREUSE : KEY_OTHER_DEPREUSE;
        String isAdjustKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_MAIN_IS_ADJUSTDEPRE : KEY_OTHER_IS_ADJUSTDEPRE;
        String bizDateKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_MAIN_BIZDATE : KEY_OTHER_BIZDATE;
        List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entityName);
        int rowPos = 0;
        // Dates are formatted as yyyy-MM-dd and parsed back, so time of day is dropped on both
        // sides of the comparisons.
        SimpleDateFormat datePattern = new SimpleDateFormat("yyyy-MM-dd");
        // 如果变更日期有时分秒得要处理掉
        changeDate = DateUtil.getDateFormat(changeDate, true);
        for (DynamicObject dy : model.getEntryEntity(entityName)) {
            // 判断单据行内变更项是否有变更
            rowPos++;
            if (dy.getDynamicObject(cardKey) == null) {
                continue;
            }
            // 判断变更调整是否勾选
            DynamicObject realCard = dy.getDynamicObject(cardKey);
            DynamicObject depreuse = dy.getDynamicObject(depreuseKey);
            boolean isAdjust = dy.getBoolean(isAdjustKey);

            // Whether a fa_card_dynamic record exists for the card's master id and this use feeds
            // the prospective-application check below; isAccdate feeds the retroactive-adjustment
            // check.
            QFilter qmasterId = new QFilter("realcard", "=", realCard.getLong("masterid"));
            QFilter qdepreuse = new QFilter("depreuse", "=", depreuse.getPkValue());
            DynamicObject isDynamic = BusinessDataServiceHelper.loadSingle("fa_card_dynamic", "id", new QFilter[] {qmasterId, qdepreuse});
            // 判断是否使用“追溯调整”
            boolean isAccdate = FaChangeBillUtil.getIsAccdate(realCard.getLong("masterid"));
            Boolean isChangeFlag = Boolean.FALSE;
            Boolean errorDepre = Boolean.FALSE;
            Boolean errorDayDepreChange = Boolean.FALSE;
            Boolean errorEndDate = Boolean.FALSE;
            Boolean errorStartDate = Boolean.FALSE;
            for (ChangeTypeItem changeTypeItem : changeTypeItems) {
                // 如果为副账簿，则只判断财务卡片是否有变更
                if (changeTypeItem.formMeta.equals("fa_card_real") && KEY_OTHER_CHANGEBILL_ENTITY.equals(entityName)) {
                    continue;
                }
                String befProperty = changeTypeItem.mapFields.get(0);
                Object beforeValue = FaUtils.getValueFromDy(dy, befProperty);
                String aftProperty = changeTypeItem.mapFields.get(1);
                Object afterValue = FaUtils.getValueFromDy(dy, aftProperty);
                String bizdateStr = (String) FaUtils.getValueFromDy(dy, bizDateKey);
                Date bizdate = new Date();
                Date realaccountdate = realCard.getDate("realaccountdate");
                String time = datePattern.format(realaccountdate);
                try {
                     bizdate = datePattern.parse(bizdateStr);
                     realaccountdate = datePattern.parse(time);
                } catch (ParseException e) {
                    log.error(e);
                }
                DynamicObject org = realCard.getDynamicObject("org");
                DynamicObject assetMainbook =FaBizUtils.getAsstBookByOrg(org.getLong("id"));
                Long curperiodId = assetMainbook.getLong("curperiod");
                DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriod(curperiodId, 1);
                nextPeriod.getDate("enddate");
                // For a depreciation-method item any switch into or out of a workload method is an
                // error, checked first, and so is a switch between day-based and other methods;
                // equal before and after ids pass. Example: day-based method id 3 to non-day
                // method id 4 sets errorDayDepreChange.
                if (befProperty.indexOf("depremethod") > -1) {
                    Long befDepre = (Long) beforeValue;
                    Long afterDepre = (Long) afterValue;
                    Set<Object> allWorkLoad = FaChangeBillUtil.getAllTypeIsWorkLoad();
                    if ((allWorkLoad.contains(befDepre) || allWorkLoad.contains(afterDepre)) && !befDepre.equals(afterDepre)) {
                        errorDepre = Boolean.TRUE;
                        break;
                    }
                    // 按日折旧法与非按日折旧法不能相互转换
                    Set<Object> allDayDepreIds = FaChangeBillUtil.getAllTypeIsDayDepre();
                    if (!befDepre.equals(afterDepre) && ((allDayDepreIds.contains(befDepre) && !allDayDepreIds.contains(afterDepre))
                            || (!allDayDepreIds.contains(befDepre) && allDayDepreIds.contains(afterDepre)))) {
                        errorDayDepreChange = Boolean.TRUE;
                        break;
                    }
                }
                // 已使用“追溯调整”的卡片不可进行“未来适用”
                if (isAccdate && befProperty.indexOf("realaccountdate") > -1) {
                    String errStr = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? String.format(ResManager.loadKDString("第%d行主账簿的卡片已使用“追溯调整”，不可进行“未来适用”。",
                            "FaChangeBillChangeTypeEditPlugin_6",
                            "fi-fa-formplugin",
                            new Object[0]), new Object[] {rowPos}) : String.format(ResManager.loadKDString("第%d行副账簿的卡片已使用“追溯调整”，不可进行“未来适用”。",
                            "FaChangeBillChangeTypeEditPlugin_7",
                            "fi-fa-formplugin",
                            new Object[0]), new Object[] {rowPos});
                    result.add(String.valueOf(errStr));
                    break;
                }
                // Reported when a fa_card_dynamic record exists, the row's adjust flag is off, and
                // ChangeBillUtils.canAdjustDepre accepts the item's before column.
                boolean canAdjust = ChangeBillUtils.canAdjustDepre(befProperty);
                boolean isDynamicCanAdjust = false;
                if (isDynamic != null && !isAdjust && canAdjust) {
                    isDynamicCanAdjust = true;
                }
                // 未来适用校验
                if (isDynamicCanAdjust) {
                    String errStr = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? String.format(ResManager.loadKDString("第%d行主账簿的卡片已使用“未来适用”，不可进行“追溯调整”。",
                            "FaChangeBillChangeTypeEditPlugin_8",
                            "fi-fa-formplugin",
                            new Object[0]), new Object[] {rowPos}) : String.format(ResManager.loadKDString("第%d行副账簿的卡片已使用“未来适用”，不可进行“追溯调整”。",
                            "FaChangeBillChangeTypeEditPlugin_9",
                            "fi-fa-formplugin",
                            new Object[0]), new Object[] {rowPos});
                    result.add(String.valueOf(errStr));
                    break;
                }
                // 变更后日期比较
                if (befProperty.indexOf("realaccountdate") > -1) {
                    List<DynamicObject> assetbooks = FaBizUtils.getAsstBooksByOrg(org.getLong("id"));
                    List<Date> periodTypes = new LinkedList<Date>();
                    for (DynamicObject assetbook : assetbooks) {
                        Date compareDate = null;
                        QFilter qPeriodType = new QFilter("periodtype", QCP.equals, assetbook.get("periodtype"));
                        DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", "id,begindate", new QFilter[] {qPeriodType});
                        // 找最小
                        for (DynamicObject period : periods) {
                            Date temp = period.getDate("begindate");
                            if (compareDate == null) {
                                compareDate = temp;
                            } else {
                                if (temp.before(compareDate)) {
                                    compareDate = temp;
                                }
                            }
                        }
                        periodTypes.add(compareDate);
                    }
                    Date compareDate = null;
                    // 找最大
                    for (Date date : periodTypes) {
                        Date temp = date;
                        if (compareDate == null) {
                            compareDate = temp;
                        } else {
                            if (temp.after(compareDate)) {
                                compareDate = temp;
                            }
                        }
                    }
                    Date afterDepre = new Date();
                    try {
                        // An unparsable after-value leaves afterDepre at the current time; an
                        // empty after-value skips the error through the isNotEmpty check.
                        afterDepre = datePattern.parse(afterValue.toString());
                    } catch (ParseException e) {
                    }
                    if (afterDepre.before(compareDate) && StringUtils.isNotEmpty(afterValue.toString())) {
                        errorStartDate = Boolean.TRUE;
                        break;
                    }
                }

                // 变更后日期不能晚于变更日期
                if (befProperty.indexOf("realaccountdate") > -1) {
                    Date afterDepre = new Date();
                    try {
                        afterDepre = datePattern.parse(afterValue.toString());
                    } catch (ParseException e) {
                    }
                    if (changeDate.compareTo(afterDepre) < 0 && StringUtils.isNotEmpty(afterValue.toString())) {
                        errorEndDate = Boolean.TRUE;
                        break;
                    }
                }
                // 是否有变更
                Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue, Boolean.parseBoolean(changeNo));
                if (!isChangeFlag && changeStatus) {
                    isChangeFlag = Boolean.TRUE;
                }
            }
            // Hard errors are reported in this order, and the first one found ends the whole
            // check, adding its message after any gathered from earlier rows.
            if (errorStartDate) {
                String errStr = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ?
                        String.format(ResManager.loadKDString("主账簿%d行存在：变更后日期不能早于账簿适用会计期间类型中最小会计年度的起始日，请检查。",
                                "FaChangeBillChangeTypeEditPlugin_10",
                                "fi-fa-formplugin",
                                new Object[0]), new Object[] {rowPos}) : String.format(ResManager.loadKDString("副账簿%d行存在：变更后日期不能早于账簿适用会计期间类型中最小会计年度的起始日，请检查。",
                        "FaChangeBillChangeTypeEditPlugin_11",
                        "fi-fa-formplugin",
                        new Object[0]), new Object[] {rowPos});
                result.add(String.valueOf(errStr));
                return result;
            }
            if (errorEndDate) {
                String errStr = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ?
                        String.format(ResManager.loadKDString("主账簿%d行存在：变更后日期不能晚于变更单记账日期，请检查。",
                                "FaChangeBillChangeTypeEditPlugin_12",
                                "fi-fa-formplugin",
                                new Object[0]), new Object[] {rowPos}) : String.format(ResManager.loadKDString("副账簿%d行存在：变更后日期不能晚于变更单记账日期，请检查。",
                        "FaChangeBillChangeTypeEditPlugin_13",
                        "fi-fa-formplugin",
                        new Object[0]), new Object[] {rowPos});
                result.add(String.valueOf(errStr));
                return result;
            }
            if (errorDepre) {
                String errStr = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ?
                        String.format(ResManager.loadKDString("主账簿%d行存在工作量法与非工作量法相互转换。",
                                "FaChangeBillChangeTypeEditPlugin_14",
                                "fi-fa-formplugin",
                                new Object[0]), new Object[] {rowPos}) : String.format(ResManager.loadKDString("副账簿%d行存在工作量法与非工作量法相互转换。",
                        "FaChangeBillChangeTypeEditPlugin_15",
                        "fi-fa-formplugin",
                        new Object[0]), new Object[] {rowPos});
                result.add(String.valueOf(errStr));
                return result;
            }
            if (errorDayDepreChange) {
                String errStr = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ?
                        String.format(ResManager.loadKDString("主账簿%d行存在按日折旧法与非按日折旧法相互转换。",
                                "FaChangeBillChangeTypeEditPlugin_20",
                                "fi-fa-formplugin",
                                new Object[0]), new Object[] {rowPos}) : String.format(ResManager.loadKDString("副账簿%d行存在按日折旧法与非按日折旧法相互转换。",
                        "FaChangeBillChangeTypeEditPlugin_21",
                        "fi-fa-formplugin",
                        new Object[0]), new Object[] {rowPos});
                result.add(String.valueOf(errStr));
                return result;
            }
            if (!isChangeFlag) {
                String errMsg = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? String.format(ResManager.loadKDString("主账簿未发生变更（行号：%d）。",
                        "FaChangeBillChangeTypeEditPlugin_16",
                        "fi-fa-formplugin",
                        new Object[0]), new Object[] {rowPos}) : String.format(ResManager.loadKDString("副账簿未发生变更（行号：%d）。",
                        "FaChangeBillChangeTypeEditPlugin_17",
                        "fi-fa-formplugin",
                        new Object[0]), new Object[] {rowPos});
                result.add(errMsg);
            }
        }
        return result;
    }


    /**
     * Maps realCardPk_depreuseId to row position for rows with a card, using 0 for an empty use; a
     * pair seen twice keeps its later position.
     */
    private Map<String, Integer> getCardIndexMap(final String entityName) {
        IDataModel model = this.getModel();

        Map<String, Integer> result = new LinkedHashMap<>();
        String cardKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_MAIN_REALCARD : KEY_OTHER_REALCARD;
        String depreuseKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_MAIN_DEPREUSE : KEY_OTHER_DEPREUSE;
        int pos = 0;
        for (DynamicObject dy : model.getEntryEntity(entityName)) {
            DynamicObject realCard = dy.getDynamicObject(cardKey);
            DynamicObject depreuse = dy.getDynamicObject(depreuseKey);
            if (realCard != null) {
                Object depruseId = depreuse == null ? 0L : depreuse.getPkValue();
                result.put(String.format("%s_%s", realCard.getPkValue(), depruseId), pos);
            }
            pos++;
        }

        return result;
    }

    private void setOprationCardCache() {
        // Collects realCardPk_depreuseId for both grids, or from fieldentry when both grids are
        // empty, and caches the set; an empty set leaves the previous cache in place.
        IDataModel model = this.getModel();
        Set<Object> realCardIds = new HashSet<>();
        if (!(model.getEntryRowCount(KEY_MAIN_CHANGEBILL_ENTITY) <= 0 && model.getEntryRowCount(KEY_OTHER_CHANGEBILL_ENTITY) <= 0)) {

            for (DynamicObject dy : model.getEntryEntity(KEY_MAIN_CHANGEBILL_ENTITY)) {
                DynamicObject realCard = dy.getDynamicObject(KEY_MAIN_REALCARD);
                DynamicObject depreuse = dy.getDynamicObject(KEY_MAIN_DEPREUSE);
                if (realCard != null) {
                    Object depruseId = depreuse == null ? 0L : depreuse.getPkValue();
                    realCardIds.add(String.format("%s_%s", realCard.getPkValue(), depruseId));
                }
            }
            for (DynamicObject dy : model.getEntryEntity(KEY_OTHER_CHANGEBILL_ENTITY)) {
                DynamicObject realCard = dy.getDynamicObject(KEY_OTHER_REALCARD);
                DynamicObject depreuse = dy.getDynamicObject(KEY_OTHER_DEPREUSE);
                if (realCard != null) {
                    Object depruseId = depreuse == null ? 0L : depreuse.getPkValue();
                    realCardIds.add(String.format("%s_%s", realCard.getPkValue(), depruseId));
                }
            }
        } else {
            for (DynamicObject dy : model.getEntryEntity("fieldentry")) {
                DynamicObject realCard = dy.getDynamicObject("realcard1");
                DynamicObject depreuse = dy.getDynamicObject("depreuse1");
                if (realCard != null) {
                    Object depruseId = depreuse == null ? 0L : depreuse.getPkValue();
                    realCardIds.add(String.format("%s_%s", realCard.getPkValue(), depruseId));
                }
            }
        }
        if (realCardIds.size() > 0) {
            String realCardsStr = SerializationUtils.serializeToBase64(realCardIds);
            getPageCache().put(CACHE_REALCARD_OPRATION, realCardsStr);
        }
    }

    private void loadReal2Entity() {
        // Rebuilds both grids of a saved bill from fieldentry: groups stored before/after values
        // by card and use, caches the adjust flag and date per financial card, re-inserts the
        // cards through insertSelectRow, then overlays the stored values with loadEntryModel and
        // restyles the grids. Nothing is rebuilt when fieldentry is empty.
        boolean changeNo = Boolean.parseBoolean(getPageCache().get("changeNo"));

        IDataModel model = getModel();
        Map<String, ChangeBillEntry> mainEntry = new LinkedHashMap<>();
        Map<String, ChangeBillEntry> otherEntry = new LinkedHashMap<>();
        List<AssetBook> mainAssetBooks = getAssetBookByEntity(KEY_MAIN_CHANGEBILL_ENTITY);
        // The first main book's use is the default for fieldentry rows stored without a use.
        List<Long> mainDepreuses = mainAssetBooks.stream().map(book -> Long.parseLong(book.depreuse)).collect(Collectors.toList());
        Long defmDepreuseId = mainDepreuses.size() > 0 ? mainDepreuses.get(0) : 0L;

        List<Object> cardAndDepeuses = new ArrayList<>();
        for (DynamicObject dy : model.getEntryEntity("fieldentry")) {
            Long realCardId = dy.getDynamicObject("realcard1").getLong("id");
            Long finCardId = getDyPkValue(dy, "fincard1");
            Long depreuseId = getDyPkValue(dy, "depreuse1");
            // A missing use is read as the main book's, so such rows land in the main group.
            if (depreuseId == 0 && mainDepreuses.size() > 0) {
                depreuseId = defmDepreuseId;
            }
            String realAndDep = String.format("%s_%s", realCardId, depreuseId);
            if (!cardAndDepeuses.contains(realAndDep)) {
                cardAndDepeuses.add(realAndDep);
            }
            Long baseCurrencyId = getDyPkValue(dy, "basecurrency1");
            String fieldName = dy.getString("field");
            String beforeStr = dy.getString("beforevalue");
            String afterStr = dy.getString("aftervalue");
            // With changeNo an empty stored after-value becomes null instead of an empty string.
            afterStr = changeNo && StringUtils.isEmpty(afterStr) ? null : afterStr;
            String reasonStr = dy.getString("reason");
            DynamicObject changeMode = dy.getDynamicObject("changemode");
            DynamicObject deleteMode = dy.getDynamicObject("deletemode");
            DynamicObject addMode = dy.getDynamicObject("addmode");
            String isAdjustdepre = dy.getString("isadjustdepre1");
            Date date = dy.getDate("bizdate1");
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Keyed by financial card id, 0 when the row has none; insertSelectRowByReal reads
            // these entries for new rows.
            getPageCache().put(String.valueOf(finCardId), isAdjustdepre);
            getPageCache().put(finCardId + "_date", date == null ? "" : sdf.format(date));
            // Uses belonging to a main book go to the main group, all others to the other group.
            if (mainDepreuses.contains(depreuseId)) {
                addField2ChangeEntry(mainEntry, realCardId, finCardId, depreuseId, baseCurrencyId, fieldName, beforeStr, afterStr, reasonStr, changeMode, deleteMode, addMode);
            } else {
                addField2ChangeEntry(otherEntry, realCardId, finCardId, depreuseId, baseCurrencyId, fieldName, beforeStr, afterStr, reasonStr, changeMode, deleteMode, addMode);
            }
        }

        String cardsStr = SerializationUtils.serializeToBase64(new HashSet<>(cardAndDepeuses));
        getPageCache().put(CACHE_REALCARD_OPRATION, cardsStr);

        // Distinct card ids in first-seen order. Example: keys 1001_55, 1001_66 and 1002_55 give
        // cards 1001 and 1002.
        List<Long> cardIds = new ArrayList<>(cardAndDepeuses.size());
        for (Object idStr : cardAndDepeuses) {
            Long cardId = Long.valueOf(idStr.toString().split("_")[0]);
            if (!cardIds.contains(cardId)) {
                cardIds.add(Long.valueOf(idStr.toString().split("_")[0]));
            }
        }
        if (cardIds.size() == 0) {
            return;
        }

        model.beginInit();
        // Both grids are emptied first so the re-insert starts from empty grids.
        model.deleteEntryData(KEY_MAIN_CHANGEBILL_ENTITY);
        model.deleteEntryData(KEY_OTHER_CHANGEBILL_ENTITY);
        // A bill without an id passes null, so no financial cards are filtered out.
        List<Object> usedCardAndDepeuses = model.getDataEntity().getLong("id") == 0 ? null : cardAndDepeuses;
        insertSelectRow(cardIds, usedCardAndDepeuses);

        // Stored values are written after insertion so they override the defaults and card values
        // set while inserting.
        loadEntryModel(mainEntry, KEY_MAIN_CHANGEBILL_ENTITY, defmDepreuseId, changeNo);
        loadEntryModel(otherEntry, KEY_OTHER_CHANGEBILL_ENTITY, defmDepreuseId, changeNo);
        model.endInit();
        EntryGrid mainEntryGrid = this.getControl(KEY_MAIN_CHANGEBILL_ENTITY);
        EntryGrid otherEntryGrid = this.getControl(KEY_OTHER_CHANGEBILL_ENTITY);
        FaChangeBillUtil.setEntryCellStyleChange(changeNo, true, this.getModel(), mainEntryGrid, "changeitem", KEY_MAIN_CHANGEBILL_ENTITY, PREFIX_KEY_MAIN + "_", null, null);
        FaChangeBillUtil.setEntryCellStyleChange(changeNo, true, this.getModel(), otherEntryGrid, "changeitem", KEY_OTHER_CHANGEBILL_ENTITY, PREFIX_KEY_OTHER + "_", null, null);
        getView().updateView(KEY_MAIN_CHANGEBILL_ENTITY);
        getView().updateView(KEY_OTHER_CHANGEBILL_ENTITY);
    }

    private Long getDyPkValue(DynamicObject dy, String propertyName) {
        // Returns the referenced object's id, or 0 when the field is empty.
        Long id = 0L;
        if (dy.getDynamicObject(propertyName) != null) {
            id = dy.getDynamicObject(propertyName).getLong("id");
        }
        return id;
    }

    private void addField2ChangeEntry(Map<String, ChangeBillEntry> changeEntryMap, Long realCardId, Long finCardId, Long depreuseId, Long baseCurrencyId, String fieldName, String beforeStr,
                                      String afterStr, String reasonStr, DynamicObject changeMode, DynamicObject deleteMode, DynamicObject addMode) {
        // Groups rows by realCardId_depreuseId. The first row of a group sets financial card, base
        // currency, reason and mode fields; later rows only add their field entry.
        String keyStr = String.format("%s_%s", realCardId, depreuseId);
        ChangeBillEntry changeEntryMapV = changeEntryMap.get(keyStr);
        if (changeEntryMapV != null) {
            FieldEntry curEntry = getFieldEntry(fieldName, beforeStr, afterStr);
            changeEntryMapV.fieldEntryList.add(curEntry);
        } else {
            ChangeBillEntry changeEntry = new ChangeBillEntry();
            changeEntry.realCard = realCardId;
            changeEntry.finCard = finCardId;
            changeEntry.depreuse = depreuseId;
            changeEntry.basecurrent = baseCurrencyId;
            changeEntry.reason = reasonStr;
            changeEntry.changeMode = changeMode;
            changeEntry.deleteMode = deleteMode;
            changeEntry.addMode = addMode;
            List<FieldEntry> fieldEntrys = new ArrayList<>();
            FieldEntry curEntry = getFieldEntry(fieldName, beforeStr, afterStr);
            fieldEntrys.add(curEntry);

            changeEntry.fieldEntryList = fieldEntrys;
            changeEntryMap.put(keyStr, changeEntry);
        }
    }

    FieldEntry getFieldEntry(String fieldName, String beforeStr, String afterStr) {
        // Splits a stored field such as fa_card_fin.originalval into topic fa_card_fin and name
        // originalval; without a dot the topic is empty and the whole text is the name.
        FieldEntry fieldEntry = new FieldEntry();
        fieldEntry.beforeValue = beforeStr;
        fieldEntry.afterValue = afterStr;
        String[] filedArr = fieldName.split("\\.");
        fieldEntry.filedName = filedArr.length == 1 ? filedArr[0] : filedArr[1];
        fieldEntry.formMeta = filedArr.length == 1 ? "" : filedArr[0];

        return fieldEntry;
    }

    private void loadEntryModel(Map<String, ChangeBillEntry> changeEntryMap, final String entityName, final Long defmDepreuseId, final boolean changeNo) {
        // Writes the grouped stored values into matching grid rows, found by realCardPk_depreuseId
        // with the main use as default. Plain fields are written in a first pass; multi-class base
        // data and quantity fields wait for a second pass, when the other columns, including
        // class-type columns, already hold values.
        IDataModel model = getModel();

        boolean mainEntity = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName);
        String cardKey = mainEntity ? KEY_MAIN_REALCARD : KEY_OTHER_REALCARD;
        String depreuseKey = mainEntity ? KEY_MAIN_DEPREUSE : KEY_OTHER_DEPREUSE;
        String reasonKey = mainEntity ? KEY_MAIN_REASON : KEY_OTHER_REASON;
        String changeModeKey = mainEntity ? "m_changemode" : "o_changemode";
        String deleteModeKey = mainEntity ? "m_deletemode" : "o_deletemode";
        String addModeKey = mainEntity ? "m_addmode" : "o_addmode";
        String prefixStr = mainEntity ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER;
        List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entityName);
        String beforeFiledName = "";
        String afterFiledName = "";
        // 没有对应的变更项时不加载
        Boolean hasChangeItem = checkChangeItem(entityName, changeTypeItems);
        if (!hasChangeItem) {
            return;
        }
        for (int rowIndex = 0; rowIndex < model.getEntryRowCount(entityName); rowIndex++) {
            DynamicObject realDy = (DynamicObject) model.getValue(cardKey, rowIndex);
            DynamicObject depreuseDy = ((DynamicObject) model.getValue(depreuseKey, rowIndex));
            Object depreuseId = depreuseDy == null ? defmDepreuseId : depreuseDy.getPkValue();
            String keyStr = String.format("%s_%s", realDy.getPkValue(), depreuseId);
            if (changeEntryMap.containsKey(keyStr)) {
                ChangeBillEntry changeRow = changeEntryMap.get(keyStr);

                model.setValue(reasonKey, changeRow.reason, rowIndex);
                model.setValue(changeModeKey, changeRow.changeMode, rowIndex);
                model.setValue(deleteModeKey, changeRow.deleteMode, rowIndex);
                model.setValue(addModeKey, changeRow.addMode, rowIndex);

                // Reverses the group's field entries in place before writing, so when an item
                // appears twice the one stored first is written last and stays.
                Collections.reverse(changeRow.fieldEntryList);
                // 初始化显示前缀信息
                for (FieldEntry fieldEntry : changeRow.fieldEntryList) {
                    beforeFiledName = addPerfixKey(prefixStr, PREFIX_KEY_BEFORE, fieldEntry.filedName);
                    // A stored 0 goes through processBaseDataShow: base data fields get null,
                    // other fields the text 0.
                    if ("0".equals(fieldEntry.beforeValue)) {
                        processBaseDataShow(beforeFiledName, fieldEntry, rowIndex);
                    } else {
                        // 多类别基础资料和数量字段在后面单独处理
                        IDataEntityProperty propType = model.getProperty(beforeFiledName);
                        if (!(propType instanceof ItemClassProp) && !(propType instanceof QtyProp)) {
                            model.setValue(beforeFiledName, fieldEntry.beforeValue, rowIndex);
                        }
                    }
                    afterFiledName = addPerfixKey(prefixStr, PREFIX_KEY_AFTER, fieldEntry.filedName);
                    if ("0".equals(fieldEntry.afterValue)) {
                        processBaseDataShow(afterFiledName, fieldEntry, rowIndex);
                    } else {
                        IDataEntityProperty propType = model.getProperty(afterFiledName);
                        // 多类别基础资料和数量字段在后面单独处理
                        if (!(propType instanceof ItemClassProp) && !(propType instanceof QtyProp)) {
                            model.setValue(afterFiledName, fieldEntry.afterValue, rowIndex);
                        }
                    }
                }

                // 处理多类别基础资料字段的显示
                for (FieldEntry fieldEntry : changeRow.fieldEntryList) {
                    beforeFiledName = addPerfixKey(prefixStr, PREFIX_KEY_BEFORE, fieldEntry.filedName);
                    IDataEntityProperty befPropType = model.getProperty(beforeFiledName);
                    // 如果是多类别基础资料字段且类别字段不为空，则赋多类别值
                    if (befPropType instanceof ItemClassProp) {
                        ItemClassProp itemClassField = (ItemClassProp) befPropType;
                        String typeFieldName = itemClassField.getTypePropName();
                        Object typeFieldValue = model.getValue(typeFieldName, rowIndex);
                        // The before value is set only when the class-type column already has a
                        // value.
                        if (typeFieldValue != null && !StringUtils.isEmpty(typeFieldValue.toString())) {
                            model.setValue(beforeFiledName, fieldEntry.beforeValue, rowIndex);
                        }
                    }
                    // 数量字段直接赋值
                    if (befPropType instanceof QtyProp) {
                        model.setValue(beforeFiledName, fieldEntry.beforeValue, rowIndex);
                    }
                    afterFiledName = addPerfixKey(prefixStr, PREFIX_KEY_AFTER, fieldEntry.filedName);
                    IDataEntityProperty aftPropType = model.getProperty(afterFiledName);
                    if (aftPropType instanceof ItemClassProp) {
                        ItemClassProp itemClassField = (ItemClassProp) aftPropType;
                        String typeFieldName = itemClassField.getTypePropName();
                        Object typeFieldValue = model.getValue(typeFieldName, rowIndex);
                        // 变更后类别基础资料字段为空，则取变更前值赋给变更后类别值
                        if (!changeNo && typeFieldValue == null) {
                            String befTypeFieldName = typeFieldName.replaceFirst(PREFIX_KEY_AFTER, PREFIX_KEY_BEFORE);
                            typeFieldValue = model.getValue(befTypeFieldName, rowIndex);
                            model.setValue(typeFieldName, typeFieldValue, rowIndex);
                        }
                        if (typeFieldValue != null && !StringUtils.isEmpty(typeFieldValue.toString())) {
                            model.setValue(afterFiledName, fieldEntry.afterValue, rowIndex);
                        }
                    }
                    // 数量字段直接赋值
                    if (aftPropType instanceof QtyProp) {
                        model.setValue(afterFiledName, fieldEntry.afterValue, rowIndex);
                    }
                }
            }
        }
    }

    private void processBaseDataShow(String showFiledName, FieldEntry fieldEntry, int rowIndex) {
        String filedName = fieldEntry.filedName;
        String formMeta = fieldEntry.formMeta;
        // Property lists are cached per topic in ThreadCache under changebilledit plus the topic,
        // so repeated zero values do not reload metadata.
        DataEntityPropertyCollection properties = ThreadCache
                .get("changebilledit" + formMeta, () -> {
                    return EntityMetadataCache.getDataEntityType(formMeta).getProperties();
                }, true);
        if (properties.get(filedName) instanceof BasedataProp) {
            getModel().setValue(showFiledName, null, rowIndex);
        } else {
            getModel().setValue(showFiledName, "0", rowIndex);
        }
    }

    // endregion 方法-检查数据

    // region 方法-变更项

    private void initChangeItems() {
        // If the bill already carries change items, they drive the columns. Otherwise, with a
        // change type, the type's items are copied into changeitem and columns are shown from a
        // cached load of fa_change_type; a bill with neither is only logged.
        IDataModel model = this.getModel();
        DynamicObject changeType = (DynamicObject) model.getValue("changetype");
        DynamicObjectCollection changeItems = model.getDataEntity().getDynamicObjectCollection("changeitem");
        if (changeType == null || !CollectionUtils.isEmpty(changeItems)) {
            if (!CollectionUtils.isEmpty(changeItems)) {
                initChangeItems(changeItems);
            } else {
                log.warn("变更单数据异常,变更项不正确");
            }
        } else {
            DynamicObjectCollection entries = changeType.getDynamicObjectCollection("changetypeentry");
            List<Object> changeItemsPK = new ArrayList<>(entries.size());
            for (DynamicObject entry : entries) {
                DynamicObject changeItem = entry.getDynamicObject("changeitem");
                changeItemsPK.add(changeItem.getPkValue());
            }
            this.getModel().setValue("changeitem", changeItemsPK.toArray(new Object[] {}));
            // 展示变更项
            StringBuilder stringBuilder =
                    new StringBuilder("changeitem.id,changeitem.name,changeitem.number,changeitem.topic,issystem,masterid,name,number");
            String selectFieldStr = stringBuilder.toString();
            DynamicObject changeTypeDy = BusinessDataServiceHelper.loadSingleFromCache(changeType.getPkValue(), "fa_change_type", selectFieldStr);
            List<ChangeTypeItem> mainChangeTypeItems = getChangeTypeItems(changeTypeDy, KEY_MAIN_CHANGEBILL_ENTITY);
            showDyanamicEntity(KEY_MAIN_CHANGEBILL_ENTITY, mainChangeTypeItems);
            List<ChangeTypeItem> otherChangeTypeItems = getChangeTypeItems(changeTypeDy, KEY_OTHER_CHANGEBILL_ENTITY);
            showDyanamicEntity(KEY_OTHER_CHANGEBILL_ENTITY, otherChangeTypeItems);
        }
    }

    // 变更项初始化和变更变更项时，更新界面
    private void initChangeItems(DynamicObjectCollection changeItems) {
        // Builds main and other item lists from the selected items, each with bef/aft columns plus
        // mode columns for fa_card_fin originalval and fa_card_real assetcat, redraws both grids,
        // then sets the other-book container: hidden without any fa_card_fin item, shown when
        // there is one and the org has a non-main book, otherwise left as it was.
        if (changeItems == null || changeItems.size() == 0) {
            return;
        }
        IDataModel model = this.getModel();

        List<ChangeTypeItem> mainChangeItems = new ArrayList<>();
        List<ChangeTypeItem> otherChangeItems = new ArrayList<>();
        String mainPrefix = "m";
        String otherPrefix = "o";

        boolean hasFinItem = false;
        for (Object data : changeItems) {
            DynamicObject baseData = (DynamicObject) data;
            DynamicObject baseItemDy = baseData.getDynamicObject("fbasedataid");
            String number = baseItemDy.getString("number");
            String topic = baseItemDy.getString("topic");
            if (!hasFinItem && "fa_card_fin".equalsIgnoreCase(topic)) {
                hasFinItem = true;
            }
            List<String> mainFields = new ArrayList<>(2);
            String before = addPerfixKey(mainPrefix, PREFIX_KEY_BEFORE, number);
            String after = addPerfixKey(mainPrefix, PREFIX_KEY_AFTER, number);
            mainFields.add(before);
            mainFields.add(after);

            List<String> otherFields = new ArrayList<>(2);
            before = addPerfixKey(otherPrefix, PREFIX_KEY_BEFORE, number);
            after = addPerfixKey(otherPrefix, PREFIX_KEY_AFTER, number);
            otherFields.add(before);
            otherFields.add(after);

            // 字段变更分录增加各个字段变更方式隐藏项
            if ("fa_card_fin".equals(topic) && "originalval".equals(number)) {
                mainFields.add("m_changemode");
                otherFields.add("o_changemode");
            } else if ("fa_card_real".equals(topic) && "assetcat".equals(number)) {
                mainFields.add("m_deletemode");
                mainFields.add("m_addmode");
                otherFields.add("o_deletemode");
                otherFields.add("o_addmode");
            }
            ChangeTypeItem mainItem = convert2ChangeTypeItem(baseItemDy, mainFields);
            ChangeTypeItem otherItem = convert2ChangeTypeItem(baseItemDy, otherFields);

            mainChangeItems.add(mainItem);
            otherChangeItems.add(otherItem);
        }

        showDyanamicEntity(KEY_MAIN_CHANGEBILL_ENTITY, mainChangeItems);
        showDyanamicEntity(KEY_OTHER_CHANGEBILL_ENTITY, otherChangeItems);
        if (!hasFinItem) {
            AdvContainer othercontainAp = this.getView().getControl(KEY_OTHER_CHANGE_ADVCONAP_INFO);
            othercontainAp.setCollapse(true);
            this.getView().setVisible(Boolean.FALSE, new String[] {KEY_OTHER_CHANGE_ADVCONAP_INFO});
        } else {
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (org != null) {
                QFilter[] filters = new QFilter[] {new QFilter("org", QCP.equals, org.getLong("id")), new QFilter("ismainbook", QCP.equals, false)};
                boolean exists = QueryServiceHelper.exists("fa_assetbook", filters);
                if (exists) {
                    AdvContainer othercontainAp = this.getView().getControl(KEY_OTHER_CHANGE_ADVCONAP_INFO);
                    othercontainAp.setCollapse(false);
                    this.getView().setVisible(Boolean.TRUE, new String[] {KEY_OTHER_CHANGE_ADVCONAP_INFO});
                }
            }
        }
    }

    // 变更类型
    private void setDefaultChangeItem(ChangeData changeData) {
        // A cleared change type clears the items; otherwise the type's items, loaded from cache,
        // replace the selection. A type that cannot be loaded leaves the items unchanged.
        DynamicObject changeType = (DynamicObject) changeData.getNewValue();
        if (changeType == null) {
            getModel().setValue("changeitem", null);
            return;
        }
        StringBuilder stringBuilder = new StringBuilder("changeitem.id,changeitem.name,changeitem.number,changeitem.topic,issystem,masterid,name,number");
        String selectFieldStr = stringBuilder.toString();
        DynamicObject changeTypeDy = BusinessDataServiceHelper.loadSingleFromCache(changeType.getPkValue(), "fa_change_type", selectFieldStr);
        if (changeTypeDy == null) {
            return;
        }
        DynamicObjectCollection entries = changeTypeDy.getDynamicObjectCollection("changetypeentry");
        List<Object> changeItems = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            DynamicObject changeItem = entry.getDynamicObject("changeitem");
            changeItems.add(changeItem.getPkValue());
        }

        this.getModel().setValue("changeitem", changeItems.toArray(new Object[] {}));
    }

    private void setBizDateRange() {
        // Only for the system workload depreciation-method type: both business-date pickers are
        // limited to the main book's current period, which needs an org with a main book.
        DynamicObject changeType = (DynamicObject) getModel().getValue("changetype");
        if(FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType)){
            DateEdit mBizDateEdit = (DateEdit) this.getView().getControl(KEY_MAIN_BIZDATE);
            DateEdit oBizDateEdit = (DateEdit) this.getView().getControl(KEY_OTHER_BIZDATE);
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(org.getLong("id"));
            Long curPeriodId = mainBook.getLong("curperiod");
            DynamicObject curPeriod = PeriodUtil.getPeriodDynById(curPeriodId);
            if (curPeriodId != null) {
                mBizDateEdit.setMinDate(curPeriod.getDate("begindate"));
                mBizDateEdit.setMaxDate(curPeriod.getDate("enddate"));
                oBizDateEdit.setMinDate(curPeriod.getDate("begindate"));
                oBizDateEdit.setMaxDate(curPeriod.getDate("enddate"));
            }
        }
    }

    // 变更项
    private void changeItemAction(ChangeData changeData) {
        // The new multi-select value goes straight to initChangeItems; an empty value changes
        // nothing there.
        DynamicObjectCollection changeItems = (DynamicObjectCollection) changeData.getNewValue();
        initChangeItems(changeItems);
    }
    // endregion 方法-变更项

    // region 方法-删除卡片

    // 缓存待删除的真实卡片，并从操作记录缓存中移除
    private void SetBefDeleteCardPKsCache(int[] rows) {
        // Collects the real card keys of the given main-grid rows, removes operated-card cache
        // entries whose id part before the underscore is contained in that key set, and stores the
        // keys under CACHE_DELETE_REALCARD_PK.
        if (rows == null || rows.length == 0) {
            return;
        }
        Set<Object> realCardIds = new HashSet<>();
        IDataModel model = this.getModel();
        for (int i : rows) {
            DynamicObject realCard = (DynamicObject) model.getValue(KEY_MAIN_REALCARD, i);
            if (realCard == null) {
                continue;
            }
            realCardIds.add(realCard.getPkValue());
        }

        // 删除操作记录缓存
        Set<Object> cardIds = new HashSet<>();
        String cardsStr = getPageCache().get(CACHE_REALCARD_OPRATION);
        if (StringUtils.isNotEmpty(cardsStr)) {
            cardIds = (Set<Object>) SerializationUtils.deSerializeFromBase64(cardsStr);
            for (Iterator<Object> iterator = cardIds.iterator(); iterator.hasNext();) {
                String operCard = iterator.next().toString();
                Object operCardId = operCard.split("_")[0];
                if (realCardIds.contains(operCardId)) {
                    iterator.remove();
                }
            }
            String realCardsStr = SerializationUtils.serializeToBase64(cardIds);
            getPageCache().put(CACHE_REALCARD_OPRATION, realCardsStr);
        }

        String pkStr = SerializationUtils.serializeToBase64(realCardIds);
        getPageCache().put(CACHE_DELETE_REALCARD_PK, pkStr);
    }
    // endregion 方法-删除卡片

    // region 方法-动态展示变更项

    private void showDyanamicEntity(final String entityName, final List<ChangeTypeItem> changeTypeItems) {
        // Redraws the grid, then caches its item list in the page cache and objLocalCache under
        // the grid key, where getChangeTypeItemsByCache finds it.
        reDrawGrid(entityName, changeTypeItems);
        String pkStr = SerializationUtils.serializeToBase64(changeTypeItems);
        getPageCache().put(entityName, pkStr);
        objLocalCache.put(entityName, changeTypeItems);
    }

    private Map<String, Set<String>> getAllChangeTypeItems() {
        // Unions both grids' items into topic to item numbers, so financial-card queries fetch
        // every field either grid uses. Example: originalval in both grids appears once under
        // fa_card_fin.
        Map<String, Set<String>> result = new HashMap<>();
        List<ChangeTypeItem> mainChangeItems = getChangeTypeItemsByCache(KEY_MAIN_CHANGEBILL_ENTITY);
        List<ChangeTypeItem> otherChangeItems = getChangeTypeItemsByCache(KEY_OTHER_CHANGEBILL_ENTITY);
        for (ChangeTypeItem changeItem : mainChangeItems) {
            if (result.containsKey(changeItem.formMeta)) {
                result.get(changeItem.formMeta).add(changeItem.itemKey);
            } else {
                Set<String> items = new HashSet<>();
                items.add(changeItem.itemKey);
                result.put(changeItem.formMeta, items);
            }
        }
        for (ChangeTypeItem changeItem : otherChangeItems) {
            if (result.containsKey(changeItem.formMeta)) {
                result.get(changeItem.formMeta).add(changeItem.itemKey);
            } else {
                Set<String> items = new HashSet<>();
                items.add(changeItem.itemKey);
                result.put(changeItem.formMeta, items);
            }
        }
        return result;
    }

    private List<ChangeTypeItem> getChangeTypeItemsByCache(final String entityname) {
        // objLocalCache first, then the page cache; an empty list when neither holds the grid,
        // which makes checks and saves treat the grid as having no items.
        List<ChangeTypeItem> changeItems = new ArrayList<>();
        Object obj = objLocalCache.get(entityname);
        if (obj != null) {
            return (List<ChangeTypeItem>) obj;
        }
        String cacheObj = getPageCache().get(entityname);
        if (cacheObj == null) {
            return changeItems;
        }
        changeItems = (List<ChangeTypeItem>) SerializationUtils.deSerializeFromBase64(cacheObj);
        return changeItems;
    }

    private List<ChangeTypeItem> getChangeTypeItems(DynamicObject changeType, final String entiryName) {
        // Unlike initChangeItems with a collection, items built here carry only the bef and aft
        // columns, without mode columns.
        List<ChangeTypeItem> result = new ArrayList<>();
        if (changeType == null) {
            return result;
        }
        DynamicObjectCollection changeItemDys = changeType.getDynamicObjectCollection("changetypeentry");
        String prefixStr = entiryName.equals(KEY_MAIN_CHANGEBILL_ENTITY) ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER;
        for (DynamicObject itemDy : changeItemDys) {
            List<String> fields = new ArrayList<>();
            DynamicObject baseItemDy = itemDy.getDynamicObject("changeitem");
            String number = baseItemDy.getString("number");

            String before = addPerfixKey(prefixStr, PREFIX_KEY_BEFORE, number);
            String after = addPerfixKey(prefixStr, PREFIX_KEY_AFTER, number);
            fields.add(before);
            fields.add(after);

            ChangeTypeItem curItem = convert2ChangeTypeItem(baseItemDy, fields);
            result.add(curItem);
        }
        return result;
    }

    private ChangeTypeItem convert2ChangeTypeItem(DynamicObject baseItemDy, List<String> fields) {
        ChangeTypeItem changeItem = new ChangeTypeItem();
        // 项key
        changeItem.itemKey = baseItemDy.getString("number");
        // 项名称
        changeItem.itemName = baseItemDy.getString("name");
        // 数据库字段
        changeItem.mapFields = fields;
        // 表单标志
        changeItem.formMeta = baseItemDy.getString("topic");
        return changeItem;

    }

    // 显示动态项
    private void reDrawGrid(final String entityName, List<ChangeTypeItem> changeTypeItems) {
        // Clears the grid's rows, titles each shown item's columns with localized before and after
        // text plus the item name, and shows those columns plus the extras from showExtraFields;
        // columns not listed keep their visibility.
        List<String> showFields = new ArrayList<>();
        if (checkNotBotpPush()) {
            IDataModel model = this.getModel();
            model.deleteEntryData(entityName);
        }
        final EntryGrid grid = this.getControl(entityName);
        for (ChangeTypeItem item : changeTypeItems) {
            // 副账簿不显示真实卡片的变更项
            if (item.formMeta.equals("fa_card_real") && KEY_OTHER_CHANGEBILL_ENTITY.equals(entityName)) {
                continue;
            }
            showExtraFields(item.itemKey, entityName, showFields);
            String beforeName = String.format(ResManager.loadKDString("变更前%1$s", "FaChangeBillChangeTypeEditPlugin_18", "fi-fa-formplugin", new Object[0]), item.itemName);
            String afterName = String.format(ResManager.loadKDString("变更后%1$s", "FaChangeBillChangeTypeEditPlugin_19", "fi-fa-formplugin", new Object[0]), item.itemName);
            grid.setColumnProperty(item.mapFields.get(0), "header", new LocaleString(beforeName));
            grid.setColumnProperty(item.mapFields.get(1), "header", new LocaleString(afterName));
            showFields.addAll(item.mapFields);
        }
        setfieldVisible(entityName, true, showFields, this.getView());

    }

    private void showExtraFields(String itemKey, final String entityName, List<String> showFields) {
        // Adds the adjust flag and business date for items in SHOW_IS_ADJUSTDEPRE, the change-mode
        // column for originalval, and the delete and add mode columns for assetcat, each at most
        // once.
        boolean mainEntity = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName);
        boolean otherEntity = KEY_OTHER_CHANGEBILL_ENTITY.equals(entityName);
        if (mainEntity) {
            // 显示是否变更调整和业务日期
            if (Arrays.asList(SHOW_IS_ADJUSTDEPRE).contains(itemKey)) {
                addIfNotExist(showFields, KEY_MAIN_IS_ADJUSTDEPRE);
                addIfNotExist(showFields, KEY_MAIN_BIZDATE);

            }
            if ("originalval".equals(itemKey)) {
                addIfNotExist(showFields, "m_changemode");
            } else if ("assetcat".equals(itemKey)) {
                addIfNotExist(showFields, "m_deletemode");
                addIfNotExist(showFields, "m_addmode");
            }

        } else if (otherEntity) {
            if (Arrays.asList(SHOW_IS_ADJUSTDEPRE).contains(itemKey)) {
                addIfNotExist(showFields, KEY_OTHER_IS_ADJUSTDEPRE);
                addIfNotExist(showFields, KEY_OTHER_BIZDATE);
            }
            if ("originalval".equals(itemKey)) {
                addIfNotExist(showFields, "o_changemode");
            } else if ("assetcat".equals(itemKey)) {
                addIfNotExist(showFields, "o_deletemode");
                addIfNotExist(showFields, "o_addmode");
            }
        }
    }

    private void addIfNotExist(List<String> fields, String field) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
    }

    /**
     * Single-key form of setfieldVisible.
     */
    public static void setfieldVisible(final String entityName, final Boolean vi, final String key, IFormView view) {
        List<String> keyList = new ArrayList<>();
        keyList.add(key);
        setfieldVisible(entityName, vi, keyList, view);
    }

    public static void setfieldVisible(final String entityName, final Boolean vi, List<String> keys, IFormView view) {

        // Sends one client call for all keys: a map with v holding one {k, vi} map per key and o
        // set to 126, wrapped in an array, is passed to the grid's visible method.
        List<Map<String, Object>> allfieldMap = new ArrayList<>(keys.size());
        for (String key : keys) {
            Map<String, Object> fieldMap = new HashMap<>();
            fieldMap.put("k", key);
            fieldMap.put("vi", vi);
            allfieldMap.add(fieldMap);
        }

        Map<String, Object> fieldMaps = new HashMap<>();
        fieldMaps.put("v", allfieldMap);
        fieldMaps.put("o", "126");

        Object[] fieldArr = {fieldMaps};
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(entityName, "visible", new Object[] {fieldArr});
    }

    List<String> getDynamicFields(final String entityName) {
        // Lists columns of the grid's entity type whose names contain _bef_ or _aft_, plus the
        // fixed adjust, business-date and mode columns. Example: m_bef_originalval is listed,
        // m_realcard is not.
        List<String> result = new ArrayList<>();
        DynamicObjectType dyTypes = this.getModel().getDataEntity().getDynamicObjectCollection(entityName).getDynamicObjectType();
        Set<String> keyNameSet = new HashSet<>(4);
        keyNameSet.add(KEY_MAIN_IS_ADJUSTDEPRE);
        keyNameSet.add(KEY_OTHER_IS_ADJUSTDEPRE);
        keyNameSet.add(KEY_MAIN_BIZDATE);
        keyNameSet.add(KEY_OTHER_BIZDATE);
        keyNameSet.add("m_changemode");
        keyNameSet.add("m_deletemode");
        keyNameSet.add("m_addmode");
        keyNameSet.add("o_changemode");
        keyNameSet.add("o_deletemode");
        keyNameSet.add("o_addmode");
        for (IDataEntityProperty property : dyTypes.getProperties()) {
            String name = property.getName();
            String befPrefixStr = String.format("_%s_", PREFIX_KEY_BEFORE);
            String aftPrefixStr = String.format("_%s_", PREFIX_KEY_AFTER);
            if (name.indexOf(befPrefixStr) >= 0 || name.indexOf(aftPrefixStr) >= 0 || keyNameSet.contains(name)) {
                result.add(name);
            }
        }

        return result;
    }
    // endregion 方法-动态展示变更项

    // region 方法-获取变更数据

    private void setAllChangeFieldDetail() {
        // Clears fieldentry and realentry, writes fieldentry from the main grid and then the other
        // grid, and only then builds realentry and finentry, because that last step reads the
        // flags cached while writing fieldentry.
        IDataModel model = this.getModel();
        model.deleteEntryData("fieldentry");
        model.deleteEntryData("realentry");
        setChangeFieldDetail(KEY_MAIN_CHANGEBILL_ENTITY);
        setChangeFieldDetail(KEY_OTHER_CHANGEBILL_ENTITY);
        setRealCardDetailByEntry();
    }

    private void setChangeFieldDetail(final String entityName) {
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount(entityName);
        if (rowCount == 0) {
            return;
        }
        setChangeFieldDetailByEntry(entityName);
    }

    private void setChangeFieldDetailByEntry(final String entityName) {
        // Writes one fieldentry row per grid row and changed item; for the system workload type
        // the depredamount item is written even without a change. Rows without a card, or whose
        // financial card's book is not one of this grid's books, are skipped. The adjust flag as 1
        // or 0 and the date are cached per financial card id.
        IDataModel model = this.getModel();
        DynamicObject changeType = (DynamicObject) model.getValue("changetype");
        final boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType);
        String changeNo = getPageCache().get("changeNo");
        boolean mainEntity = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName);
        String cardKey = mainEntity ? KEY_MAIN_REALCARD : KEY_OTHER_REALCARD;
        String finKey = mainEntity ? KEY_MAIN_FINCARD : KEY_OTHER_FINCARD;
        String reasonKey = mainEntity ? KEY_MAIN_REASON : KEY_OTHER_REASON;
        String depreuseKey = mainEntity ? KEY_MAIN_DEPREUSE : KEY_OTHER_DEPREUSE;
        String changeModeKey = mainEntity ? "m_changemode" : "o_changemode";
        String deleteModeKey = mainEntity ? "m_deletemode" : "o_deletemode";
        String addModeKey = mainEntity ? "m_addmode" : "o_addmode";
        List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entityName);
        List<AssetBook> curAssetBook = getAssetBookByEntity(entityName);
        Map<Long, AssetBook> assetBookMap = new HashMap<>(curAssetBook.size());
        for (AssetBook assetBook : curAssetBook) {
            assetBookMap.put(Long.parseLong(assetBook.assetBookId), assetBook);
        }
        Map<Long, DynamicObject> finId2AftWorkloadUnitMap = getFinId2AftWorkloadUnitMap(entityName);

        model.beginInit();
        for (DynamicObject dy : model.getEntryEntity(entityName)) {
            if (dy.getDynamicObject(cardKey) == null) {
                continue;
            }
            Long realCardId = dy.getDynamicObject(cardKey).getLong("id");
            Object assetnumber = dy.getDynamicObject(cardKey).get("number");
            Long baseCurrencyId = 0L;
            Long finCardId = 0L;
            Long currencyId = 0L;
            Long depreuseId = dy.getDynamicObject(depreuseKey) == null ? 0L : dy.getDynamicObject(depreuseKey).getLong("id");
            boolean isAdjustDepre = false;
            String bizdate = "";
            DynamicObject aftWorkloadUnitDy = null;
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            if (mainEntity) {
                isAdjustDepre = dy.getBoolean("m_isadjustdepre");
                Date date = dy.getDate("m_bizdate");
                bizdate = date != null ? sdf.format(date) : "";
            } else if (KEY_OTHER_CHANGEBILL_ENTITY.equals(entityName)) {
                isAdjustDepre = dy.getBoolean("o_isadjustdepre");
                Date date = dy.getDate("o_bizdate");
                bizdate = date != null ? sdf.format(date) : "";
            } else {
                log.info("无匹配值： entityName ： " + entityName);
            }
            DynamicObject finDy = dy.getDynamicObject(finKey);
            if (finDy != null) {
                Long assetbookId = finDy.getDynamicObject("assetbook").getLong("id");
                if (!assetBookMap.containsKey(assetbookId)) {
                    continue;
                }
                baseCurrencyId = Long.parseLong(assetBookMap.get(assetbookId).basecurrent);
                finCardId = finDy.getLong("id");
                currencyId = finDy.getDynamicObject("currency").getLong("id");
                // 缓存界面上财务卡片的是否变更调整和业务日期
                getPageCache().put(String.valueOf(finCardId), isAdjustDepre ? "1" : "0");
                getPageCache().put(finCardId + "_date", bizdate);
                aftWorkloadUnitDy = finId2AftWorkloadUnitMap.get(finCardId);
            }
            String reason = dy.getString(reasonKey);
            DynamicObject changeMode = dy.getDynamicObject(changeModeKey);
            DynamicObject deleteMode = dy.getDynamicObject(deleteModeKey);
            DynamicObject addMode = dy.getDynamicObject(addModeKey);
            for (ChangeTypeItem changeTypeItem : changeTypeItems) {
                // 如果为副账簿，则只处理财务卡片的变更项
                if (changeTypeItem.formMeta.equals("fa_card_real") && KEY_OTHER_CHANGEBILL_ENTITY.equals(entityName)) {
                    continue;
                }
                String befProperty = changeTypeItem.mapFields.get(0);
                Object beforeValue = FaUtils.getValueFromDy(dy, befProperty);
                String aftProperty = changeTypeItem.mapFields.get(1);
                Object afterValue = FaUtils.getValueFromDy(dy, aftProperty);
                // 是否有变更
                Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue, Boolean.parseBoolean(changeNo));
                // 如果有变更则插入隐藏变更分录
                if (!changeStatus && !(isSysPreDepreMethod4Workload && "depredamount".equals(changeTypeItem.itemKey))) {
                    continue;
                }
                // 查询变更对应单位精度，转换成对应单位精度
                if (aftWorkloadUnitDy != null && ("preusingamount".equals(changeTypeItem.itemKey) || "depredamount".equals(changeTypeItem.itemKey))) {
                    int unitPrecision = aftWorkloadUnitDy.getInt("precision");
                    afterValue = ((BigDecimal) afterValue).setScale(unitPrecision, BigDecimal.ROUND_HALF_UP);
                }
                // BigDecimals are stored as plain strings so no exponent form appears; 1E+3
                // becomes 1000.
                if (beforeValue instanceof BigDecimal) {
                    beforeValue = ((BigDecimal) beforeValue).toPlainString();
                }
                if (afterValue instanceof BigDecimal) {
                    afterValue = ((BigDecimal) afterValue).toPlainString();
                }

                int rowIndex = model.createNewEntryRow("fieldentry");
                model.setValue("realcard1", realCardId, rowIndex);
                model.setValue("assetnumber", assetnumber, rowIndex);
                model.setValue("fincard1", finCardId, rowIndex);
                model.setValue("currency1", currencyId, rowIndex);
                model.setValue("basecurrency1", baseCurrencyId, rowIndex);
                model.setValue("depreuse1", depreuseId, rowIndex);
                // Stored as topic.item, the form getFieldEntry splits on reload.
                String fieldStr = String.format("%s.%s", changeTypeItem.formMeta, changeTypeItem.itemKey);
                model.setValue("field", fieldStr, rowIndex);
                model.setValue("beforevalue", beforeValue, rowIndex);
                model.setValue("aftervalue", afterValue, rowIndex);
                model.setValue("reason", reason, rowIndex);
                model.setValue("isadjustdepre1", isAdjustDepre ? "1" : "0", rowIndex);
                model.setValue("bizdate1", StringUtils.isEmpty(bizdate) ? "" : bizdate, rowIndex);
                model.setValue("changemode", changeMode, rowIndex);
                model.setValue("deletemode", deleteMode, rowIndex);
                model.setValue("addmode", addMode, rowIndex);
            }

        }
        model.endInit();
        getView().updateView("fieldentry");
    }

    private Map<Long, DynamicObject> getFinId2AftWorkloadUnitMap(String entryName) {
        // For the workload change type, maps financial card id to the row's after workload unit;
        // otherwise the map stays empty.
        Map<Long, DynamicObject> finId2AftWorkloadUnitMap = new HashMap<>(16);
        boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload((DynamicObject) getModel().getValue("changetype"));
        if (!isSysPreDepreMethod4Workload) {
            return finId2AftWorkloadUnitMap;
        }
        String finKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entryName) ? KEY_MAIN_FINCARD : KEY_OTHER_FINCARD;
        String aftWorkloadUnitKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entryName) ? KEY_M_AFT_WORK_LOAD_UNIT : KEY_O_AFT_WORK_LOAD_UNIT;
        for (DynamicObject dy : getModel().getEntryEntity(entryName)) {
            DynamicObject finDy = dy.getDynamicObject(finKey);
            DynamicObject aftWorkloadUnitDy = dy.getDynamicObject(aftWorkloadUnitKey);
            if (finDy != null && aftWorkloadUnitDy != null) {
                finId2AftWorkloadUnitMap.put(finDy.getLong("id"), aftWorkloadUnitDy);
            }
        }
        return finId2AftWorkloadUnitMap;
    }

    // 设置真实卡片数据范围
    private void setRealCardDetailByEntry() {
        // Builds realentry and its finentry children. Without any financial cards one realentry
        // row is made per main-grid card. Otherwise one realentry row per card number is made,
        // with a finentry row only for uses that have fieldentry rows, taking the adjust flag and
        // date cached per financial card.
        IDataModel model = this.getModel();
        Map<String, Long> number2RealIdMap = new HashMap<>();
        Long orgId = (Long) model.getValue("org_id");
        Map<String, List<DynamicObject>> changeCardMap = getAllReal2FinMap(orgId, number2RealIdMap);
        model.beginInit();
        if (changeCardMap.size() == 0) {
            // 没有财务卡片时，只按主账簿分录写入真实卡片
            Set<Object> realCardIds = getReadCardIDByEntity(KEY_MAIN_CHANGEBILL_ENTITY, null);
            for (Object realCardId : realCardIds) {
                int rRowIndex = model.createNewEntryRow("realentry");
                model.setEntryCurrentRowIndex("realentry", rRowIndex);
                model.setValue("realcard", realCardId, rRowIndex);
            }
        } else {
            // 获取所有的卡片与折旧用途
            Map<Long, Set<Long>> realCardAndDepre = new HashMap<>();
            DynamicObjectCollection fields = model.getEntryEntity("fieldentry");
            // Collects the uses per card from fieldentry; depreuse1 must be filled on every row
            // because its id is read directly.
            for (DynamicObject field : fields) {
                long realCardId = field.getDynamicObject("realcard1").getLong("id");
                long depreuseId = field.getDynamicObject("depreuse1").getLong("id");
                if (realCardAndDepre.containsKey(realCardId)) {
                    Set<Long> depreuseSet = realCardAndDepre.get(realCardId);
                    depreuseSet.add(depreuseId);
                    realCardAndDepre.put(realCardId, depreuseSet);
                } else {
                    Set<Long> depreuseSet = new HashSet<>();
                    depreuseSet.add(depreuseId);
                    realCardAndDepre.put(realCardId, depreuseSet);
                }
            }
            for (Map.Entry<String, List<DynamicObject>> realMap : changeCardMap.entrySet()) {
                String number = realMap.getKey();
                int rRowIndex = model.createNewEntryRow("realentry");
                model.setEntryCurrentRowIndex("realentry", rRowIndex);
                model.setValue("realcard", number2RealIdMap.get(number), rRowIndex);
                for (DynamicObject finDy : realMap.getValue()) {
                    // 只写入有字段变更的折旧用途
                    Long deperuseId = finDy.getDynamicObject("depreuse").getLong("id");
                    Long realCardId = number2RealIdMap.get(number);
                    Set<Long> depreuseSet = realCardAndDepre.get(realCardId);
                    if (depreuseSet == null || !depreuseSet.contains(deperuseId)) {
                        continue;
                    }
                    Long currencyId = finDy.getDynamicObject("assetbook").getDynamicObject("basecurrency").getLong("id");
                    // The cached flag is 1 or 0, written by setChangeFieldDetailByEntry earlier in
                    // the same save step.
                    String iAdjust = getPageCache().get(String.valueOf(finDy.getLong("id")));
                    boolean isAdjustDepre = "1".equals(iAdjust);
                    String date = getPageCache().get(finDy.getLong("id") + "_date");
                    int fRowIndex = model.createNewEntryRow("finentry");
                    model.setValue("fincard", finDy.getPkValue(), fRowIndex, rRowIndex);
                    model.setValue("currency", currencyId, fRowIndex, rRowIndex);
                    model.setValue("depreuse", deperuseId, fRowIndex, rRowIndex);
                    model.setValue("isadjustdepre", isAdjustDepre, fRowIndex, rRowIndex);
                    // The date is set only when cached; an empty cached string is still written.
                    if (date != null) {
                        model.setValue("bizdate", date, fRowIndex, rRowIndex);
                    }
                }
            }
        }
        model.endInit();
        getView().updateView("realentry");
        getView().updateView("finentry");
    }

    Map<String, List<DynamicObject>> getAllReal2FinMap(Long orgId, Map<String, Long> number2RealIdMap) {
        // Groups financial cards by card number, so one realentry row can carry every book of a
        // card.
        Map<String, List<DynamicObject>> result = new HashMap<>();
        Map<String, DynamicObject> finMap = getFinCardByReal(orgId, number2RealIdMap);
        for (Map.Entry<String, DynamicObject> entry : finMap.entrySet()) {
            DynamicObject fin = entry.getValue();
            String number = fin.getString("number");
            List<DynamicObject> finList = result.get(number);
            if (finList == null) {
                finList = new ArrayList<>(3);
                result.put(number, finList);
            }
            finList.add(entry.getValue());
        }
        return result;
    }

    // 获取property真正的名称
    String getPropertyName(final String entityName, final String fieldName, final Boolean isbefore) {
        // Strips a grid and side prefix. Example: m_bef_originalval with the main grid and
        // isbefore true gives originalval; a name without the prefix is returned as is.
        String result = fieldName;
        String prefixStr = entityName.equals(KEY_MAIN_CHANGEBILL_ENTITY) ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER;
        String beffixStr = isbefore ? PREFIX_KEY_BEFORE : PREFIX_KEY_AFTER;
        String fixStr = String.format("%s_%s_", prefixStr, beffixStr);
        int pos = fieldName.indexOf(fixStr);
        if (pos > -1) {
            result = fieldName.substring(fixStr.length());
        }
        return result;
    }

    // 属性类型
    private IDataEntityProperty getPropertyType(DynamicObject dy, String propertyName) {
        // Linear search by name over the card's properties; null when absent, which falls through
        // the DecimalProp and ItemClassProp checks in setInitChangeValue.
        DataEntityPropertyCollection propertys = dy.getDataEntityType().getProperties();
        for (IDataEntityProperty property : propertys) {
            String name = property.getName();
            if (name.equals(propertyName)) {
                return property;
            }
        }
        return null;
    }

    public Map<String, DynamicObject> queryRealCards(List<Long> realCardPKSet) {
        // Loads real cards in batches of BATCH_SELECT_NUM ids and maps id string to card. Example:
        // 2000 ids load as 999, 999 and 2; duplicate ids collapse inside a batch set.
        Set<Long> realCardPKTemp = new HashSet<>();
        int i = 0;
        Map<String, DynamicObject> realCardMap = new HashMap<>();
        for (Long realCardPK : realCardPKSet) {
            if (i == BATCH_SELECT_NUM) {
                DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(), EntityMetadataCache.getDataEntityType("fa_card_real"));
                for (DynamicObject realCard : realCards) {
                    String realCardId = realCard.getPkValue().toString();
                    realCardMap.put(realCardId, realCard);
                }
                realCardPKTemp = new HashSet<>();
                realCardPKTemp.add(realCardPK);
                i = 1;
            } else {
                realCardPKTemp.add(realCardPK);
                i++;
            }
        }
        if (realCardPKTemp.size() > 0) {
            DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(), EntityMetadataCache.getDataEntityType("fa_card_real"));
            for (DynamicObject realCard : realCards) {
                String realCardId = realCard.getPkValue().toString();
                realCardMap.put(realCardId, realCard);
            }
        }
        return realCardMap;
    }

    public Map<String, DynamicObject> queryRefRealBaseCards(List<Long> realCardPKSet) {
        // Same batching, loading through the m_realcard field's base data type so results can be
        // written into grid rows; keyed by id string.
        Set<Long> realCardPKTemp = new HashSet<>();
        int i = 0;
        Map<String, DynamicObject> refRealBaseCardsMap = new HashMap<>();
        BasedataProp realBaseProp = (BasedataProp) this.getModel().getProperty("m_realcard");
        DynamicObjectType realBaseDt = (DynamicObjectType) realBaseProp.getComplexType(realBaseProp.getBaseEntityId());
        for (Long realCardPK : realCardPKSet) {
            if (i == BATCH_SELECT_NUM) {
                DynamicObject[] refRealBaseCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(), realBaseDt);
                for (DynamicObject dobj : refRealBaseCards) {
                    refRealBaseCardsMap.put(dobj.getString("id"), dobj);
                }
                realCardPKTemp = new HashSet<>();
                realCardPKTemp.add(realCardPK);
                i = 1;
            } else {
                realCardPKTemp.add(realCardPK);
                i++;
            }
        }
        if (realCardPKTemp.size() > 0) {
            DynamicObject[] refRealBaseCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(), realBaseDt);
            for (DynamicObject dobj : refRealBaseCards) {
                refRealBaseCardsMap.put(dobj.getString("id"), dobj);
            }
        }
        return refRealBaseCardsMap;
    }

    public Map<String, DynamicObject> queryRefFinBaseCards(Map<String, DynamicObject> finCardsMap) {
        // Same batching over financial cards, loaded as the m_fincard field's base data type and
        // keyed number_depreuseId like the financial card map.
        Set<Long> finCardPKTemp = new HashSet<>();
        int i = 0;
        Map<String, DynamicObject> refFinBaseCardsMap = new HashMap<>();
        BasedataProp finBaseProp = (BasedataProp) this.getModel().getProperty("m_fincard");
        DynamicObjectType finBaseDt = (DynamicObjectType) finBaseProp.getComplexType(finBaseProp.getBaseEntityId());
        for (Map.Entry<String, DynamicObject> finCard : finCardsMap.entrySet()) {
            if (i == BATCH_SELECT_NUM) {
                DynamicObject[] refFinBaseCards = BusinessDataServiceHelper.load(finCardPKTemp.toArray(), finBaseDt);
                for (DynamicObject dobj : refFinBaseCards) {
                    String readCardNumber = dobj.getString("number");
                    String depreuseStr = dobj.getDynamicObject("depreuse").getPkValue().toString();
                    String keyStr = String.format("%s_%s", readCardNumber, depreuseStr);
                    refFinBaseCardsMap.put(keyStr, dobj);
                }
                finCardPKTemp = new HashSet<>();
                finCardPKTemp.add(finCard.getValue().getLong("id"));
                i = 1;
            } else {
                finCardPKTemp.add(finCard.getValue().getLong("id"));
                i++;
            }
        }
        if (finCardPKTemp.size() > 0) {
            DynamicObject[] refFinBaseCards = BusinessDataServiceHelper.load(finCardPKTemp.toArray(), finBaseDt);
            for (DynamicObject dobj : refFinBaseCards) {
                String readCardNumber = dobj.getString("number");
                String depreuseStr = dobj.getDynamicObject("depreuse").getPkValue().toString();
                String keyStr = String.format("%s_%s", readCardNumber, depreuseStr);
                refFinBaseCardsMap.put(keyStr, dobj);
            }
        }
        return refFinBaseCardsMap;
    }

    // 根据真实卡片获取所有财务卡片
    Map<String, DynamicObject> getFinCardByReal(Long orgId, Set<Object> realCards, Map<String, Long> number2RealIdMap) {
        // 选取需要赋值的值
        Set<String> fieldSet = new HashSet<>();
        // Reads financial cards through FaUtils.queryFinCardList with every fa_card_fin item field
        // used by either grid, keyed by card number and use; a later card with the same key
        // replaces an earlier one.
        Map<String, Set<String>> changeItems = getAllChangeTypeItems();
        if (changeItems != null && changeItems.get("fa_card_fin") != null) {
            fieldSet.addAll(changeItems.get("fa_card_fin"));
        }
        List<DynamicObject> finCardLst = FaUtils.queryFinCardList(realCards, fieldSet, number2RealIdMap, orgId);
        Map<String, DynamicObject> finCardMap = new HashMap<>(finCardLst.size());
        for (DynamicObject finCard : finCardLst) {
            String readCardNumber = finCard.getString("number");
            String depreuseStr = finCard.getDynamicObject("depreuse").getPkValue().toString();
            String keyStr = String.format("%s_%s", readCardNumber, depreuseStr);
            finCardMap.put(keyStr, finCard);
        }
        return finCardMap;
    }



    /**
     * Finds financial cards in two steps. First queryFinCardList_optimize loads them by the given
     * ids and keeps those FaUtils.filterFinCards accepts for their book's current period. Then,
     * per cached book, card numbers still lacking a number_depreuse key are looked up by SQL as
     * the record with fendperiodid equal to FaCardVersion2Utils.MAX_END_PERIOD in that book's use
     * and org, and loaded with the same fields.
     */
    Map<String, DynamicObject> getFinCardByReal_optimize(List<Long> realCardIDs,Map<String, DynamicObject> realCardsMap ,List<Object> cardAndDepeuses) {
        // 选取需要赋值的值
        Set<String> fieldSet = new HashSet<>();
        Map<String, Set<String>> changeItems = getAllChangeTypeItems();
        if (changeItems != null && changeItems.get("fa_card_fin") != null) {
            fieldSet.addAll(changeItems.get("fa_card_fin"));
        }
        List<AssetBook> allAssetBooks = getAssetBookFromCache();
        List<DynamicObject> finCardLst = queryFinCardList_optimize(realCardIDs,fieldSet,allAssetBooks);
        Map<String, DynamicObject> finCardMap = new HashMap<>(finCardLst.size());
        for (DynamicObject finCard : finCardLst) {
            String number = finCard.getString("number");
            String depreuseStr = finCard.getDynamicObject("depreuse").getPkValue().toString();
            String keyStr = String.format("%s_%s", number, depreuseStr);
            finCardMap.put(keyStr, finCard);
        }
        Set<String> finCardMapKeys = finCardMap.keySet();
        // 补充查询各账簿中尚未取到的最新财务卡片
        for (AssetBook book : allAssetBooks) {
            Map<String, String> number2RealIdMap =new HashMap<>();
            for (Long realCardID : realCardIDs) {
                DynamicObject realDy=realCardsMap.get(realCardID+"");
                // finCardMapKeys is a live view of the map's keys, so cards found for an earlier
                // book already count here.
                if(!finCardMapKeys.contains(realDy.getString("number")+"_"+book.depreuse)){
                    number2RealIdMap.put(realDy.getString("number"), realCardID + "");
                }
            }
            if (number2RealIdMap.size() == 0) {
                continue;
            }
            Set<String> fieldSet2 = new HashSet<>(FaUtils.getFinCommonQueryField());
            if (fieldSet != null) {
                fieldSet2.addAll(fieldSet);
            }

            String selector = String.join(",", fieldSet2);
            SqlBuilder queryNewFinIdSql = new SqlBuilder();
            queryNewFinIdSql.append("SELECT fid ", new Object[0]);
            queryNewFinIdSql.append("FROM t_fa_card_fin WHERE ", new Object[0]);
            queryNewFinIdSql.appendIn("fnumber", number2RealIdMap.keySet().toArray());
            queryNewFinIdSql.append("and fdepreuseid = ?", new Object[] {Long.valueOf(book.depreuse)});
            queryNewFinIdSql.append("and forg = ?", new Object[] {Long.valueOf(book.orgId)});
            queryNewFinIdSql.append("and fendperiodid = ?", new Object[] {FaCardVersion2Utils.MAX_END_PERIOD});
            List<Long> newFinIds =new ArrayList<>(number2RealIdMap.size());
            // The DataSet is closed in finally; a close failure after a read failure is attached
            // to it as suppressed.
            DataSet dsFins = DB.queryDataSet("getFinCardByReal_queryNewFinIdSql", new DBRoute("fa"), queryNewFinIdSql);
            Throwable e = null;
            try {
                for (Row fin : dsFins) {
                    Long finId = fin.getLong("fid");
                    newFinIds.add(finId);
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (dsFins != null) {
                    if (e != null) {
                        try {
                            dsFins.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        dsFins.close();
                    }
                }
            }
            QFilter[] filters = new QFilter[] {new QFilter("id", QCP.in, newFinIds)};
            DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
            for (DynamicObject finCard : finCards) {
                String number = finCard.getString("number");
                String depreuseStr = finCard.getDynamicObject("depreuse").getPkValue().toString();
                String keyStr = String.format("%s_%s", number, depreuseStr);
                finCardMap.put(keyStr, finCard);
            }
        }
        return finCardMap;
    }

    // 根据真实卡片获取所有财务卡片
    Map<String, DynamicObject> getFinCardByReal(Long orgId, Map<String, Long> number2RealIdMap) {
        // Collects card ids from both grids, filling number2RealIdMap on the way, and queries
        // their financial cards.
        Map<String, DynamicObject> result = new HashMap<>();
        Set<Object> realCardIds = new HashSet<>();
        Set<Object> mRealCardIds = getReadCardIDByEntity(KEY_MAIN_CHANGEBILL_ENTITY, number2RealIdMap);
        Set<Object> oRealCardIds = getReadCardIDByEntity(KEY_OTHER_CHANGEBILL_ENTITY, number2RealIdMap);
        realCardIds.addAll(mRealCardIds);
        realCardIds.addAll(oRealCardIds);
        result = getFinCardByReal(orgId, realCardIds, number2RealIdMap);
        return result;
    }

    /**
     * Example: m, aft and originalval give m_aft_originalval.
     */
    String addPerfixKey(String perfix, String key, String pos) {
        return String.format("%s_%s_%s", perfix, key, pos);
    }

    Set<Object> getReadCardIDByEntity(final String entityName, Map<String, Long> number2RealIdMap) {
        // Returns the primary keys of cards in the grid's rows, skipping empty ones, and records
        // number to id in the map when one is given.
        IDataModel model = this.getModel();
        Set<Object> realCardIds = new HashSet<>();
        String cardKey = KEY_MAIN_CHANGEBILL_ENTITY.equals(entityName) ? KEY_MAIN_REALCARD : KEY_OTHER_REALCARD;
        int rowcount = model.getEntryRowCount(entityName);
        for (int i = 0; i < rowcount; i++) {
            DynamicObject realCard = (DynamicObject) model.getValue(cardKey, i);
            if (realCard != null) {
                realCardIds.add(realCard.getPkValue());
                if (number2RealIdMap != null) {
                    number2RealIdMap.put(realCard.getString("number"), realCard.getLong("id"));
                }
            }
        }
        return realCardIds;
    }

    /**
     * 判断是否使用状态变更： true:包含使用状态变更，界面默认给定“是否变更调整”=true; false：不包含使用状态变更，界面“是否变更调整”赋默认值
     *
     * @return 是,否
     */
    private boolean isUseStatusChange() {
        // Reads topic and number of each selected item; a match needs topic fa_card_real and
        // number usestatus.
        IDataModel model = this.getModel();
        MulBasedataDynamicObjectCollection changeItems = (MulBasedataDynamicObjectCollection) model.getValue("changeitem");
        if (changeItems == null || changeItems.isEmpty()) {
            log.info("判断是否使用状态变更 -> 变更项为空，返回默认值false");
            return false;
        }
        for (DynamicObject row : changeItems) {
            DynamicObject item = row.getDynamicObject("fbasedataid");
            String topic = item.getString("topic");
            String number = item.getString("number");
            if ("fa_card_real".equals(topic) && "usestatus".equals(number)) {
                return true;
            }
        }
        log.info("判断是否使用状态变更 -> 不包含使用状态变更，返回默认值false");
        return false;
    }

    /**
     * 获取“是否可变更调整”
     *
     * @return true：可变更调整 false：不可以变更调整
     */
    private boolean getAdjustDepreDefaultValue(final String isAdjustDepreKey) {
        // Returns the adjust field's default value only when every selected item, joined by Fa.dot
        // from topic and number, is in FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE and the field
        // exists; false in all other cases.
        MulBasedataDynamicObjectCollection changeItems =
                (MulBasedataDynamicObjectCollection) this.getModel().getValue("changeitem");
        if (changeItems == null || changeItems.isEmpty()) {
            log.info("获取未来适用默认值 -> 冗余的变更项为空，返回默认值：false");
            return false;
        }
        List<String> changeItemNumber = new ArrayList<>(changeItems.size());
        for (DynamicObject row : changeItems) {
            DynamicObject item = row.getDynamicObject("fbasedataid");
            String topic = item.getString("topic");
            String number = item.getString("number");
            changeItemNumber.add(Fa.dot(topic, number));
        }
        boolean enableModify = FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.containsAll(changeItemNumber);
        if (!enableModify) {
            log.info(String.format(
                    "获取未来适用默认值 -> 拿到的可变更项（%s）不允许修改“未来适用”，返回默认值：false",
                    changeItemNumber));
            return false;
        }
        BooleanProp isAdjustDepreProp =
                (BooleanProp) getModel().getDataEntityType().getAllFields().get(isAdjustDepreKey);
        if (isAdjustDepreProp == null) {
            log.error(String.format(
                    "获取未来适用默认值 -> 变更单元数据实体中，未获取到字段：%s，返回默认值：false", isAdjustDepreKey));
            return false;
        }
        return (Boolean) isAdjustDepreProp.getDefValue();
    }

    /**
     * Loads financial cards by realcardmasterid in batches of BATCH_SELECT_NUM ids with the common
     * fields plus the given ones, and keeps a card when FaUtils.filterFinCards accepts it for its
     * book's current period. Each card's assetbook_id must belong to allAssetBooks, because the
     * looked-up book is used without a null check.
     */
    public static List<DynamicObject> queryFinCardList_optimize(List<Long> realCardPKSet, Set<String> curstoms,List<AssetBook> allAssetBooks) {

        Set<String> fieldSet = new HashSet<>(FaUtils.getFinCommonQueryField());
        if (curstoms != null) {
            fieldSet.addAll(curstoms);
        }

        // Books are keyed by id string so they match assetbook_id turned into a string below.
        Map<String ,AssetBook> bookMap = new HashMap<>(2);
        for (AssetBook assetBook : allAssetBooks) {
            bookMap.put(assetBook.assetBookId+"",assetBook);
        }

        String selector = String.join(",", fieldSet);
        List<DynamicObject> reFinCards =new ArrayList<>(realCardPKSet.size());
        Set<Long> realCardPKTemp = new HashSet<>();
        int i = 0;
        for (Long realCardPK : realCardPKSet) {
            if (i == BATCH_SELECT_NUM) {
                QFilter[] filters =
                        new QFilter[] {new QFilter("realcardmasterid", QCP.in, realCardPKTemp)};
                DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector,
                        filters, (String) null);
                for (DynamicObject fincard : finCards) {
                    AssetBook assetBook =bookMap.get(fincard.get("assetbook_id")+"");
                    Boolean isright = FaUtils.filterFinCards(assetBook.curPeriod,fincard);
                    if (isright){
                        reFinCards.add(fincard);
                    }

                }
                realCardPKTemp = new HashSet<>();
                realCardPKTemp.add(realCardPK);
                i = 1;
                continue;
            }
            realCardPKTemp.add(realCardPK);
            i++;
        }
        if (realCardPKTemp.size() > 0) {
            QFilter[] filters = new QFilter[] {new QFilter("realcardmasterid", QCP.in, realCardPKTemp)};
            DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, (String) null);
            for (DynamicObject fincard : finCards) {
                AssetBook assetBook =bookMap.get(fincard.get("assetbook_id")+"");
                Boolean isright = FaUtils.filterFinCards(assetBook.curPeriod,fincard);
                if (isright){
                    reFinCards.add(fincard);
                }
            }
        }
        return reFinCards;
    }

    // endregion 方法-获取变更数据

}
