// Stand-in for the host platform (kd.bos): the licence service. No licence is held here: every check is refused.
// The product's mode and version come from the data held (first row of bos_productinfo; none: mode 0, version "").
package kd.bos.servicehelper.license;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String entityNum, Long userId) {
        return new LicenseCheckResult(false, null);
    }

    /** 3 = constellation (grouped licences). */
    public static int getModeType() {
        DynamicObject product = product();
        return product == null ? 0 : product.getInt("modetype");
    }

    public static String getProductVersion() {
        DynamicObject product = product();
        return product == null || product.getString("version") == null ? "" : product.getString("version");
    }

    private static DynamicObject product() {
        return QueryServiceHelper.queryOne("bos_productinfo", "modetype,version", new QFilter[0]);
    }
}
