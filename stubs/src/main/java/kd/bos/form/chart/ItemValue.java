// Stand-in for the host platform (kd.bos): one data item of a chart series (name, value, colour).
package kd.bos.form.chart;

import java.math.BigDecimal;

public class ItemValue {

    private String name;
    private Object value;
    private String color;

    public ItemValue(String name, BigDecimal value) {
        this(name, value, null);
    }

    public ItemValue(String name, BigDecimal value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
