/*
 * Both fields start non-null, as an empty item list and a zero total, so callers can append items
 * and add amounts at once.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.chart.ItemValue;

/**
 * 饼状图数据：图例项及合计
 */
class DataSource {
    List<ItemValue> itemList = new ArrayList<>();
    BigDecimal total = BigDecimal.ZERO;
}
