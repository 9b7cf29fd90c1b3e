/*
 * Resolves a change field string to the card property it names, and to whether that property
 * belongs to fa_card_real. The two-argument form first matches the change type's items by
 * topic.number or by name. It falls back to the one-argument form for dotted strings.
 */
package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.fi.fa.common.util.Tuple;

/**
 * 变更单变更字段的解析
 */
public class FaChangeBillUtils {

    private static final String FA_CARD_REAL = "fa_card_real";

    /**
     * 变更字段（如 fa_card_real.usestatus）对应的卡片属性，及是否为实物卡片属性
     */
    public static Tuple<IDataEntityProperty, Boolean> parseField(String field) {
        // The string must contain a dot and is split at the first one; e.g. fa_card_real.usestatus
        // gives the topic fa_card_real and the property usestatus.
        int dot = field.indexOf('.');
        String topic = field.substring(0, dot);
        String propName = field.substring(dot + 1);
        IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(topic).getAllFields().get(propName);
        // A property name missing from the entity's fields raises a KDBizException that quotes the
        // whole field string.
        if (prop == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("变更字段“%s”不存在。", "FaChangeBillUtils_0", "fi-fa-formplugin"), field));
        }
        return new Tuple<>(prop, FA_CARD_REAL.equals(topic));
    }

    /**
     * 变更字段可为 主题.编码 或变更类型中变更项的名称（是否在变更类型的范围内由调用方检查）
     */
    public static Tuple<IDataEntityProperty, Boolean> parseField(String field, DynamicObject changeType) {
        // Items are tried in entry order, and the first whose topic.number or name equals the
        // field wins; a name match still resolves through its topic.number key.
        for (DynamicObject row : changeType.getDynamicObjectCollection("changetypeentry")) {
            DynamicObject item = row.getDynamicObject("changeitem");
            String key = item.getString("topic") + "." + item.getString("number");
            if (key.equals(field) || item.getString("name").equals(field)) {
                return parseField(key);
            }
        }
        // A dotted string not found among the items is parsed directly. A name without a dot, or
        // with a dot only at index 0, ends in the exception below.
        if (field.indexOf('.') > 0) {
            return parseField(field);
        }
        throw new KDBizException(String.format(ResManager.loadKDString("变更类型“%1$s”中没有变更项“%2$s”。", "FaChangeBillUtils_1", "fi-fa-formplugin"),
                changeType.getString("name"), field));
    }
}
