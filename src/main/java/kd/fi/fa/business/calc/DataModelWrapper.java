/*
 * Adapts a form data model to IObjWrapper, so that every get and set goes through the model's
 * getValue and setValue.
 */
package kd.fi.fa.business.calc;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 界面数据模型：赋值会触发界面的值改变事件
 */
public class DataModelWrapper implements IObjWrapper {

    private final IDataModel model;

    public DataModelWrapper(IDataModel model) {
        this.model = model;
    }

    @Override
    public Object getValue(String key) {
        return model.getValue(key);
    }

    @Override
    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }
}
