/*
 * Lets FaFormPermissionUtil set the filter defaults and limit the filter's F7 choices on the
 * repair application admin list, using this page's id.
 */
package kd.fi.fa.formplugin.repair;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.fa.utils.FaFormPermissionUtil;

public class FaRepairApplyAdminListPlugin extends AbstractListPlugin {

    //设置过滤条件默认值
    @Override
    public void filterContainerInit(FilterContainerInitArgs filtercontainerinitargs) {
        super.filterContainerInit(filtercontainerinitargs);
        // The page id lets the utility set its default filter values for this list view.
        FaFormPermissionUtil.setDefaultValuesForAssetManageV2(this.getView().getPageId(), filtercontainerinitargs);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        // The "fa_apply_repair_admin" key names the entity whose permission rules restrict the F7
        // choices.
        FaFormPermissionUtil.filterContainerBeforeF7SelectV2(e, this.getView().getPageId(), "fa_apply_repair_admin");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }
}
