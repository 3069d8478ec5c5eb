// Stand-in for the host platform's line series of a chart: its name, points and display properties.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineSeries {
    private final String name;
    private List<Object> data;
    private boolean smooth;
    private final Map<String, Object> propValues = new HashMap<>();

    public LineSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The points so far; null until a point is set or added. */
    public List<Object> getData() {
        return data;
    }

    public void setData(Number[] data) {
        this.data = new ArrayList<>(Arrays.asList((Object[]) data));
    }

    public void addData(Number value) {
        if (data == null) {
            data = new ArrayList<>();
        }
        data.add(value);
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    public void setPropValue(String name, Object value) {
        propValues.put(name, value);
    }
}
