/*
 * Supports a batch-edit form where workload rows are entered against real cards. On new data it
 * sets the org, then the depreciation use, then the current period and date. The real-card filter
 * offers only used cards not already entered in the workload grid. After a successful batchsave it
 * returns true to the parent, clears the changed flag and closes the view.
 */
package kd.fi.fa.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaBizUtils;

public class FaWorkLoadBatchEditPlugin extends AbstractWorkLoadPlugin {
    private static final String BATCH_SAVE = "batchsave";
    /**
     * Page-cache marker so the org is taken from the show parameter only once per page, even if
     * new data is created again.
     */
    private static final String CACHE_FIRST_LOAD = "cache_first_load";

    @Override
    protected QFilter getRealCardFilter() {
        //获取实物卡片id
        Set<Long> realCardIds = super.getUsedRealCardId();

        //获取单据已录入的工作量实物卡片
        DynamicObjectCollection entry = getModel().getEntryEntity("workloadentry");
        Set<Long> selectedRealCardIds = new HashSet<>(16);
        for (DynamicObject row : entry) {
            DynamicObject realCard = row.getDynamicObject("realcard");
            // Rows without a real card add nothing to the exclusion set.
            if (realCard == null) {
                continue;
            }
            long realCardId = realCard.getLong("id");
            selectedRealCardIds.add(realCardId);
        }

        //剔除已选的实物卡片id
        realCardIds.removeAll(selectedRealCardIds);

        //返回实物卡片过滤条件
        return new QFilter("id", "in", realCardIds);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Must run before setDepreUse, whose fallback reads the org value.
        setOrg();
        setDepreUse();
        super.setCurPeriodAndDate();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (BATCH_SAVE.equals(operateKey) && args.getOperationResult().isSuccess()) {
            getView().returnDataToParent(true);
            // Clearing the changed flag first means the close is not treated as leaving unsaved
            // edits.
            getModel().setDataChanged(false);
            getView().close();
        }
    }

    private void setOrg() {
        if (getPageCache().get(CACHE_FIRST_LOAD) != null) {
            return;
        }

        //根据传入参数设置组织
        FormShowParameter param = getView().getFormShowParameter();
        String orgIdStr = (String) param.getCustomParam("orgId");
        if (StringUtils.isNotBlank(orgIdStr)) {
            // A non-numeric orgId makes Long.parseLong throw NumberFormatException.
            long orgId = Long.parseLong(orgIdStr);
            getModel().setValue("org", orgId);
        }
        getPageCache().put(CACHE_FIRST_LOAD, "true");
    }

    private void setDepreUse() {
        FormShowParameter param = getView().getFormShowParameter();
        String depreUseIdStr = (String) param.getCustomParam("depreUseId");
        if (StringUtils.isNotBlank(depreUseIdStr)) {
            long depreUseId = Long.parseLong(depreUseIdStr);
            getModel().setValue("depreuse", depreUseId);
        } else {
            // Needs the org to be set by this point, usually by setOrg.
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            long orgId = org.getLong("id");
            DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(orgId);
            if (mainBook == null) {
                throw new KDBizException(ResManager.loadKDString("请先设置主账簿折旧用途。", "FaWorkLoadBatchEditPlugin_0",
                        "fi-fa-formplugin", new Object[0]));
            }
            long depreUseId = mainBook.getLong("depreuse");
            getModel().setValue("depreuse", depreUseId);
        }
    }
}
