/*
 * Builds a backup copy of a lease contract on which changes are recorded. copyValues walks the
 * source type's properties, copies plain values, and recreates entry rows recursively through
 * addNew. It skips id at every level, so the copy and its rows are left without the source keys.
 * The copy is then flagged isbak.
 */
package kd.fi.fa.business.lease.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 租赁变更工具
 */
public class LeaseChangeUtil {

    /**
     * 按原合同复制一份变更备份合同（新主键、分录新行，isbak = true），变更内容写在备份合同上
     */
    public static DynamicObject buildChangeBakContract(DynamicObject contract) {
        DynamicObject bakContract = new DynamicObject(contract.getDynamicObjectType());
        copyValues(contract, bakContract);
        bakContract.set("isbak", Boolean.TRUE);
        return bakContract;
    }

    private static void copyValues(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty prop : source.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            if ("id".equals(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                // Target rows are cleared first, so rows already on the target are not kept
                // alongside the copies.
                targetRows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copyValues(row, targetRows.addNew());
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
