// Stand-in for the host platform's point-line chart: it keeps its axes, series, margins and name as set, and
// whether its data was bound.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;

public class PointLineChart extends Control {
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<LineSeries> series = new ArrayList<>();
    private final Map<Position, String> margins = new HashMap<>();
    private LocaleString name;
    private boolean showTooltip;
    private String legendXAlign = "center";
    private boolean bound;

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public LineSeries createSeries(String name) {
        LineSeries line = new LineSeries(name);
        series.add(line);
        return line;
    }

    /** Clears the axes and series drawn so far. */
    public void clearGraphic() {
        // Only these lists are emptied here; nothing is sent to a client.
        xAxes.clear();
        yAxes.clear();
        series.clear();
        bound = false;
    }

    public void setMargin(Position position, String value) {
        margins.put(position, value);
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public String getLegendXAlign() {
        return legendXAlign;
    }

    /** Sends the chart to the client. */
    public void bindData(BindingContext context) {
        // Only the flag is set here; the platform's chart sends its axes and series to the client
        // when bound.
        bound = true;
    }

    public List<Axis> getXAxes() {
        return xAxes;
    }

    public List<LineSeries> getSeries() {
        return series;
    }

    public LocaleString getName() {
        return name;
    }
}
