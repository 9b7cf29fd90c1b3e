/*
 * Rewrites the query filters of a list so that filters on billno and cardno run against the clear
 * bill's billno and the real card's billno.
 */
package kd.fi.fa.formplugin.restartrealbill;

import java.util.List;
import java.util.Objects;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 清理明细 F7 列表过滤字段映射
 */
public class FaClearBasedataF7Plugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // 移除掉所有 null 的值
        qFilters.removeIf(Objects::isNull);
        // The filters are changed in place on the event's own list, and any property other than
        // the two exact names is left as it is.
        for (QFilter qFilter : qFilters) {
            if (qFilter.getProperty().equals("billno")) {
                qFilter.__setProperty("clearbill.billno");
            } else if (qFilter.getProperty().equals("cardno")) {
                // For example, a filter on cardno becomes a filter on realcard.billno.
                qFilter.__setProperty("realcard.billno");
            }
        }
    }
}
