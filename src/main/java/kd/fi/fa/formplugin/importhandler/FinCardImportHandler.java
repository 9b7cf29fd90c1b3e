/*
 * Fills in default values and checks the business rules for one imported financial asset card row
 * held in a BillModel. handleImport passes the model to setDefaultValue, which proceeds in this
 * order: it resolves the asset book, derives the currency, net worth and net amount, fills the
 * expected usage from the policy of the matching physical card's asset category, checks
 * depreciated life against accumulated depreciation, and then assigns the periods. The asset book
 * must be resolved first because its currency, period type, depreciation system and periods feed
 * every later step. Each broken rule throws KDBizException with a localized message. Subclasses
 * can change the entity names, the book check and the initial-card branch through the protected
 * hooks.
 */
package kd.fi.fa.formplugin.importhandler;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.CheckFaFinCardDataUtil;
import kd.fi.fa.business.utils.FaCardVersion2Utils;
import kd.fi.fa.cache.FaBusinessImportCardThreadCacheUtil;
import kd.fi.fa.cache.FaImportCardThreadCacheUtil;

/**
 * 财务卡片导入
 */
public class FinCardImportHandler{

    /**
     * The event arguments are not read; all work is done on the model's current data entity.
     */
    public void handleImport(BillModel model, ImportDataEventArgs e) {
        setDefaultValue(model);
    }

    /**
     * 单据导入默认值
     * @param model
     */
    protected void setDefaultValue(BillModel model) {
        model.setValue("isimport", Boolean.TRUE);
        // A missing org, depreciation use or book throws here, before any amount is read or
        // written.
        DynamicObject assetBook = getAssetBook4Import(model);
        model.setValue("assetbook", assetBook.getPkValue());
        DynamicObject periodType = assetBook.getDynamicObject("periodtype");

        // Unlike the other amounts, originalval has no zero default, so it must be present for the
        // subtractions below.
        BigDecimal oriVal = (BigDecimal) model.getValue("originalval");
        model.setValue("basecurrency", assetBook.getDynamicObject("basecurrency").getPkValue());
        // With no currency given, the card is treated as being in the book's base currency: rate 1
        // and original amount equal to originalval.
        if (model.getValue("currency") == null) {
            model.setValue("currency", model.getValue("basecurrency"));
            model.setValue("currencyrate", BigDecimal.ONE);
            model.setValue("originalamount", oriVal);
        }

        // Only the fa_card_fin type seeds the year and month change fields with the full original
        // value and sets the month depreciation change to zero.
        if ("fa_card_fin".equals(model.getDataEntity().getDynamicObjectType().getName())) {
            model.setValue("yearorigvalchg", oriVal);
            model.setValue("monthdeprechg", BigDecimal.ZERO);
            model.setValue("monthorigvalchg", oriVal);
        }
        // 设置净值
        BigDecimal accumVal =
                (model.getValue("accumdepre") == null ? BigDecimal.ZERO : (BigDecimal) model.getValue("accumdepre"));
        // A null accumdepre counts as zero, and a negative value is rejected before any difference
        // is taken.
        if (accumVal.compareTo(BigDecimal.ZERO) < 0) {
            throw new KDBizException(
                    ResManager.loadKDString("累计折旧不能为负数。", "FinCardImportHandler_0", "fi-fa-formplugin", new Object[0]));
        }
        // Net worth is original value minus accumulated depreciation, for example 1000 - 300 =
        // 700; an accumulated value of 1200 would be rejected.
        BigDecimal netWorth = oriVal.subtract(accumVal);
        if (netWorth.compareTo(BigDecimal.ZERO) < 0) {
            throw new KDBizException(
                    ResManager.loadKDString("原值不能小于累计折旧。", "FinCardImportHandler_1", "fi-fa-formplugin", new Object[0]));
        }
        model.setValue("networth", netWorth);
        BigDecimal yearVal =
                (model.getValue("addupyeardepre") == null ? BigDecimal.ZERO : (BigDecimal) model.getValue("addupyeardepre"));
        // This year's depreciation may not exceed the total, so accumulated 300 with yearly 400
        // fails, while 300 with 300 passes.
        if (accumVal.compareTo(yearVal) < 0) {
            throw new KDBizException(ResManager.loadKDString("累计折旧金额不能小于本年累计折旧金额。", "FinCardImportHandler_2", "fi-fa-formplugin",
                    new Object[0]));
        }
        // 设置净额
        BigDecimal decVal = (model.getValue("decval") == null ? BigDecimal.ZERO : (BigDecimal) model.getValue("decval"));
        // Net amount subtracts the impairment provision (decval, null as zero) from net worth, for
        // example 700 - 50 = 650; a decval of 800 fails.
        BigDecimal netAmount = netWorth.subtract(decVal);
        if (netAmount.compareTo(BigDecimal.ZERO) < 0) {
            throw new KDBizException(ResManager.loadKDString("原值不能小于累计折旧与减值准备之和", "FinCardImportHandler_3", "fi-fa-formplugin",
                    new Object[0]));
        }
        model.setValue("netamount", netAmount);
        // Initial cards keep their incoming status, and every other entity type is forced to
        // status A.
        if (!"fa_initcard_fin".equalsIgnoreCase(model.getDataEntityType().getName())) {
            model.setValue("billstatus", BillStatus.A);/* 设置单据状态 */
        }
        // The auditor is copied from the creator, and createtime and auditdate share one
        // timestamp.
        model.setValue("auditor", model.getValue("creator"));/* 默认审核人 */
        Date date = new Date();
        model.setValue("createtime", date);
        model.setValue("auditdate", date);
        // 设置预计使用期间
        BigDecimal preUsingAmount = (BigDecimal) model.getValue("preusingamount");
        // Expected usage is derived only when it is empty or zero, so a non-zero imported value is
        // kept as is.
        if (preUsingAmount == null || BigDecimal.ZERO.compareTo(preUsingAmount) == 0) {
            // 查找关联的实物卡片
            QFilter filterRe = new QFilter("number", "=", model.getValue("number"));
            DynamicObject dynamicObject =
                    BusinessDataServiceHelper.loadSingle(getRealCardEntityName(), "assetcat", new QFilter[]{filterRe});
            if (StringUtils.isBlank(dynamicObject)) {
                String errorMsg = String.format(
                        ResManager.loadKDString("%s：财务卡片只能更新引入，不存在对应的财务卡片。", "FinCardImportHandler_4", "fi-fa-formplugin",
                                new Object[0]), model.getValue("number"));
                throw new KDBizException(errorMsg);
            }
            DynamicObject assetcat = dynamicObject.getDynamicObject("assetcat");

            // The policy table comes from the depreciation system of the resolved asset book, not
            // from the card.
            long depresystemId = assetBook.getDynamicObject("depresystem").getLong("id");
            DynamicObject assetPolicyEntry = getAssetPolicyEntryByBook(depresystemId, assetcat);
            String depreMethodType = "";
            // With no depreciation method, the type stays empty and the non-workload branch is
            // taken.
            Object depreMethodObj = model.getValue("depremethod");
            if (Objects.nonNull(depreMethodObj)) {
                depreMethodType = ((DynamicObject) depreMethodObj).getString("type");
            }
            // When no policy row matches the category, preusingamount stays null or zero and the
            // checker below decides.
            if (assetPolicyEntry != null) {
                Calendar ca = Calendar.getInstance();
                ca.setTime(model.getDataEntity().getDate("finaccountdate"));
                // The number of periods per year comes from the book's period type and the year of
                // the financial posting date.
                int yearPeriodType = FaBusinessImportCardThreadCacheUtil.getYearPeriodType(ca.get(Calendar.YEAR),
                        periodType.getLong("id"));
                BigDecimal expectUse = assetPolicyEntry.getBigDecimal("expectuse");
                // Type "5" uses the policy value directly; otherwise years are turned into
                // periods, for example expectuse 5 with 12 periods per year gives 60.
                if ("5".equals(depreMethodType)) {
                    model.setValue("preusingamount", expectUse); // 工作量法：直接取折旧政策的预计使用量
                } else {
                    model.setValue("preusingamount", expectUse.multiply(new BigDecimal(yearPeriodType))); // 非工作量法：预计使用年限乘以每年期间数
                }
            }
        }

        Object depreMethod = model.getValue("depremethod");
        Object workLoadUnit = model.getValue("workloadunit");
        Object preUsingAmountObj = model.getValue("preusingamount");
        Object depredAmount = model.getValue("depredamount");
        Object number = model.getValue("number");
        // The checker can report several messages, but only the first is thrown.
        Set<String> errorMsgSet = CheckFaFinCardDataUtil.checkPreUsingAmountAndDepredAmount(depreMethod, workLoadUnit,
                preUsingAmountObj, depredAmount, number);
        if (errorMsgSet.size() > 0) {
            throw new KDBizException(errorMsgSet.iterator().next());
        }
        // 校验已折旧寿命和累计折旧是否同时为0或同时不为0
        BigDecimal depreAmount =
                (model.getValue("depredamount") == null ? BigDecimal.ZERO
                        : (BigDecimal) model.getValue("depredamount"));
        // Depreciated life 0 with accumulated depreciation 300 fails here, and life 12 with
        // accumulated 0 fails in the next check.
        if (depreAmount.compareTo(BigDecimal.ZERO) == 0 && accumVal.compareTo(BigDecimal.ZERO) != 0) {
            throw new KDBizException(
                    ResManager.loadKDString("已折旧寿命和累计折旧应同时为0或同时不为0。", "FinCardImportHandler_5", "fi-fa-formplugin",
                            new Object[0]));
        }
        if (depreAmount.compareTo(BigDecimal.ZERO) != 0 && accumVal.compareTo(BigDecimal.ZERO) == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("已折旧寿命和累计折旧应同时为0或同时不为0。", "FinCardImportHandler_5", "fi-fa-formplugin",
                            new Object[0]));
        }
        // Writing the defaulted value back stores a null depredamount as 0.
        model.setValue("depredamount", depreAmount);
        model.setValue("isneeddepre", "1");

        // 设置业务期间
        Date finAccountDate = (Date) model.getValue("finaccountdate");
        // Regular cards take their period from the posting date; initial cards take the other
        // branch.
        if (!ifInitFincard()) {
            DynamicObject bizPeriod =
                    FaImportCardThreadCacheUtil.getBizPeriod(periodType.getPkValue(), finAccountDate);
            if (bizPeriod == null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                throw new KDBizException(String
                        .format(ResManager.loadKDString("财务入账日期“%s”在系统中找不到对应的期间，请维护期间后再试。", "FinCardImportHandler_6",
                                "fi-fa-formplugin", new Object[0]), dateFormat.format(finAccountDate)));
            }
            // Period and business period are set to the same period id.
            model.setValue("period", bizPeriod.get("id"));
            model.setValue("bizperiod", bizPeriod.get("id"));
            int periodNumber = bizPeriod.getInt("periodnumber");
            // In the first period of a year nothing can have depreciated this year yet, so the
            // yearly total must be zero.
            if (periodNumber == 1 && yearVal.compareTo(BigDecimal.ZERO) != 0) {
                throw new KDBizException(
                        ResManager.loadKDString("财务卡片入账日期为本年第一期，本年累计折旧必须等于0。", "FinCardImportHandler_7",
                                "fi-fa-formplugin", new Object[0]));
            }
            Date begindate = assetBook.getDynamicObject("startperiod").getDate("begindate");
            // The posting date may not fall before the begin date of the book's start period or of
            // its current period.
            if (finAccountDate.compareTo(begindate) < 0) {
                throw new KDBizException(
                        ResManager.loadKDString("财务卡片入账日期不能早于账簿启用期间的开始日期。", "FinCardImportHandler_8",
                                "fi-fa-formplugin", new Object[0]));
            }
            Date bookBiginDate = assetBook.getDynamicObject("curperiod").getDate("begindate");
            if (finAccountDate.compareTo(bookBiginDate) < 0) {
                throw new KDBizException(
                        ResManager.loadKDString("财务卡片入账日期不能早于账簿的当前期间的开始日期。", "FinCardImportHandler_9",
                                "fi-fa-formplugin", new Object[0]));
            }
        } else {
            // 新增的单据才清空业务期间
            boolean fromDatabase = model.getDataEntity().getDataEntityState().getFromDatabase();
            // Only records not loaded from the database have their periods cleared to id 0, so
            // updated records keep theirs.
            if (!fromDatabase) {
                model.setValue("bizperiod_id", 0L);
                model.setValue("period_id", 0L);
            }
            // Initial cards apply the first-period rule to the book's start period instead of the
            // posting date.
            int periodNumber = assetBook.getDynamicObject("startperiod").getInt("periodnumber");
            if (periodNumber == 1 && yearVal.compareTo(BigDecimal.ZERO) != 0) {
                throw new KDBizException(
                        ResManager.loadKDString("账簿启用期间为第一期，本年累计折旧必须等于0。", "FinCardImportHandler_10", "fi-fa-formplugin",
                                new Object[0]));
            }
        }
        // The end period is set to the shared maximum constant, so the card has no end period.
        model.setValue("endperiod_id", FaCardVersion2Utils.MAX_END_PERIOD);
    }

    /**
     * 获取资产类别关联的折旧政策
     *
     * @param depresystemId
     * @param assetCat
     * @return
     */
    protected DynamicObject getAssetPolicyEntryByBook(long depresystemId, DynamicObject assetCat) {
        // Returns the policy row for the card's own category if there is one; otherwise it returns
        // the nearest ancestor category, ranked by the smallest difference in longnumber length,
        // or null when none matches.
        DynamicObject dyn = null;
        dyn = BusinessDataServiceHelper.loadSingleFromCache(depresystemId,
                EntityMetadataCache.getDataEntityType("fa_depresystem"));
        DynamicObjectCollection entrysDOC = dyn.getDynamicObjectCollection("assetpolicy_entry");
        DynamicObject selectedRow = null;
        // The sentinel 999 lets the first ancestor row win; because the comparison is strict, the
        // earlier row is kept on ties.
        int index = 999;
        for (int i = 0; i < entrysDOC.size(); i++) {
            DynamicObject wholeRow = entrysDOC.get(i);
            DynamicObject rowAssetCat = (DynamicObject) wholeRow.get("assetcat");
            String cardAssetNumber = assetCat.getString("longnumber");
            String rowAssetCatNumber = rowAssetCat.getString("longnumber");
            if (AssetPolicyUtil.isSelfOrAncestor(cardAssetNumber, rowAssetCatNumber)) {
                // For example, card "01.02.03" against rows "01" (difference 6) and "01.02"
                // (difference 3) selects "01.02", and an exact match returns at once.
                int differenceLength = cardAssetNumber.length() - rowAssetCatNumber.length();
                if (differenceLength == 0) {
                    selectedRow = wholeRow;
                    return selectedRow;
                } else if (differenceLength < index) {
                    index = differenceLength;
                    selectedRow = wholeRow;
                }
            }
        }
        return selectedRow;
    }

    /**
     * Hook with no checks here; it runs after the book lookup so subclasses can reject the book.
     */
    protected void verifyAssetBook(BillModel model, DynamicObject assetBook) {
    }

    protected String getEntityName() {
        return "fa_card_fin";
    }

    /**
     * Entity used to find the physical card whose category sets the expected usage.
     */
    protected String getRealCardEntityName() {
        return "fa_card_real";
    }

    /**
     * Returning false sends setDefaultValue through the regular-card period branch.
     */
    protected boolean ifInitFincard() {
        return false;
    }

    /**
     * Org and depreciation use are both required, and the book is found by their ids through the
     * import thread cache.
     */
    private DynamicObject getAssetBook4Import(BillModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            throw new KDBizException(
                    ResManager.loadKDString("组织不能为空。", "FinCardImportHandler_11", "fi-fa-formplugin", new Object[0]));
        }
        DynamicObject depreuse = (DynamicObject) model.getValue("depreuse");
        if (depreuse == null) {
            throw new KDBizException(
                    ResManager.loadKDString("折旧用途不能为空。", "FinCardImportHandler_12", "fi-fa-formplugin", new Object[0]));
        }
        DynamicObject assetBook =
                FaImportCardThreadCacheUtil.getAssetBook(org.get("id"), depreuse.get("id"));
        if (assetBook == null) {
            throw new KDBizException(ResManager.loadKDString("“组织”和“折旧用途”对应的资产账簿不存在。", "FinCardImportHandler_13",
                    "fi-fa-formplugin", new Object[0]));
        }
        verifyAssetBook(model, assetBook);
        return assetBook;
    }

}
