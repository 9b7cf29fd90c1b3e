/*
 * Picks a department from a user's job entries: the first main job's department, or else the first
 * part-time one, skipping jobs without a department.
 */
package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 用户相关工具
 */
public class FaUserUtil {

    /**
     * 用户任职分录中第一个部门（优先非兼职任职）
     */
    public static DynamicObject getFirstDeptment(DynamicObject user) {
        if (user == null) {
            return null;
        }
        DynamicObjectCollection posts = user.getDynamicObjectCollection("entryentity");
        DynamicObject firstDept = null;
        for (DynamicObject post : posts) {
            DynamicObject dept = post.getDynamicObject("dpt");
            if (dept == null) {
                continue;
            }
            // A main job returns at once even if a part-time job came earlier; e.g. part-time A
            // followed by main B gives B.
            if (!post.getBoolean("ispartjob")) {
                return dept;
            }
            if (firstDept == null) {
                firstDept = dept;
            }
        }
        return firstDept;
    }
}
