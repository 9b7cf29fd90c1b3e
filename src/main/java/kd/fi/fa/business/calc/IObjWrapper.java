/*
 * Field read/write contract by key, implemented by the data-model and data-object wrappers.
 */
package kd.fi.fa.business.calc;

/**
 * 计算时读写单据字段的统一入口（界面数据模型或数据包）
 */
public interface IObjWrapper {

    Object getValue(String key);

    void setValue(String key, Object value);
}
