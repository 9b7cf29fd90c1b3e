// Stand-in for the host platform (kd.bos): features switched off in the product (the black list), from the data held (bos_blackfeature).
package kd.bos.servicehelper.productsetting;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProductSettingServiceHelper {

    public static boolean hasBlackFeature(String appNumber, String feature) {
        return QueryServiceHelper.exists("bos_blackfeature",
                new QFilter[]{new QFilter("app", "=", appNumber), new QFilter("feature", "=", feature)});
    }
}
