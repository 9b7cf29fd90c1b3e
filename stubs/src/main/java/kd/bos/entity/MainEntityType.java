// Stand-in for the host platform (kd.bos): the type of a bill, base data or form, read from its metadata file, with its entries, plug-ins and operations.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class MainEntityType extends EntityType {
    private String mainOrg;
    private String nameProperty = "name";
    private final Map<String, List<String>> plugins = new LinkedHashMap<>();
    private final Map<String, String> operations = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** Every field of the header and of all entries, by name (entries themselves left out). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof EntryProp) || p instanceof MulBasedataProp) {
                    fields.putIfAbsent(p.getName(), p);
                }
            }
        }
        return fields;
    }

    /** The header and every entry (sub-entries too), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collect(this, entities);
        return entities;
    }

    private static void collect(EntityType type, Map<String, EntityType> entities) {
        entities.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                collect((EntityType) item, entities);
            }
        }
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    /** The plug-in classes of the form opened as a bill, list, form or mobile form. */
    public List<String> getPlugins(String kind) {
        return plugins.getOrDefault(kind, Collections.emptyList());
    }

    public void setPlugins(String kind, List<String> classNames) {
        plugins.put(kind, new ArrayList<>(classNames));
    }

    /** Operation key to operation type (save, submit, audit, unaudit, delete, or a key the module runs itself). */
    public Map<String, String> getOperations() {
        return operations;
    }
}
