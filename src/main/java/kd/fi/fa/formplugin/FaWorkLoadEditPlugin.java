/*
 * Limits the real card choice to the ids returned by the base class's getUsedRealCardId, through
 * an in filter.
 */
package kd.fi.fa.formplugin;

import kd.bos.orm.query.QFilter;

/**
 * 工作量单张录入（fa_workload）
 */
public class FaWorkLoadEditPlugin extends AbstractWorkLoadPlugin {

    @Override
    protected QFilter getRealCardFilter() {
        return new QFilter("id", "in", super.getUsedRealCardId());
    }
}
