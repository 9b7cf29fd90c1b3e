/*
 * Serves as a maintenance console form: clicking the "confirm" toolbar item reads the chosen
 * "function" value and runs one matching routine, such as force-unlocking locks, re-splitting
 * depreciation, clearing entity cache, generating bulk cards, running upgrade services, or
 * checking lease contracts. Handlers take their input from the model fields "param" and
 * "assetbookf7" or from the "ksqltext" code editor. Several handlers parse "param" as
 * semicolon-separated "label:value" segments and read them by position. The contract check builds
 * an expected payment per yyyyMMdd date from each contract's pay plan, compares it with the
 * interest detail rows, and writes a text report back into "ksqltext".
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.business.FaUpgradeMasterIdBillTypeEnum;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.enums.lease.InterestAmortizeSchema;
import kd.fi.fa.business.enums.lease.InterestDetailSourceType;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.enums.lease.PayFrequency;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.pclock.PcLockUtils;
import kd.fi.fa.business.pclock.po.PcForceUnLockParameter;
import kd.fi.fa.business.periodclose.FutureBizCheckerUtils;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.service.AssetCardFinEntryUpgradeServiceImpl;
import kd.fi.fa.business.service.FaBillUpdateCardMasterIdUpgradeServiceImpl;
import kd.fi.fa.business.service.RealCardOriginalDataUpgradeServiceImpl;
import kd.fi.fa.business.service.api.FaBillUpdateCardMasterIdUpgradeService;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaBusyChgRecordUtil;
import kd.fi.fa.business.utils.FaCardVersion2Utils;
import kd.fi.fa.business.utils.FaClearDetailBaseUtil;
import kd.fi.fa.business.utils.FaGenBigDataUtils;
import kd.fi.fa.business.utils.FaHisFinIsneeddepreUpgradeUtil;
import kd.fi.fa.business.utils.FaInitAssetFinEntryDataUpService;
import kd.fi.fa.business.utils.FaMonthAccumDepreChgUpgradeUtils;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.business.utils.FaSplitUpgradeUtils;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;

/**
 * Has no instance fields, so each click reads fresh values from the model and no handler depends
 * on an earlier one.
 */
public class FetchDepreDataPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(FetchDepreDataPlugin.class);
    private static final String TOOLBAR = "toolbarap";
    private static final String ALGO = "kd.fi.fa.formplugin.FetchDepreDataPlugin";

    /**
     * Item key of the only toolbar button that itemClick acts on; clicks on any other item are
     * ignored.
     */
    private static final String BAR_CONFIRM = "confirm";

    /**
     * Values of the "function" field that exec matches in its switch; each value selects exactly
     * one handler.
     */
    private static final String FUNC_UNLOCK = "unlock";
    private static final String FUNC_RESPLIT = "resplit";
    private static final String FUNC_CLEAN_CACHE = "cleancache";
    private static final String FUNC_GENERATE = "generate";
    private static final String UNLOCK_CARD_STATUS_LOCK = "unlockCardStatusLock";
    private static final String UNLOCK_CLEAR_APPLY_BILL_LOCK = "unlockClearApplyBillLock";
    private static final String UNLOCK_PCLOCK = "unlockPcLock";
    private static final String FIND_ERR_CONTRACT = "findErrContract";
    /**
     * 财务卡片分录升级处理
     */
    private static final String UPGRADE_ASSET_CARD_FIN_ENTRY = "upgradeAssetCardFinEntry";
    /**
     * Like the constants above, each value here is matched verbatim against the "function" field,
     * so the field must hold this exact text.
     */
    private static final String UNLOCK_FIN_ENTRY_UPGRADE_LOCK = "unlockFinEntryUpgradeLock";
    private static final String UPDATE_FIN_ISNEEDDEPRE = "updateFinIsneeddepre";
    private static final String UPDATE_BILL_REALCARDMASTERID = "updateBillRealCardMasterId";
    private static final String UPGRADE_REAL_CARD_ORI_DATA = "upgradeRealCardOriData";
    private static final String UNLOCK_ORI_DATA_UPGRADE_LOCK = "unlockOriDataUpgradeLock";
    private static final String UPGRADE_START_BUSY_RECORD_PERIOD = "upgradeStartBusyRecordPeriod";

    /**
     * The constants from here down hold the same text as their own names, so the "function" value
     * must be spelled exactly like the constant name.
     */
    private static final String FaSplitErrorRealMasterIDUpgrade = "FaSplitErrorRealMasterIDUpgrade";

    private static final String FaAssetFinEntryOriginalFinIDUpgrade = "FaAssetFinEntryOriginalFinIDUpgrade";

    private static final String FaMonthAccumDepreChg2ClearUpgradeService = "FaMonthAccumDepreChg2ClearUpgradeService";

    private static final String FaMonthAccumDepreChg2SplitUpgradeService = "FaMonthAccumDepreChg2SplitUpgradeService";

    private static final String FaClearDetailBaseBizstatusUpgradeService = "FaClearDetailBaseBizstatusUpgradeService";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on the "toolbarap" container is what routes its item clicks to itemClick;
        // without it the confirm button would trigger nothing.
        addItemClickListeners(TOOLBAR);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (BAR_CONFIRM.equals(itemKey)) {
            exec();
        }
    }

    /**
     * An empty function shows a prompt and an unknown one shows a not-configured tip; both return
     * before the success tip. The success tip appears only after a handler returns normally,
     * because an exception from any handler propagates out of exec and skips it.
     */
    private void exec() {
        IDataModel model = getModel();
        String function = (String) model.getValue("function");
        if (StringUtils.isEmpty(function)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择功能。", "FetchDepreDataPlugin_0", "fi-fa-formplugin", new Object[0]));
            return;
        }

        switch (function) {
            case FUNC_UNLOCK:
                unlock();
                break;
            case FUNC_RESPLIT:
                reSplit();
                break;
            case FUNC_CLEAN_CACHE:
                cleanCache();
                break;
            case FUNC_GENERATE:
                generate();
                break;
            case UNLOCK_CARD_STATUS_LOCK:
                unlockcardstatuslock();
                break;
            case UNLOCK_CLEAR_APPLY_BILL_LOCK:
                unlockclearapplybilllock();
                break;
            case UNLOCK_PCLOCK:
                unlockPcLock();
                break;
            case UPGRADE_ASSET_CARD_FIN_ENTRY:
                upgradeAssetCardFinEntry();
                break;
            case UNLOCK_FIN_ENTRY_UPGRADE_LOCK:
                unlockFinEntryUpgradeLock();
                break;
            case UPDATE_FIN_ISNEEDDEPRE:
                updateFinIsneeddepre();
                break;
            case UPGRADE_REAL_CARD_ORI_DATA:
                upgradeRealCardOriData();
                break;
            case UNLOCK_ORI_DATA_UPGRADE_LOCK:
                unlockOriDataUpgradeLock();
                break;
            case UPDATE_BILL_REALCARDMASTERID:
                updateBillRealCardMasterId();
                break;
            case UPGRADE_START_BUSY_RECORD_PERIOD:
                upgradeStartBusyRecordPeriod();
                break;
            case FIND_ERR_CONTRACT:
                findErrContract();
                break;
            // Functions without a named constant are matched here as literal strings.
            case "TESTFaCardVersion2Upgrade":
                FaCardVersion2Utils.upgradeFaCardVersion2();
                break;
            case FaSplitErrorRealMasterIDUpgrade:
                FaSplitUpgradeUtils.upgradeErrorRealMasterId();
                break;
            case FaAssetFinEntryOriginalFinIDUpgrade:
                FaInitAssetFinEntryDataUpService upService = new FaInitAssetFinEntryDataUpService();
                // This service reports its outcome as a message, and only a non-null message is
                // shown as a tip.
                String msg = upService.executeUpgradeService();
                if (msg != null) {
                    getView().showTipNotification(msg);
                }
                break;
            case FaMonthAccumDepreChg2ClearUpgradeService:
                upgradeClearBillAccumDepre2Fin();
                break;
            case FaMonthAccumDepreChg2SplitUpgradeService:
                FaMonthAccumDepreChgUpgradeUtils.upgradeAccumDepre2SplitBill();
                break;
            case FaClearDetailBaseBizstatusUpgradeService:
                FaClearDetailBaseUtil.upgradeBizstatus();
                break;
            case "FaBusyChgRecordUpgradeService1":
                FutureBizCheckerUtils.upgradeBusyChgRecords();
                break;
            default:
                this.getView().showTipNotification(ResManager.loadKDString("代码未配置该操作，请联系管理员。",
                        "FetchDepreDataPlugin_1",
                        "fi-fa-formplugin", new Object[0]));
                // Returning here keeps the success tip from appearing for a function the switch
                // does not know.
                return;
        }

        this.getView().showTipNotification(ResManager.loadKDString("执行成功",
                "FetchDepreDataPlugin_2",
                "fi-fa-formplugin", new Object[0]));
    }

    /**
     * Repairs depreciation split data for the selected book's org and depreciation use in one
     * period. "param" must hold a numeric period id, or Long.parseLong throws
     * NumberFormatException before any work starts. An empty "assetbookf7" causes a
     * NullPointerException at the first getLong.
     */
    private void reSplit() {
        String periodIdStr = (String) this.getModel().getValue("param");
        long periodId = Long.parseLong(periodIdStr);
        DynamicObject assetBook = (DynamicObject) this.getModel().getValue("assetbookf7");
        // On failure the error is written to the operation log with status FAILED and then
        // rethrown, so exec skips its success tip.
        try {
            new DepreSplitSum().repairDepreSplit(assetBook.getLong("org_id"), assetBook.getLong("depreuse_id"), periodId);
        } catch (Exception e) {
            String params = "FetchDepreDataPlugin.reSplit -> "
                    + String.format(ResManager.loadKDString("组织: %1$s, 折旧用途：%2$s, 期间：%3$s", "FetchDepreDataPlugin_3", "fi-fa-formplugin", new Object[0]),
                    assetBook.getLong("org_id"), assetBook.getLong("depreuse_id"), periodId);
            // The log entry is keyed by org, depreciation use, book id and period, and is tagged
            // as a RESPLIT operation of the "fa_fetchdepredata" form.
            FaOperationLogInsertPo insertPo = new FaOperationLogInsertPo(assetBook.getLong("org_id"),
                    assetBook.getLong("depreuse_id"),
                    assetBook.getLong("id"), periodId
                    , 0
                    , "fa_fetchdepredata",
                    params, FaOperationOpTypeEnum.RESPLIT);
            FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.FAILED, ThrowableHelper.toString(e));
            throw e;
        }

    }

    /**
     * Expects "param" with three semicolon segments in a fixed order: org id, comma-separated real
     * card ids, and a count. For each segment only the text between its first and second colon is
     * used, so labels are ignored but order matters. Example: "org:100;ids:7,8;count:3" gives org
     * 100, real card ids 7 and 8, and count 3. Fewer segments or a missing colon throw
     * ArrayIndexOutOfBoundsException.
     */
    private void generate() {
        String param = (String) this.getModel().getValue("param");
        String[] params = param.split(";");
        String org = params[0].split(":")[1];
        String[] ids = params[1].split(":")[1].split(",");
        int count = Integer.parseInt(params[2].split(":")[1]);


        // Collects enabled leaf asset categories that the org may use under the base data filter.
        DynamicObjectCollection cates = QueryServiceHelper.query("fa_assetcategory", "id",
                new QFilter[]{
                        BaseDataServiceHelper.getBaseDataFilter("fa_assetcategory", Long.parseLong(org)),
                        new QFilter("isleaf", "=", true),
                        new QFilter("enable", "=", true)
                });

        // The set keeps each category id once before the full category objects are loaded.
        Set<Long> cateIds = new HashSet<>(cates.size());
        for (DynamicObject cate : cates) {
            cateIds.add(cate.getLong("id"));
        }

        DynamicObject[] cateObjes = BusinessDataServiceHelper.load(cateIds.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("fa_assetcategory"));
        DynamicObject[] realCards = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("fa_initcard_real"));

        // These enabled books of the org are handed to every genCards call below.
        List<DynamicObject> books = FaBizUtils.getEnableAsstBooksByOrg(Long.valueOf(org));

        long startTime = System.currentTimeMillis();

        // Calls genCards once for each pair of real card and category, so 2 cards and 10 leaf
        // categories make 20 calls, each passing the parsed count twice.
        for (DynamicObject realcard : realCards) {
            for (DynamicObject cate : cateObjes) {
                FaGenBigDataUtils.genCards(realcard, cate, 0, count, count, books);
            }
        }

        // Only the elapsed time of the generation loop is logged; the earlier queries and loads
        // are not counted.
        long usedTime = System.currentTimeMillis() - startTime;
        logger.info(String.format("------用时：生成已审核的财务卡片，总耗时：%s  ms！", usedTime));
    }

    /**
     * Force-releases the function mutex keyed by the selected book's primary key. With no book
     * selected it does nothing and still reports success.
     */
    private void unlock() {
        DynamicObject assetbook = (DynamicObject) this.getModel().getValue("assetbookf7");
        if (assetbook != null) {
            FunctionMutexHelper.forceUnlock(FunctionMutexHelper.key(assetbook.getPkValue()));
        }
    }

    /**
     * "param" is either "entity" or "entity:id". Example: "fa_assetbook" removes every cached
     * entry of that entity type, while "fa_assetbook:42" removes only the entry with primary key
     * 42. A non-numeric id throws NumberFormatException, and an empty param returns without
     * effect.
     */
    private void cleanCache() {
        String param = (String) this.getModel().getValue("param");
        if (StringUtils.isEmpty(param)) {
            return;
        }
        String[] split = param.split(":");
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(split[0]);
        if (split.length == 1) {
            cacheManager.removeByDt();
        } else {
            cacheManager.removeByPrimaryKey(new Object[]{Long.parseLong(split[1])});
        }
    }

    /**
     * Expects "param" as "org:<orgId>;numbers:<n1>,<n2>". It finds the master ids of real cards in
     * that org with those numbers, then deletes the fa_card_bus_ctr records whose primary keys are
     * those master ids.
     */
    private void unlockcardstatuslock() {
        String param = (String) this.getModel().getValue("param");
        String[] params = param.split(";");
        String orgId = params[0].split(":")[1];
        String[] numbers = params[1].split(":")[1].split(",");
        Set<Long> masterIds = new HashSet<>(16);

        SqlBuilder sbReal = new SqlBuilder();
        sbReal.append("select fmasterid FROM t_fa_card_real where ");
        // The org id goes in as a bound parameter, and appendIn adds the card numbers as an IN
        // condition on fnumber.
        sbReal.append("forgid = ? ", new Object[] {Long.parseLong(orgId)});
        sbReal.appendIn("and fnumber", numbers);
        DataSet sbRealDS = DB.queryDataSet("FetchDepreData_unlockcardstatuslock", DBRoute.of("fa"), sbReal);
        // The set keeps each master id once even if several rows share it.
        for (Row row : sbRealDS) {
            masterIds.add(row.getLong("fmasterid"));
        }
        // If no card matches, the set is empty and delete receives an empty id array.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fa_card_bus_ctr"), masterIds.toArray());
    }

    /**
     * Uses the same lookup and parameter format as unlockcardstatuslock; only the target differs,
     * since here the master ids are deleted from fa_card_biz_ctr.
     */
    private void unlockclearapplybilllock() {
        String param = (String) this.getModel().getValue("param");
        String[] params = param.split(";");
        String orgId = params[0].split(":")[1];
        String[] numbers = params[1].split(":")[1].split(",");
        Set<Long> masterIds = new HashSet<>(16);

        SqlBuilder sbReal = new SqlBuilder();
        sbReal.append("select fmasterid FROM t_fa_card_real where ");
        sbReal.append("forgid = ? ", new Object[] {Long.parseLong(orgId)});
        sbReal.appendIn("and fnumber", numbers);
        DataSet sbRealDS = DB.queryDataSet("FetchDepreData_unlockcardstatuslock", DBRoute.of("fa"), sbReal);
        for (Row row : sbRealDS) {
            masterIds.add(row.getLong("fmasterid"));
        }
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fa_card_biz_ctr"), masterIds.toArray());
    }

    /**
     * Expects "param" as three positional segments: locked entity name, use purpose, and
     * comma-separated master ids. Example: "entity:fa_card_real;purpose:p;ids:5,6" asks
     * PcLockUtils to force-unlock master ids 5 and 6 of fa_card_real for purpose p. A non-numeric
     * id throws NumberFormatException before any unlock happens.
     */
    private void unlockPcLock() {
        String param = (String) this.getModel().getValue("param");

        String[] params = param.split(";");
        String lockedEntityName = params[0].split(":")[1];
        String usePurpose = params[1].split(":")[1];
        String[] lockedMasterIdsStr = params[2].split(":")[1].split(",");

        PcForceUnLockParameter parameter = new PcForceUnLockParameter();
        parameter.setLockedEntityName(lockedEntityName);
        parameter.setUsePurpose(usePurpose);

        // The capacity equals the id count and the load factor is 1, so the set never grows while
        // it is filled.
        Set<Long> lockedMasterIds = new HashSet<>(lockedMasterIdsStr.length, 1f);
        for (String lockedMasterId : lockedMasterIdsStr) {
            lockedMasterIds.add(Long.valueOf(lockedMasterId));
        }

        parameter.setLockedMasterIds(lockedMasterIds);

        PcLockUtils.forceUnlock(parameter);
    }

    /**
     * Uses the code editor's text as the upgrade parameter and turns null into an empty string
     * before building the service.
     */
    private void upgradeAssetCardFinEntry() {
        CodeEdit sqlEditor = (CodeEdit) this.getControl("ksqltext");

        String param = sqlEditor.getText();
        if (param == null) {
            param = "";
        }

        new AssetCardFinEntryUpgradeServiceImpl(param).executeUpgradeService();
    }

    private void unlockFinEntryUpgradeLock() {
        // The service is built with an empty parameter only so that unlockUpgradeLock can be
        // called on it.
        new AssetCardFinEntryUpgradeServiceImpl("").unlockUpgradeLock();
    }

    private void updateFinIsneeddepre() {
        FaHisFinIsneeddepreUpgradeUtil.hisFinIsneeddepreUpgrade();
    }

    /**
     * "param" must be an entity name that getEnumByEntityName recognises; otherwise a warning is
     * shown and no upgrade runs.
     */
    private void updateBillRealCardMasterId() {
        String billTypeParam = (String) this.getModel().getValue("param");
        FaUpgradeMasterIdBillTypeEnum billTypeEnum = FaUpgradeMasterIdBillTypeEnum.getEnumByEntityName(billTypeParam);
        if (null == billTypeEnum) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择正确的单据类型。",
                    "FetchDepreDataPlugin_4",
                    "fi-fa-formplugin", new Object[0]));
            return;
        }

        FaBillUpdateCardMasterIdUpgradeService service = new FaBillUpdateCardMasterIdUpgradeServiceImpl(billTypeEnum);
        service.executeUpgradeService();
    }

    private void upgradeRealCardOriData() {
        new RealCardOriginalDataUpgradeServiceImpl().executeUpgradeService();
    }

    private void unlockOriDataUpgradeLock() {
        new RealCardOriginalDataUpgradeServiceImpl().unlockUpgradeLock();
    }

    /**
     * With a book selected, only that book's id is used as a filter; without one, filters stays
     * null and is passed to the query unchanged.
     */
    private void upgradeStartBusyRecordPeriod() {
        DynamicObject assetBook = (DynamicObject) this.getModel().getValue("assetbookf7");

        QFilter[] filters = null;
        if (assetBook != null) {
            filters = new QFilter[]{
                    new QFilter("id", "=", assetBook.get("id"))
            };
        }

        // Org, id and depreciation use are the book fields that upgradeStartBusyRecordPeriod
        // receives.
        final String selectBookFields = Fa.comma("org", "id", "depreuse");
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", selectBookFields, filters);
        FaBusyChgRecordUtil.upgradeStartBusyRecordPeriod(books);
    }

    /**
     * Checks lease contracts with status C that are not backups, optionally limited to the org
     * number in "param". It compares each contract's expected payment per date, from
     * getLeaseLiabPayAmountMap, with the leaseliabpay of the source-type-A rows in its interest
     * detail. Contracts with mismatching dates produce one line each in a report, which ends with
     * a finish marker and replaces the text of "ksqltext".
     */
    private void findErrContract() {
        String param = (String) this.getModel().getValue("param");
        CodeEdit sqlEditor = (CodeEdit) this.getControl("ksqltext");


        StringBuilder info = new StringBuilder();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("status", "=", BillStatus.C.name()));
        filters.add(new QFilter("isbak", "=", Boolean.FALSE));


        if (StringUtils.isBlank(param)) {
            logger.info("分析异常合同：参数为空，分析所有组织");
        } else {
            logger.info("分析异常合同：分析指定组织[{}]", param);
            filters.add(new QFilter("org.number", "=", param));
        }

        DynamicObjectCollection queryContracts = QueryServiceHelper.query("fa_lease_contract", ("id, org.number")
                , filters.toArray(new QFilter[0]));

        // Groups the contracts by org number so that loading and the interest detail lookup happen
        // once per org.
        Map<String, List<DynamicObject>> groupContract = queryContracts.stream().collect(Collectors.groupingBy(v -> v.getString("org.number")));

        for (Map.Entry<String, List<DynamicObject>> group : groupContract.entrySet()) {
            String orgNumber = group.getKey();
            logger.info("分析异常合同：开始处理单个组织[{}]", orgNumber);

            Object[] contractIds = group.getValue().stream().map(v -> v.getLong("id")).toArray();
            DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIds, EntityMetadataCache.getDataEntityType("fa_lease_contract"));

            // Finds the interest details of every contract in the group in one query, then loads
            // them fully to read their entry rows.
            QFilter filter = new QFilter("leasecontract", "in", contractIds);
            DynamicObjectCollection queryInterestDetails = QueryServiceHelper.query("fa_interest_detail", "id", filter.toArray());
            Object[] interestDetailIds = queryInterestDetails.stream().map(v -> v.getLong("id")).toArray();
            DynamicObject[] interestDetails = BusinessDataServiceHelper.load(interestDetailIds, EntityMetadataCache.getDataEntityType("fa_interest_detail"));
            // Maps each detail by its contract id; Collectors.toMap throws IllegalStateException
            // if two details point to the same contract.
            Map<Long, DynamicObject> interestMap = Arrays.stream(interestDetails).collect(Collectors.toMap(v -> v.getLong(Fa.id("leasecontract")), v -> v));

            for (DynamicObject contract : contracts) {
                long contractId = contract.getLong("id");
                String contractNumber = contract.getString("number");

                DynamicObject interestDetail = interestMap.get(contractId);
                // A contract without an interest detail is logged and left out of the report.
                if (interestDetail == null) {
                    logger.info("分析异常合同：合同[{}]未计息，跳过", contractNumber);
                    continue;
                }

                List<String> errDateList = new ArrayList<>();
                Map<String, BigDecimal> amountMap = getLeaseLiabPayAmountMap(contract);
                DynamicObjectCollection detailEntry = interestDetail.getDynamicObjectCollection("detailentry");
                for (DynamicObject row : detailEntry) {
                    String sourceType = row.getString("sourcetype");
                    // Only rows of source type A are compared; other rows are skipped.
                    if (!InterestDetailSourceType.A.name().equals(sourceType)) {
                        continue;
                    }

                    Date date = row.getDate("date");
                    String dateStr = formatDate4Interest(date);

                    BigDecimal leaseLiabPay = row.getBigDecimal("leaseliabpay");

                    // A date with no planned amount counts as an error only when leaseliabpay is
                    // positive. For example, a payment of 100 on such a date is flagged, but a
                    // payment of 0 is accepted.
                    BigDecimal amount = amountMap.get(dateStr);
                    if (amount == null) {
                        if (BigDecimal.ZERO.compareTo(leaseLiabPay) < 0) {
                            errDateList.add(dateStr);
                        }
                        continue;
                    }

                    // BigDecimal.compareTo ignores scale, so 100.00 and 100 count as equal and
                    // only a real value difference is flagged.
                    if (amount.compareTo(leaseLiabPay) != 0) {
                        errDateList.add(dateStr);
                        continue;
                    }

                }

                // Each faulty contract adds one line with its org number, contract number and the
                // list of mismatched dates.
                if (!errDateList.isEmpty()) {
                    info.append(String.format("error => orgNumber:[%1$s], contract:[%2$s], errDate:[%3$s]\r\n",
                            orgNumber, contractNumber, errDateList));
                    logger.info("分析异常合同：发现异常合同[{}], orgNumber[{}]", contractNumber, orgNumber);
                }
            }
        }

        info.append("========finish========\r\n");

        // Writes the report even when nothing was found, so the editor then shows only the finish
        // marker.
        sqlEditor.setText(info.toString());
    }

    /**
     * Builds the expected lease liability payment per yyyyMMdd date for pay items of accounting
     * class A whose plan pay date is on or after the detail begin date. Under amortize schema A or
     * pay frequency F, a plan's whole unpaid rent falls on its plan pay date. Otherwise the rent
     * is spread over monthly sub-periods of the plan and their computed pay dates. In the monthly
     * spread, a date already taken by any plan raises KDBizException.
     */
    private Map<String, BigDecimal> getLeaseLiabPayAmountMap(DynamicObject leaseContract) {
        DynamicObject org = leaseContract.getDynamicObject("org");
        DynamicObject currency = leaseContract.getDynamicObject("currency");
        int amtPrecision = currency.getInt("amtprecision");

        // The org's amortize schema parameter falls back to schema A when it is not set.
        String interestAmortizeSchema = SystemParamHelper.getStringParam("interest_amortize_schema", (Long) org.getPkValue(), InterestAmortizeSchema.A.name());

        DynamicObjectCollection planEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");
        Date detailBeginDate = getDetailBeginDate(leaseContract);


        Map<String, BigDecimal> amountMap = new HashMap<>(planEntry.size());
        for (DynamicObject row : planEntry) {
            DynamicObject payItem = row.getDynamicObject("plan_payitem");
            String acctClass = payItem.getString("accountingclass");
            if (!"A".equals(acctClass)) {
                continue;
            }

            Date planPayDate = row.getDate("planpaydate");
            if (DateUtil.compareDate(planPayDate, detailBeginDate) < 0) {
                // 忽略明细表起始日期之前的计划
                continue;
            }

            BigDecimal amount = row.getBigDecimal("unpaidrent");

            Date planStartDate = row.getDate("plan_startdate");
            Date planEndDate = row.getDate("plan_enddate");
            // Uses the pay rule in effect for this pay item at the plan's start date; its
            // frequency, pay point and relative pay date decide how the rent is placed.
            DynamicObject payRuleRow = LeaseUtil.getPayRuleRow(leaseContract, payItem.getLong("id"), planStartDate);

            String frequency = payRuleRow.getString("frequency");
            if (InterestAmortizeSchema.A.name().equals(interestAmortizeSchema) || PayFrequency.F.name().equals(frequency)) {
                String dateStr = formatDate4Interest(planPayDate);
                // In this branch a later plan on the same date overwrites the earlier amount
                // instead of raising an error.
                amountMap.put(dateStr, amount);
            } else {
                String payPoint = payRuleRow.getString("paypoint");
                int relativePayDate = payRuleRow.getInt("relativepaydate");
                Date startDate = planStartDate;

                List<String> payDateList = new ArrayList<>();
                // Walks the plan month by month: each sub-period ends one natural month after its
                // start minus one day, and is clipped to the plan end. A plan spanning three whole
                // months therefore yields three sub-periods and up to three pay dates.
                while (DateUtil.compareDate(startDate, planEndDate) <= 0) {
                    Date endDate = DateUtil.addNaturalMonth(startDate, 1);
                    endDate = DateUtil.addDay(endDate, -1);
                    if (DateUtil.compareDate(endDate, planEndDate) > 0) {
                        endDate = planEndDate;
                    }

                    Date payDate = LeaseUtil.calPlanPayDate(startDate, endDate, payPoint, relativePayDate);
                    // startDate moves forward before the skip check, so a skipped sub-period still
                    // advances the loop; otherwise the loop would never end.
                    startDate = DateUtil.addDay(endDate, 1);
                    if (DateUtil.compareDate(payDate, detailBeginDate) < 0) {
                        // 跳过早于明细表起始日期的付款日
                        continue;
                    }

                    String payDateStr = formatDate4Interest(payDate);
                    // Checks both dates set by earlier plans and dates already collected for this
                    // plan.
                    if (amountMap.containsKey(payDateStr) || payDateList.contains(payDateStr)) {
                        logger.error(String.format("生成计息明细表失败，暂不支持多笔付款计划摊销到同一天的场景，支付日[%s]", payDateStr));
                        throw new KDBizException(ResManager.loadKDString("生成计息明细表失败，暂不支持多笔付款计划摊销到同一天的场景。",
                                "FetchDepreDataPlugin_5",
                                "fi-fa-formplugin", new Object[0]));
                    }

                    payDateList.add(payDateStr);
                }

                int payTimes = payDateList.size();
                // If every pay date falls before the detail begin date, the plan adds nothing to
                // the map.
                if (payTimes == 0) {
                    logger.info(String.format("付款计划[%s]按月摊销时，未找到付款日期。", row.getString("plannumber")));
                    continue;
                }

                // Each date except the last gets amount divided by payTimes, rounded to the
                // currency precision. The last date gets the remainder, so the parts add up
                // exactly to amount. Example: 100.00 over 3 dates at precision 2, where the
                // rounding mode gives 33.33, yields 33.33, 33.33, and 100.00 − 66.66 = 33.34.
                BigDecimal tempAmount = amount.divide(new BigDecimal(payTimes), amtPrecision, LeaseUtil.getRoundingMode4CalAmount());
                BigDecimal sumAmount = tempAmount.multiply(new BigDecimal(payTimes - 1)).setScale(amtPrecision, LeaseUtil.getRoundingMode4CalAmount());
                BigDecimal tailDiff = amount.subtract(sumAmount);
                for (int i = 0; i < payTimes; i++) {
                    String payDateStr = payDateList.get(i);
                    if (i == payTimes - 1) {
                        amountMap.put(payDateStr, tailDiff);
                    } else {
                        amountMap.put(payDateStr, tempAmount);
                    }
                }
            }
        }

        return amountMap;
    }

    /**
     * 清理单据累计折旧数据升级入口，参数为年份，为空时不限年份
     */
    private void upgradeClearBillAccumDepre2Fin() {
        // A non-empty value is parsed as a year and passed as both the start and end bound, so
        // exactly one year is upgraded. Null or empty passes null for both bounds, and a
        // non-numeric value throws NumberFormatException.
        String year = (String) this.getModel().getValue("param");
        if (year != null && year.length() > 0) {
            Integer yearInt = Integer.parseInt(year);
            FaMonthAccumDepreChgUpgradeUtils.upgradeAccumDepre2ClearBill(yearInt, yearInt);
        } else {
            FaMonthAccumDepreChgUpgradeUtils.upgradeAccumDepre2ClearBill(null, null);
        }
    }

    /**
     * Contracts of source type A start their detail at the initial confirm date; all others start
     * at the system switch date.
     */
    private Date getDetailBeginDate(DynamicObject leaseContract) {
        String sourceType = leaseContract.getString("sourcetype");
        Date initConfirmDate = leaseContract.getDate("initconfirmdate");
        Date sysSwitchDate = leaseContract.getDate("sysswitchdate");
        return LeaseContractSourceType.A.name().equals(sourceType) ? initConfirmDate : sysSwitchDate;
    }

    /**
     * Reduces dates to yyyyMMdd so that planned amounts and interest detail rows match by calendar
     * day whatever their time of day. A null date returns early without formatting.
     */
    private String formatDate4Interest(Date date) {
        if (date == null) {
            return "";
        }

        return new SimpleDateFormat("yyyyMMdd").format(date);
    }
}
