// Stand-in for the host platform (kd.bos): a pie chart control; refresh() shows its series, title, legend and tooltip.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class PieChart extends Control {

    private final List<Series> series = new ArrayList<>();
    private final Map<String, Object> title = new LinkedHashMap<>();
    private final Map<String, Object> legend = new LinkedHashMap<>();
    private final Map<String, Object> tooltip = new LinkedHashMap<>();
    private final List<Object> funcPaths = new ArrayList<>();

    public void clearData() {
        series.clear();
    }

    public PieSeries createSeries(String name) {
        PieSeries s = new PieSeries(name);
        series.add(s);
        return s;
    }

    public void setShowTooltip(boolean show) {
        tooltip.put("show", show);
    }

    public void addTooltip(String key, String value) {
        tooltip.put(key, value);
    }

    public void addFuncPath(ArrayList<Object> path) {
        funcPaths.add(path);
    }

    public void setLegendPropValue(String key, Object value) {
        legend.put(key, value);
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        legend.put("x", x.name());
        legend.put("y", y.name());
    }

    public void setShowTitle(boolean show) {
        title.put("show", show);
    }

    public void setTitlePropValue(String key, String value) {
        title.put(key, value);
    }

    /**
     * Only series and title reach the view here; legend, tooltip and function paths set above are
     * kept but never sent, unlike the platform chart.
     */
    public void refresh() {
        putState("series", new ArrayList<>(series));
        putState("title", new LinkedHashMap<>(title));
    }
}
