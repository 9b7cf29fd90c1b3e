// Stand-in for the host platform (kd.bos): builds entity types from the metadata files (resources metadata/<entity>.json).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.UserProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            type = load(entityName);
            TYPES.put(entityName, type);
        }
        return type;
    }

    /** Whether the entity has a metadata file. */
    public static boolean exists(String entityName) {
        return TYPES.containsKey(entityName)
                || EntityMetadataCache.class.getResource("/metadata/" + entityName + ".json") != null;
    }

    /**
     * A type of the entity holding only the properties named ("field", "ref.x", "ref_id", "entry.field"), its entries
     * only when a field of theirs is named; ids (and entry seq) always. A new type, not cached.
     */
    public static MainEntityType getSubDataEntityType(String entityName, Collection<String> properties) {
        MainEntityType type = load(entityName);
        keep(type, properties, "");
        return type;
    }

    private static void keep(DynamicObjectType type, Collection<String> names, String prefix) {
        type.getProperties().removeIf(p -> {
            String name = prefix + p.getName();
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                if (names.contains(name)) {
                    return false;
                }
                keep((DynamicObjectType) ((EntryProp) p).getItemType(), names, name + ".");
                return names.stream().noneMatch(n -> n.startsWith(name + "."));
            }
            return !"id".equals(p.getName()) && !"seq".equals(p.getName())
                    && names.stream().noneMatch(n -> n.equals(name) || n.equals(name + "_id") || n.startsWith(name + "."));
        });
    }

    private static MainEntityType load(String name) {
        JSONObject json;
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException(String.format("实体 %s 的元数据不存在。", name));
            }
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        MainEntityType type = "basedata".equals(json.getString("kind")) ? new BasedataEntityType(name) : new MainEntityType(name);
        type.setAlias(json.getString("table") == null ? "t_" + name : json.getString("table"));
        if (json.getString("displayName") != null) {
            type.setDisplayName(new LocaleString(json.getString("displayName")));
        }
        addProperties(type, json, "fid");
        type.setMainOrg(json.containsKey("mainOrg") ? json.getString("mainOrg") : type.getProperty("org") != null ? "org" : null);
        if (json.getString("nameProperty") != null) {
            type.setNameProperty(json.getString("nameProperty"));
        }
        JSONObject plugins = json.getJSONObject("plugins");
        if (plugins != null) {
            plugins.keySet().forEach(kind -> type.setPlugins(kind, plugins.getJSONArray(kind).toJavaList(String.class)));
        }
        JSONObject operations = json.getJSONObject("operations");
        if (operations != null) {
            operations.forEach((key, opType) -> type.getOperations().put(key, String.valueOf(opType)));
        }
        return type;
    }

    private static void addProperties(DynamicObjectType type, JSONObject json, String pkColumn) {
        JSONObject columns = json.getJSONObject("columns") == null ? new JSONObject() : json.getJSONObject("columns");
        String idColumn = columns.containsKey("id") ? columns.getString("id") : pkColumn;
        type.registerProperty("text".equals(json.getString("pkType")) ? property(new TextProp(), idColumn, "id")
                : property(new LongProp("id"), idColumn, null));
        if (!"fid".equals(pkColumn)) {
            type.registerProperty(property(new IntegerProp(), "fseq", "seq"));
        }
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String field : fields.keySet()) {
                Object spec = fields.get(field);
                JSONObject def = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
                String kind = spec instanceof JSONObject ? def.getString("type") : String.valueOf(spec);
                DynamicProperty p = newProperty(kind, def);
                p.setName(field);
                boolean ref = p instanceof BasedataProp;
                p.setAlias(columns.containsKey(field) ? columns.getString(field) : "f" + field + (ref ? "id" : ""));
                if (def.getString("name") != null) {
                    p.setDisplayName(new LocaleString(def.getString("name")));
                }
                if (def.containsKey("default")) {
                    p.setDefValue(def.get("default"));
                }
                p.setMustInput(def.getBooleanValue("mustinput"));
                type.registerProperty(p);
                if (p instanceof MulBasedataProp) {
                    EntityType item = new EntityType(field);
                    item.setAlias(def.getString("table") == null ? type.getAlias() + "_" + field : def.getString("table"));
                    item.setParent(type);
                    item.registerProperty(property(new LongProp("id"), "fpkid", null));
                    BasedataProp base = new BasedataProp();
                    base.setBaseEntityId(((MulBasedataProp) p).getBaseEntityId());
                    item.registerProperty(property(base, "fbasedataid", "fbasedataid"));
                    ((MulBasedataProp) p).setItemType(item);
                }
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                JSONObject entryJson = entries.getJSONObject(entry);
                EntityType item = new EntityType(entry);
                item.setAlias(entryJson.getString("table") == null ? type.getAlias() + "_" + entry : entryJson.getString("table"));
                item.setParent(type);
                if (entryJson.getString("displayName") != null) {
                    item.setDisplayName(new LocaleString(entryJson.getString("displayName")));
                }
                addProperties(item, entryJson, "fid".equals(pkColumn) ? "fentryid" : "fdetailid");
                item.setDefaultRows(entryJson.getIntValue("rows"));
                EntryProp p = new EntryProp();
                p.setName(entry);
                p.setItemType(item);
                type.registerProperty(p);
            }
        }
    }

    private static DynamicProperty property(DynamicProperty p, String column, String name) {
        p.setAlias(column);
        if (name != null) {
            p.setName(name);
        }
        return p;
    }

    private static DynamicProperty newProperty(String kind, JSONObject def) {
        String arg = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : null;
        switch (kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind) {
            case "text":
                return new TextProp();
            case "combo":
            case "mulcombo":
                ComboProp combo = kind.equals("combo") ? new ComboProp() : new MulComboProp();
                JSONObject items = def.getJSONObject("items");
                if (items != null) {
                    items.forEach((value, text) -> combo.getComboItems().add(new ValueMapItem(value, new LocaleString(String.valueOf(text)))));
                }
                return combo;
            case "int":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "decimal":
                return new DecimalProp();
            case "amount":
                AmountProp amount = new AmountProp();
                amount.setControlPropName(def.getString("currency"));
                return amount;
            case "price":
                return new PriceProp();
            case "qty":
                QtyProp qty = new QtyProp();
                qty.setRelatedUnit(def.getString("unit"));
                return qty;
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "boolean":
                return new BooleanProp();
            case "org":
                return new OrgProp();
            case "user":
                return new UserProp();
            case "unit":
                return new UnitProp();
            case "assistant":
                return new AssistantProp();
            case "basedata":
                BasedataProp basedata = new BasedataProp();
                basedata.setBaseEntityId(arg);
                return basedata;
            case "mulbasedata":
                MulBasedataProp mul = new MulBasedataProp();
                mul.setBaseEntityId(arg);
                return mul;
            case "itemclass":
                ItemClassProp itemClass = new ItemClassProp();
                itemClass.setTypePropName(arg);
                return itemClass;
            case "itemclasstype":
                return new ItemClassTypeProp();
            default:
                throw new IllegalArgumentException("unknown field type " + kind);
        }
    }
}
