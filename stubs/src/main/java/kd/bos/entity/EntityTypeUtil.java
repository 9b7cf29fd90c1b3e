// Stand-in for the host platform (kd.bos): lists the fields of an entity that a filter grid offers.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {

    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType, boolean onlyHead) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntityType type : entityType.getAllEntities().values()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof EntryProp) && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                    Map<String, Object> column = new HashMap<>();
                    column.put("fieldName", type == entityType ? p.getName() : type.getName() + "." + p.getName());
                    column.put("fieldCaption", p.getDisplayName().getLocaleValue());
                    columns.add(column);
                }
            }
            if (onlyHead) {
                break;
            }
        }
        return columns;
    }
}
