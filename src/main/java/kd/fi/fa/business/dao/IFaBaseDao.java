package kd.fi.fa.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 实体数据访问
 */
public interface IFaBaseDao {

    /**
     * @param selectFields 查询字段
     * @param filterOrPk   过滤条件（QFilter 或 QFilter[]）或主键
     */
    DynamicObject[] query(String selectFields, Object filterOrPk);

    DynamicObject queryOne(String selectFields, Object filterOrPk);

    /** 按条件加载完整数据包 */
    DynamicObject[] query(QFilter[] filters);
}
