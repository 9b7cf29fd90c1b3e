/*
 * All fields start empty or zero; itemMap is a LinkedHashMap, so the groups keep the order in
 * which they were put.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.chart.ItemValue;

/**
 * 分组汇总结果：分组 -> 金额项，合计，归入「其余」项的分组
 */
class ItemDataResult {
    Map<String, ItemValue> itemMap = new LinkedHashMap<>();
    BigDecimal total = BigDecimal.ZERO;
    List<String> otherType = new ArrayList<>();
}
