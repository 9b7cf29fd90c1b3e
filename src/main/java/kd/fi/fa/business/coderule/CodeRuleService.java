/*
 * Checks whether a bill type has an enabled coding rule for an organization. getInstance takes the
 * entity name from the bill's data type and parses the org id string. isExistRule then queries the
 * enabled rules for that entity and looks at each rule's org.
 */
package kd.fi.fa.business.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

// 单据的编码规则
public class CodeRuleService {

    private final String entityNumber;
    private final long orgId;

    private CodeRuleService(String entityNumber, long orgId) {
        this.entityNumber = entityNumber;
        this.orgId = orgId;
    }

    public static CodeRuleService getInstance(DynamicObject bill, String orgId) {
        // Long.parseLong throws NumberFormatException for a null or non-numeric org id.
        return new CodeRuleService(bill.getDataEntityType().getName(), Long.parseLong(orgId));
    }

    // 单据在该组织下（或不分组织）有启用的编码规则
    public boolean isExistRule() {
        QFilter[] filters = new QFilter[] {new QFilter("bizobject", QCP.equals, entityNumber),
                new QFilter("enable", QCP.equals, true)};
        // Returns at the first rule whose org matches, so any number of further rules is ignored.
        for (DynamicObject rule : QueryServiceHelper.query("bos_coderule", "org", filters)) {
            long ruleOrg = rule.getLong("org");
            if (ruleOrg == 0L || ruleOrg == orgId) {
                return true;
            }
        }
        return false;
    }
}
