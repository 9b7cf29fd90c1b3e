/*
 * Stops save and submit of asset split, clear and merge bills, from either the edit form or the
 * list, when they hold current-period business and the upgrade guide is not fully confirmed. The
 * two public entry points read the operation key and call showGuideConfirm4CurPeriodBiz. It
 * checks, in order, the operation key, the latest guide-confirmation log, the bills themselves and
 * the prompting-mode parameter. When all of these call for a prompt, it shows a Yes/No box and
 * returns true so the caller cancels. The box's listener carries CONFIRM_SHOW_UPGRADEGUIDE and the
 * plugin, so the plugin must pass its closed event to guideConfirmCallBack, which opens the guide
 * form on Yes.
 */
package kd.fi.fa.utils;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaCardVersion2Utils;
import kd.fi.fa.common.util.Fa;

/**
 * 固定资产单据（表单，列表）相关：保存/提交当期业务提示
 *
 */
public class FaFormCurPeriodBizUtils {

    private static final Log log = LogFactory.getLog(FaFormCurPeriodBizUtils.class);

    /**
     * Callback id shared by the confirm listener and guideConfirmCallBack; both must use the same
     * value for the Yes answer to open the guide.
     */
    public final static String CONFIRM_SHOW_UPGRADEGUIDE = "show_upgradeguide";

    /**
     * 【表单】数据编辑页，操作拦截，当期业务提示
     */
    public static void showGuideConfirm4EditView(BeforeDoOperationEventArgs args, IFormView view, String entityName, IFormPlugin formPlugin){
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // false makes the check use the bill currently open in the form rather than list
        // selections.
        boolean needShowConfirm = showGuideConfirm4CurPeriodBiz(view, entityName, operateKey, false, formPlugin);
        if (needShowConfirm) {
            // 阻止操作
            args.setCancel(true);
        }
    }


    /**
     * 【列表】操作拦截，当期业务提示
     */
    public static void showGuideConfirm4List(BeforeItemClickEvent evt, IFormView view, String entityName, IFormPlugin formPlugin){
        String operationKey = evt.getOperationKey();
        boolean needShowConfirm = showGuideConfirm4CurPeriodBiz(view, entityName, operationKey, true, formPlugin);
        if (needShowConfirm) {
            // 阻止操作
            evt.setCancel(true);
        }
    }


    public static void guideConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent, IFormView view) {
        // Acts only on the Yes answer to this module's own confirm box; other boxes and No are
        // ignored.
        if (CONFIRM_SHOW_UPGRADEGUIDE.equals(messageBoxClosedEvent.getCallBackId()) && "Yes".equals(messageBoxClosedEvent.getResultValue())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fa_finori_upg_guide");
            showParameter.setStatus(OperationStatus.ADDNEW);
            // 弹出卡片的样式为模态窗口，ShowType.Modal
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The guide form is opened with permission granted on the parameter.
            showParameter.setHasRight(true);
            view.showForm(showParameter);
        }
    }

    /**
     * 是否需要新增当期业务，需要引导题的确认
     */
    private static boolean showGuideConfirm4CurPeriodBiz(IFormView view, String entityName, String operateKey,
                                                           boolean isListView, IFormPlugin formPlugin) {
        // Operations other than save and submit never prompt and always proceed.
        if (operateKey.equals("submit") || operateKey.equals("save")) {
            // 检查升级引导是否已完成
            boolean guideConfirmed = checkCurPeriodGuideAllConfirmed();
            if (!guideConfirmed) {
                // 检查是否存在当期业务
                boolean hasCurPeriodBiz = checkHasCurPeriodBiz(view, entityName, isListView);
                if (hasCurPeriodBiz) {
                    // 从参数中获取当期业务场景的提示模式
                    String promptingMode = FaBillParamUtils.getStringValue(null, null, null,
                            "currentperiod.biz.prompting.mode", false);
                    // Only mode "B" prompts. With any other mode, or no value, the method falls
                    // through to false and the operation proceeds even with current-period
                    // business.
                    if ("B".equals(promptingMode)) {
                        // 若存在当期业务，显示二次确认框
                        ConfirmCallBackListener listener = new ConfirmCallBackListener(CONFIRM_SHOW_UPGRADEGUIDE, formPlugin);
                        view.showConfirm(
                                ResManager.loadKDString("请先完成财务卡片原始数据的升级指引，再进行新增当期业务。", "FaFormCurPeriodBizUtils_0", "fi-fa-formplugin"),
                                MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);

                        // true tells the calling entry point to cancel the original operation.
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 需要提交或保存当期业务，检查指引是否已经完成才能执行操作
     */
    private static boolean checkCurPeriodGuideAllConfirmed(){
        boolean guideConfirmed = true;
        LogORM logORM = LogORM.create();
        // Only the first returned operation-log entry of the guide-confirmation type is read.
        DynamicObjectCollection logList = logORM.query("fa_operation_log",
                "result_tag",
                new QFilter[]{new QFilter("optype", "=", FaOperationOpTypeEnum.UPGRADEGUIDECONFIRM.name())},
                1, 0);
        // With no such log entry, the guide counts as not confirmed.
        if (CollectionUtils.isEmpty(logList)){
            return false;
        }
        DynamicObject logObj = logList.get(0);
        String resultTag = logObj.getString("result_tag");
        if (!StringUtils.isEmpty(resultTag)) {
            // result_tag is read as a JSON array of step objects, each with a boolean "status".
            // One false step, for example [{"status":true},{"status":false}], marks the guide
            // unconfirmed. An empty array leaves it confirmed, since the loop never runs.
            List<Map<String, Object>> list = JSONArray.parseObject(resultTag, List.class);
            for (Map<String, Object> step : list) {
                Boolean status = (Boolean) step.get("status");
                if (!status) {
                    guideConfirmed = false;
                    break;
                }
            }
        } else {
            // A blank result_tag also counts as not confirmed.
            guideConfirmed = false;
        }

        return guideConfirmed;
    }

    /**
     * 是否存在当期业务
     */
    private static boolean checkHasCurPeriodBiz(IFormView view, String entityName, boolean isListView){
        // 列表取选中的单据，表单取当前单据
        List<DynamicObject> bizBillObjs = new ArrayList<>(16);
        if (isListView) {
            // On a list, the selected rows' primary keys drive a fresh load of the bills.
            ListSelectedRowCollection selectedRows = ((ListView) view).getSelectedRows();
            Object[] pks = selectedRows.getPrimaryKeyValues();
            String queryFields = null;
            // Each bill type loads only the header period and entry fields its own check reads.
            // Any other entity name leaves the field list null.
            switch (entityName) {
                case "fa_assetsplitbill":
                    queryFields = Fa.comma("splitperiod",
                            Fa.dot("assetsplitentry", "bef_fincard"));
                    break;
                case "fa_clearbill":
                    queryFields = Fa.comma("clearperiod",
                            Fa.dot("detail_entry", "isclearall"),
                            Fa.dot("detail_entry", "fincard"));
                    break;
                case "fa_mergebill":
                    queryFields = Fa.comma("org", "mergeperiod",
                            "realcard",
                            "inentryentity",
                            Fa.dot("inentryentity", "outentryentity"),
                            "OUTREALCARDMASTERID");
                    break;
                default:
                    break;
            }

            DynamicObject[] bizBillRecords = BusinessDataServiceHelper.load(entityName, queryFields,
                    new QFilter[]{new QFilter("id", "in", pks)});
            bizBillObjs.addAll(Arrays.asList(bizBillRecords));

        } else {
            // On a form, the in-memory data entity is checked, so unsaved edits are included.
            bizBillObjs.add(view.getModel().getDataEntity(true));
        }

        // Merge bills are checked as one batch against asset-book current periods, not bill by
        // bill.
        if ("fa_mergebill".equals(entityName)) {
            return checkHasCurPeriod4Merge(bizBillObjs);
        }
        // The first bill found with current-period business stops the scan; entity names without a
        // case never match.
        for (DynamicObject bizBill : bizBillObjs) {
            boolean hasCurPeriodBiz = false;
            // 唯一判断标识：资产期间=单据业务期间
            switch (entityName) {
                case "fa_assetsplitbill":
                    // 拆分当期业务
                    hasCurPeriodBiz = checkHasCurPeriod4Split(bizBill);
                    break;
                case "fa_clearbill":
                    // 部分清理当期业务
                    hasCurPeriodBiz = checkHasCurPeriod4PartClear(bizBill);
                    break;
                default:
                    break;
            }
            if (hasCurPeriodBiz) {
                return true;
            }
        }

        return false;
    }

    /**
     * 拆分单，是否存在当期业务
     */
    private static boolean checkHasCurPeriod4Split(DynamicObject splitBill){
        // 拆分期间
        Long splitPeriodId = splitBill.getLong(Fa.id("splitperiod"));

        // 拆分前财务卡片单据体
        DynamicObjectCollection befEntries = splitBill.getDynamicObjectCollection("assetsplitentry");
        for (DynamicObject befEntry : befEntries) {
            DynamicObject finDy = befEntry.getDynamicObject("bef_fincard");
            DynamicObject cardPeriod = finDy.getDynamicObject("period");

            // The Long unboxes to a numeric comparison; for example, split period 101 and a card
            // period 101 count as current business. Cards with no period are skipped.
            if (cardPeriod != null && splitPeriodId == cardPeriod.getLong("id")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 部分清理单，是否存在当期业务
     */
    private static boolean checkHasCurPeriod4PartClear(DynamicObject clearBill){
        // 期间
        long clrPeriodId = clearBill.getLong(Fa.id("clearperiod"));
        // 部分清理的清理明细
        DynamicObjectCollection clrEntries = clearBill.getDynamicObjectCollection("detail_entry");
        // Lines flagged isclearall "1" are full clears and are dropped, so only partial clears can
        // trigger the prompt.
        List<DynamicObject> partClearEntries = clrEntries.stream().
                filter(t -> !"1".equals(t.getString("isclearall")))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(partClearEntries)) {
            for (DynamicObject entry : partClearEntries) {
                DynamicObject finCard = entry.getDynamicObject("fincard");
                long addPeriodId = finCard.getLong(Fa.id("period"));
                long cardBizPeriodId = finCard.getLong(Fa.id("bizperiod"));
                // 卡片期间=单据期间=业务期间 is 当期业务
                if (addPeriodId == cardBizPeriodId && clrPeriodId == addPeriodId) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Decides whether any merge bill touches a card whose current financial version sits in its
     * book's current period, using one book query and one card query for all bills.
     */
    private static boolean checkHasCurPeriod4Merge(List<DynamicObject> mergeBills) {
        Map<String, Long> orgIdDepreuseId2CurPeriodIdMap = new HashMap<>(mergeBills.size());

        Set<Long> orgIds = new HashSet<>(mergeBills.size());
        // 这里，收集所有的实物卡片，就是包含【保留卡片】【被合并卡片】
        Set<Long> realCardIds = new HashSet<>(mergeBills.size());

        for (DynamicObject mergeBill : mergeBills) {
            // 收集财务组织 is 财务账簿
            Long orgId = mergeBill.getLong(Fa.id("org"));
            orgIds.add(orgId);

            DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
            // Only the first in-entry's out-entries supply merged cards.
            DynamicObject inEntry = inEntryEntity.get(0);
            DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");

            // 1、保留卡片，不用根据折旧范围过滤
            DynamicObject realCard = mergeBill.getDynamicObject("realcard");
            if (realCard != null) {
                realCardIds.add(realCard.getLong("id"));
            }

            // 2、被合并的卡片，不用根据折旧范围过滤
            Set<Long> outRealCardIds = outEntryEntity.stream()
                    .map(v -> v.getLong("OUTREALCARDMASTERID")).collect(Collectors.toSet());
            // The retained card and the merged cards are collected together, with no filter by
            // depreciation use.
            realCardIds.addAll(outRealCardIds);
        }

        // 查询财务账簿，组织_折旧用途为Map的key，当期期间为value
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook",
                Fa.comma("org", "depreuse",
                        "curperiod"),
                new QFilter[]{new QFilter("org", "in", orgIds),});

        for (DynamicObject book : books) {
            Long orgId = book.getLong("org");
            Long depreuseId = book.getLong("depreuse");
            Long curPeriodId = book.getLong("curperiod");

            // The key combines org and depreciation use, for example org 10 and use 2 give "10_2",
            // so each book's current period is matched to cards of the same org and use.
            String key = orgId + "_" + depreuseId;
            orgIdDepreuseId2CurPeriodIdMap.put(key, curPeriodId);
        }


        // 查询财务卡片 is 判断期间=单据期间=业务期间
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin",
                Fa.comma("org", "depreuse",
                        "period", "bizperiod"),
                new QFilter[]{
                        new QFilter("realcardmasterid", "in", realCardIds),
                        new QFilter("endperiod", "=", FaCardVersion2Utils.MAX_END_PERIOD),
                });
        for (DynamicObject finCard : finCards) {
            Long orgId = finCard.getLong("org");
            Long depreuseId = finCard.getLong("depreuse");
            long cardPeriodId = finCard.getLong("period");
            long cardBizPeriodId = finCard.getLong("bizperiod");

            String key = orgId + "_" + depreuseId;
            // The comparison uses the book's current period, not the bill's merge period.
            long mergePeriodId = orgIdDepreuseId2CurPeriodIdMap.get(key);
            // 卡片期间=单据期间=业务期间 is 当期业务
            if (cardPeriodId == cardBizPeriodId && mergePeriodId == cardPeriodId) {
                return true;
            }
        }

        return false;
    }

}
