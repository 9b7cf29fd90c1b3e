/*
 * Holder with no logic; realCard, finCard, depreuse and basecurrent are nullable boxed ids, and
 * fieldEntryList may be null.
 */
package kd.fi.fa.formplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

// 字段变更分录按卡片+折旧用途汇总的一行
class ChangeBillEntry {

    Long realCard;
    Long finCard;
    Long depreuse;
    Long basecurrent;
    String reason;
    DynamicObject changeMode;
    DynamicObject deleteMode;
    DynamicObject addMode;
    List<FieldEntry> fieldEntryList;
}
