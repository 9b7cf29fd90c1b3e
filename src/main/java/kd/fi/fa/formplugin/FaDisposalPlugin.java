/*
 * Edit form for an asset disposal bill whose detail lines are filled from clear detail records
 * picked in a modal list. The "addrow" toolbar item builds an id-in filter of eligible clear
 * detail entries and opens the picker with the "callbackclear" callback. closedCallBack then
 * queries the picked records, rejects any whose clear bill came from a merge, and adds one detail
 * row per record in a single batch. A new bill gets its base currency from the org's accounting
 * system. The org field only offers permitted orgs, and the voucher button is hidden when the form
 * is opened under the app id "dhc".
 */
package kd.fi.fa.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.constants.FaDisposal;
import kd.fi.fa.business.enums.ClearBizStatus;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaUtils;

/**
 * 资产处置编辑插件
 */
public class FaDisposalPlugin extends AbstractFormPlugin {
    private static final String KEY_ADDROW = "addrow";
    /**
     * 清理回调Tag
     */
    private static final String CALLBACK_CLEAR = "callbackclear";
    /**
     * 资产处置单工具栏
     */
    private static final String KEY_MAIN_DISPOSAL_TOOLBARAP = "main_disposal_toolbarap";

    private static Log log = LogFactory.getLog(FaDisposal.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(KEY_MAIN_DISPOSAL_TOOLBARAP);
        //增加组织过滤权限
        OrgEdit orgF7 = this.getControl("org");
        orgF7.addBeforeF7SelectListener(this::beforeOrgSelect);
    }

    private void beforeOrgSelect(BeforeF7SelectEvent evt) {
        // Org choices are limited to orgs that have an enabled book and permission on fa_disposal
        // for the given permission item id.
        List<Long> orgs = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(
                this.getView().getPageId(),
                "fa_disposal",
                "47156aff000000ac");

        QFilter qFilter = new QFilter("id", "in", orgs);
        // The cast holds because the org F7 opens a list form; adding to that list's filters
        // narrows the orgs that can be picked.
        List<QFilter> filters =  ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        filters.add(qFilter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (KEY_ADDROW.equals(evt.getItemKey())) {
            showClear();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        // The currency depends on the org already set on the new bill, so this runs after the
        // default data is created.
        setCurrency();

    }

    /**
     * 表单加载数据完成后的处理逻辑
     *
     * @param e 事件对象。通过此对象可以获取到事件触发时的相关信息。
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setVocherBtn();
    }

    private void setVocherBtn() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter != null) {
            String appId = formShowParameter.getAppId();
            if ("dhc".equals(appId)) {
                this.getView().setVisible(false, "generatevoucher");
            }
        }
    }


    /**
     * 显示清理明细列表选择框
     */
    private void showClear() {
        // The true argument opens the list for multiple selection, so several clear details can be
        // added in one pass.
        ListShowParameter para = ShowFormHelper.createShowListForm("fa_cleardetail_base", true);
        para.setCloseCallBack(new CloseCallBack(this, CALLBACK_CLEAR));
        // 按组织、状态、日期范围等条件过滤可选的清理明细
        QFilter filter = getSelectFilter();
        para.getListFilterParameter().getQFilters().add(filter);
        para.setHasRight(true);
        para.getOpenStyle().setShowType(ShowType.Modal);
        // The form id is replaced after creation, so the picker uses the fa_cleardetail_listf7
        // layout while still listing fa_cleardetail_base.
        para.setFormId("fa_cleardetail_listf7");
        getView().showForm(para);
    }

    private QFilter getSelectFilter() {
        // The org must already be filled in, because its id is read without a null check.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        long orgId = org.getLong("id");
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(orgId,
                Fa.comma(new String[]{"depreuse", "periodtype"}));
        // The main book supplies both the depreciation use and the period type. Without it no
        // candidate list can be built, so the user gets an error instead of the picker.
        if (mainBook == null) {
            throw new KDBizException(ResManager.loadKDString("当前核算组织没有主账簿", "FaDisposalPlugin_0", "fi-fa-formplugin", new Object[0]));
        }
        long depreUseId = mainBook.getLong("depreuse");
        //获取期间范围
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        DynamicObject periodDynamic =
                FaUtils.getPeriodByDate(bizDate, mainBook.getLong("periodtype"));
        // Entries dated up to the end of the period that holds the bill's business date qualify. A
        // later date in the same period is still allowed, but a date in the next period is not.
        Date endDate = periodDynamic.getDate("enddate");
        //查找已经选择的清理单
        DynamicObjectCollection detailEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("detail");
        // Detail rows without a clear bill are skipped, and only the ids of the clear bills they
        // reference are gathered.
        Set<Long> selectClearDetail = detailEntry.stream().filter(v -> v.get("clearbill") != null)
                .map(v -> v.getDynamicObject("clearbill").getLong("id")).collect(Collectors.toSet());

        // A candidate must be audited (status C), not come from a merge or split source, be in the
        // same org and depreciation use, still be ready for disposal, and not match an id gathered
        // above.
        QFilter[] filters = {
                new QFilter("clearbill.org", "=", orgId),
                new QFilter("clearbill.billstatus", "=", BillStatus.C),
                new QFilter("clearbill.clearsource", "not in", getUnDisposalClearSrc()),
                new QFilter("bizdate", "<=", endDate),
                new QFilter("depreuse", "=", depreUseId),
                new QFilter("entrysid", "not in", selectClearDetail),
                new QFilter("bizstatus", "=", ClearBizStatus.READY.name())

        };
        DataSet clearEntryDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "fa_cleardetail_base",
                        "entrysid",
                        filters,
                        null
                );
        // The ids are collected first, so the picker gets a plain id-in filter instead of the
        // multi-condition query.
        Set<Long> clearEntryPkSet = new HashSet<>(16);
        for (Row row : clearEntryDataSet) {
            clearEntryPkSet.add(row.getLong("entrysid"));
        }

        log.info("rangeList:" + selectClearDetail);
        // If nothing qualifies, the set is empty and the picker lists no rows.
        return new QFilter("entrysid", "in", clearEntryPkSet);
    }

    private Set<String> getUnDisposalClearSrc() {
        Set<String> unDisposalClearSrc = new HashSet<>(8);

        // 合并单
        unDisposalClearSrc.add(FaClearSourceEnum.MERGE.name());
        // 拆分单
        unDisposalClearSrc.add(FaClearSourceEnum.SPLIT.name());

        return unDisposalClearSrc;
    }

    /**
     * 关闭回调事件
     *
     * @param evt 回调事件对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // Other callbacks, and closing the picker with nothing selected, leave the bill unchanged.
        if (returnData != null && CALLBACK_CLEAR.equals(evt.getActionId())) { // 清理回调
            ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
            if (returnDataList != null && returnDataList.size() > 0) {
                Set<Object> clearPKSet = getReturnClearPKSet(returnDataList);
                DynamicObjectCollection clearinfo = getClearInfo(clearPKSet);

                // The check runs before any row is created, so a single merge-sourced record
                // rejects the whole selection.
                checkClearBill4MergeSource(clearinfo);

                setValues(clearinfo);
            }
        }
    }

    private void checkClearBill4MergeSource(DynamicObjectCollection clearDetailBases) {
        if (CollectionUtils.isNotEmpty(clearDetailBases)) {
            // Bill numbers go into a set, so several picked details from the same merge bill are
            // named only once. For bills A and B the message lists "A, B" in set order.
            Set<String> invalidClearBills = new HashSet<>(clearDetailBases.size());

            clearDetailBases.stream().forEach(t -> {
                if (FaClearSourceEnum.MERGE.name().equals(t.getString("clearbill.clearsource"))) {
                    invalidClearBills.add(t.getString(Fa.dot(new String[]{"clearbill", "billno"})));
                }
            });

            if (CollectionUtils.isNotEmpty(invalidClearBills)) {
                throw new KDBizException(String.format(ResManager.loadKDString("清理单[%s]由合并单产生，不允许做资产处置。", "FaDisposalPlugin_1", "fi-fa-formplugin", new Object[0]),
                        invalidClearBills.stream().collect(Collectors.joining(", "))));
            }
        }
    }






    /**
     * 获取返回的清理单PK集合
     **/
    private Set<Object> getReturnClearPKSet(ListSelectedRowCollection selectlist) {
        Set<Object> clearIds = new HashSet<>();
        for (ListSelectedRow row : selectlist) {
            clearIds.add(row.getPrimaryKeyValue());
        }
        return clearIds;
    }

    private DynamicObjectCollection getClearInfo(Set<Object> clearPKSet) {
        String selectfields = "id,realcard,clearbill.clearsource,clearbill.billno";
        DynamicObjectCollection clearInfo = QueryServiceHelper.query("fa_cleardetail_base", selectfields, new QFilter[]{new QFilter("id", "in", clearPKSet)});
        return clearInfo;
    }

    /**
     * 设置分录值
     *
     * @param clearinfo
     */
    private void setValues(DynamicObjectCollection clearinfo) {
        final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The model stays in init mode for the whole batch and leaves it afterwards; updateView
        // then redraws the detail grid once.
        model.beginInit();
        final TableValueSetter setter = new TableValueSetter("clearbill");
        // Setter rows are numbered from 0 in query order, so three records fill rows 0, 1 and 2
        // and create three detail rows.
        int index = 0;
        for (DynamicObject dynamicObject : clearinfo) {
            // The detail's clearbill field receives the id of the clear detail record, with that
            // record's real card set next to it.
            setter.set("clearbill", dynamicObject.getLong("id"), index);
            setter.set("realcard", dynamicObject.getLong("realcard"), index);
            index++;
        }
        final String key = "detail";
        model.batchCreateNewEntryRow(key, setter);
        model.endInit();
        this.getView().updateView(key);
    }


    private void setCurrency() {
        Object org = this.getModel().getValue("org");
        if (org != null) {
            QFilter orgFilter = new QFilter("baseacctorg", "=", ((DynamicObject) org).getPkValue());
            // The base currency comes from the accounting system whose base accounting org is this
            // org.
            DynamicObject basecurrrency = QueryServiceHelper.queryOne("bd_accountingsys_base","basecurrrency",new QFilter[]{orgFilter});
            if (basecurrrency == null) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("获取核算组织本位币失败，请前往“核算组织本位币设置”界面进行配置。", "FaDisposalPlugin_2", "fi-fa-formplugin", new Object[0])));
                return;
            }
            Long basecurrrencyId = basecurrrency.getLong("basecurrrency");
            // A zero id leaves basecurrency unchanged.
            if (basecurrrencyId != 0) {
                this.getModel().setValue("basecurrency", basecurrrencyId);
            }

        }
    }
}
