// Stand-in for the host platform (kd.bos): lists the fields of an entity that a filter grid offers.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;

public class EntityTypeUtil {

    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType, boolean onlyHead) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntityType type : entityType.getAllEntities().values()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof EntryProp) && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                    String name = type == entityType ? p.getName() : type.getName() + "." + p.getName();
                    // a reference is filtered by its number and its name
                    for (String sub : p instanceof BasedataProp && !(p instanceof ItemClassProp) ? new String[] {".number", ".name"} : new String[] {""}) {
                        Map<String, Object> column = new HashMap<>();
                        column.put("fieldName", name + sub);
                        column.put("fieldCaption", p.getDisplayName().getLocaleValue() + sub);
                        columns.add(column);
                    }
                }
            }
            if (onlyHead) {
                break;
            }
        }
        return columns;
    }
}
