/*
 * Plain holder of a status flag, error text, one result object and a string set.
 */
package kd.fi.fa.formplugin.importhandler;

import java.util.Set;

// 引入校验结果
class CheckResult {

    boolean Status;
    String ErrStr;
    Object Data;
    Set<String> Data1;
}
