// Stand-in for the host platform (kd.bos): a pie series (radius, centre, items).
package kd.bos.form.chart;

import java.util.Arrays;

public class PieSeries extends Series {

    PieSeries(String name) {
        super(name);
    }

    public void setRadius(String inner, String outer) {
        put("radius", Arrays.asList(inner, outer));
    }

    public void setCenter(String x, String y) {
        put("center", Arrays.asList(x, y));
    }
}
