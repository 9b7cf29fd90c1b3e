/*
 * Adapts a DynamicObject to IObjWrapper by passing reads and writes straight to its get and set,
 * so calculation code such as LeaseContractCal can run on a bare data object.
 */
package kd.fi.fa.business.calc;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 以数据包为载体的取值/赋值包装，供计算类在无界面时使用
 */
public class DynamicObjectWrapper implements IObjWrapper {
    private final DynamicObject dataEntity;

    public DynamicObjectWrapper(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }
}
