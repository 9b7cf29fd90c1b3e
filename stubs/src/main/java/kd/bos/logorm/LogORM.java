// Stand-in for the host platform (kd.bos): queries on log entities (latest first).
package kd.bos.logorm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.Query;
import kd.bos.orm.query.QFilter;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    /** Rows newest first; top > 0 keeps that many (the second number is not used). */
    public DynamicObjectCollection query(String entityName, String fields, QFilter[] filters, int top, int unused) {
        return ORM.toRows(entityName, Query.select(entityName, fields, filters, "id desc", top));
    }
}
