/*
 * List-page plugin for lease initialization records. After every data bind it hides two toolbar
 * buttons and registers a shift+m shortcut with the client, and the shortcut's custom event shows
 * the buttons again. A rebind hides them once more. One button runs two period upgrades in
 * LeaseUtil. The other copies each selected record's organization main-book current period into
 * that record, unless the record's start period comes later. The list refreshes after
 * initialization or de-initialization operations and after the sync.
 */
package kd.fi.fa.formplugin.lease;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.formplugin.FaFilterList;

public class FaLeaseInitListPlugin extends FaFilterList {

    private static final String UPGRADEPERIODBTN = "btn_upperiod";
    private static final String SYNC_MAIN_BOOK_CUR_PERIOD = "syncmainbookcurperiod";

    /**
     * The same two keys are hidden in setShortCuts and shown again in customEvent, so the two
     * calls stay in step.
     */
    private static final String[] HIDE_BTN = {UPGRADEPERIODBTN, SYNC_MAIN_BOOK_CUR_PERIOD};

    /**
     * 刷新列表
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only these two operation keys trigger a refresh, so other operations leave the list as
        // it is.
        if ("leaseinitialization".equals(operateKey) || "leasedeinitialization".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setShortCuts();
    }

    private void setShortCuts() {
        // Runs on every bind, so buttons revealed by the shortcut are hidden again by any rebind.
        getView().setVisible(Boolean.FALSE, HIDE_BTN);

        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);
        final IFormView formView = this.getView();
        final IClientViewProxy clientViewProxy =
                formView.getService(IClientViewProxy.class);
        // The client action payload is an array that wraps the array of shortcut items, one keyUp
        // item here.
        final JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            // The event args must equal this exact string; any other key report leaves the buttons
            // hidden.
            if ("[16,77]".equals(key)) {
                getView().setVisible(true, new String[] {UPGRADEPERIODBTN, SYNC_MAIN_BOOK_CUR_PERIOD});
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (UPGRADEPERIODBTN.equals(evt.getItemKey())) {
            // Both upgrades run in this order, with no selection needed, before the success notice
            // is shown.
            LeaseUtil.upgradeRentSettlePeriod();
            LeaseUtil.upgradeLeaseInterestDetailPeriod();
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("更新摊销期间成功。", "FaLeaseInitListPlugin_0", "fi-fa-formplugin"));
        } else if (SYNC_MAIN_BOOK_CUR_PERIOD.equals(evt.getItemKey())) {
            ListSelectedRowCollection selectedRowIds = ((IListView)this.getView()).getSelectedRows();
            // An empty selection stops here with a tip, before anything is loaded or saved.
            if (selectedRowIds.isEmpty()) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("请先选择数据。", "FaLeaseInitListPlugin_1", "fi-fa-formplugin"));
                return;
            }
            // The set drops duplicate primary keys before loading.
            Set<Object> pks = new HashSet<>(selectedRowIds.size());
            for (ListSelectedRow selectedRowId : selectedRowIds) {
                pks.add(selectedRowId.getPrimaryKeyValue());
            }
            DynamicObject[] leaseInits = BusinessDataServiceHelper.load(pks.toArray(),
                    MetadataServiceHelper.getDataEntityType("fa_lease_init"));
            Set<Long> orgIds = Arrays.stream(leaseInits).map(v -> v.getLong(Fa.id("org")))
                    .collect(Collectors.toSet());
            DynamicObjectCollection mainBooks =
                    QueryServiceHelper.query("fa_assetbook", Fa.comma("org", "curperiod"),
                            new QFilter[] {new QFilter("org", "in", orgIds),
                                    new QFilter("ismainbook", "=", true)});
            // Collectors.toMap throws IllegalStateException if one organization has more than one
            // main book in the query result.
            Map<Long, Long> org2CurPeriodMap = mainBooks.stream()
                    .collect(Collectors.toMap(v -> v.getLong("org"), v -> v.getLong("curperiod")));
            List<String> orgNames = new ArrayList<>(leaseInits.length);
            for (DynamicObject leaseInit : leaseInits) {
                long orgId = leaseInit.getLong(Fa.id("org"));
                Long curPeriodId = org2CurPeriodMap.get(orgId);
                // Records whose organization has no main book are left unchanged and are not named
                // in the failure message.
                if (curPeriodId == null) {
                    continue;
                }
                long startPeriodId = leaseInit.getLong(Fa.id("startperiod"));
                // Period ids are compared as longs. With start 5 and current 3, the organization
                // name is recorded and curperiod is not set. With start 3 and current 5, curperiod
                // becomes 5.
                if (startPeriodId > curPeriodId) {
                    orgNames.add(leaseInit.getString(Fa.dot("org", "name")));
                } else {
                    leaseInit.set(Fa.id("curperiod"), curPeriodId);
                }
            }
            // All loaded records are saved, including those skipped or rejected above, which still
            // hold their loaded values.
            SaveServiceHelper.save(leaseInits);
            // Names are joined with the enumeration comma. An organization appears once per
            // rejected record, so it can repeat.
            if (!orgNames.isEmpty()) {
                this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("以下核算组织租赁初始化启用期间晚于主账簿当前期间，同步失败：%s。",
                        "FaLeaseInitListPlugin_2", "fi-fa-formplugin"),
                    String.join("、", orgNames)));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("同步主账簿的“当前期间”成功。",
                    "FaLeaseInitListPlugin_3", "fi-fa-formplugin"));
            }
            // Refreshes so the list shows the saved current periods.
            this.getView().invokeOperation("refresh");
        }
    }
}
