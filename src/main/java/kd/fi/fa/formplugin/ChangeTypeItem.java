/*
 * Serializable holder with no logic: a key, a display name, a list of mapped field names and a
 * form metadata string.
 */
package kd.fi.fa.formplugin;

import java.io.Serializable;
import java.util.List;

// 变更类型的变更项：变更前、变更后字段
class ChangeTypeItem implements Serializable {

    private static final long serialVersionUID = 1L;

    String itemKey;
    String itemName;
    List<String> mapFields;
    String formMeta;
}
