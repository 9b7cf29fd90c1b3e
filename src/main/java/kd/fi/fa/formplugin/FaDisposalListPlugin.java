/*
 * List of disposal bills that does three things. It hides one toolbar item when opened under the
 * app id "dhc", limits org choices in the filter panel to permitted orgs with enabled books, and
 * turns clicks on the clear bill number column into opening that clear bill. On a click it finds
 * the clicked row's bill and entry keys, queries the disposal for that entry's clear bill id, and
 * shows the clear bill read-only in a new main tab.
 */
package kd.fi.fa.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaFormPermissionUtil;

/**
 * 处置单列表
 */
public class FaDisposalListPlugin extends AbstractListPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setVocherBtn();
    }

    /**
     * 根据打开页面的AppId决定是否显示生成凭证按钮
     */
    private void setVocherBtn() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
       if(formShowParameter!=null){
           String appId=formShowParameter.getAppId();
           // Any other app id, or a missing show parameter, leaves "baritemap2" visible.
           if("dhc".equals(appId)){
               this.getView().setVisible(false, "baritemap2");
           }
       }
    }

    /**
     * 列表超链事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if ("clearbill_clearbill_billno".equalsIgnoreCase(fieldName)) {
            int rowIndex = args.getRowIndex();
            // Cancelling stops the default hyperlink handling, so only the clear bill form opens.
            args.setCancel(true);
            showClearForm(rowIndex);
        }
    }

    /**
     * 过滤面板初始化权限控制
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        FaFormPermissionUtil.filterContainerInitV2(args, this.getPageCache(), this.getView().getPageId());
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();
        // All three org filter columns get the same id-in restriction, because each of them
        // selects from the org list.
        if ("org.id".equals(field) || "org.number".equals(field) || "org.name".equals(field)) {
            List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_disposal");
            args.getQfilters().add(new QFilter("id", "in", orgIds));
        }
    }

    private void showClearForm(int rowIndex) {
        BillList billList = (BillList) this.getControl("billlistap");
        // The row index comes from the click event and points into the current row collection. The
        // entry key picks out the exact detail line in a bill that has several lines.
        Object entryId = billList.getCurrentListAllRowCollection().get(rowIndex).getEntryPrimaryKeyValue();
        Object disposalId = billList.getCurrentListAllRowCollection().get(rowIndex).getPrimaryKeyValue();

        QFilter idFilter = new QFilter("id", "=", disposalId);
        // Filtering on both the bill id and the detail entry id makes queryOne return the clicked
        // line, so the clear bill read below belongs to that line.
        QFilter entryFilter = new QFilter("detail.id", "=", entryId);
        DynamicObject disposal = QueryServiceHelper.queryOne("fa_disposal", "id,detail,detail.clearbill.clearbill", new QFilter[]{idFilter, entryFilter});

        Long clearbillId = disposal.getLong("detail.clearbill.clearbill");

        showSingleBillForm(this.getView(), "fa_clearbill", clearbillId, ShowType.MainNewTabPage);
    }

    private void showSingleBillForm(IFormView view, String entityName, Object pk, ShowType showType) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entityName);
        param.setPkId(pk);
        param.getOpenStyle().setShowType(showType);
        // VIEW status opens the clear bill read-only.
        param.setStatus(OperationStatus.VIEW);
        view.showForm(param);
    }
}
