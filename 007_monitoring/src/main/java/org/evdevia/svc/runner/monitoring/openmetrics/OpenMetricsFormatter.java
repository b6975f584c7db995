/*
 * Renders one metric in the OpenMetrics text format onto an Appendable. formatMetrics escapes the
 * metric id, writes a "# TYPE" line, then picks a per-type writer based on the metric's
 * OpenMetricsType. Each writer reads the latest result, quantile map or bucket map from the
 * IActiveMetrics. Epoch milliseconds become seconds by multiplying by 0.001, and numbers go
 * through formatNumber so that Double infinities print as +Inf and -Inf.
 */
package org.evdevia.svc.runner.monitoring.openmetrics;

import java.io.IOException;
import java.util.Map;
import java.util.SortedMap;

import org.evdevia.svc.runner.monitoring.IActiveMetrics;
import org.evdevia.svc.runner.monitoring.OpenMetricsType;
import org.evdevia.svc.runner.monitoring.Result;

public abstract class OpenMetricsFormatter {
    /**
     * Double.toString gives "Infinity" and "-Infinity"; formatNumber detects infinities by
     * comparing a value's string against these.
     */
    private static final String POS_INF = Double.toString(Double.POSITIVE_INFINITY);
    private static final String NEG_INF = Double.toString(Double.NEGATIVE_INFINITY);


    /**
     * Escapes newline as \n and puts a backslash before backslash and double quote. The builder is
     * created only at the first such character, so an input needing no escapes is returned
     * unchanged. Example: a"b becomes a\"b.
     */
    protected static final String quote(String s) {
        StringBuilder sb = null;
        int lasti = 0;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == '\n' || c == '\\' || c == '"') {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                // Copies the plain run between the previous escaped character and this one.
                if (i > lasti) {
                    sb.append(s.substring(lasti, i));
                }
                lasti = i + 1;
                if (c == '\n') {
                    sb.append("\\n");
                } else {
                    sb.append('\\');
                    sb.append(c);
                }
            }
        }
        if (sb == null) {
            return s;
        } else {
            // Appends whatever follows the last escaped character.
            if (lasti < s.length()) {
                sb.append(s.substring(lasti));
            }
            return sb.toString();
        }
    }

    /**
     * Finite values and NaN keep Java's toString form, for example 2.5 prints as "2.5".
     */
    protected static final String formatNumber(Number n) {
        String s = n.toString();
        if (n instanceof Double) {
            if (POS_INF.equals(s)) {
                return "+Inf";
            } else if (NEG_INF.equals(s)) {
                return "-Inf";
            }
        }
        return s;
    }

    protected static void formatCounter(Appendable w, String id, IActiveMetrics<?> metrics) throws IOException {
        final Result<?> r = metrics.getResult();
        // Converts milliseconds to seconds, for example 1500 ms becomes 1.5.
        final double created = metrics.getCreatedMillis() * 0.001;

        // With no result yet, only the _created line is written and the _total sample is left out.
        if (r == null) {
            w.append(id + "_created " + formatNumber(created) + "\n");
        } else {
            final double timestamp = r.getEpochMillis() * 0.001;
            w.append(id + "_total " + formatNumber(r.getNumericResult()) + " " + formatNumber(timestamp) + "\n");
            w.append(id + "_created " + formatNumber(created) + "\n");
        }
    }

    protected static void formatGauge(Appendable w, String id, IActiveMetrics<?> metrics) throws IOException {
        final Result<?> r = metrics.getResult();
        // A gauge with no result writes nothing after its TYPE line.
        if (r != null) {
            final double timestamp = r.getEpochMillis() * 0.001;
            w.append(id + " " + formatNumber(r.getNumericResult()) + " " + formatNumber(timestamp) + "\n");
        }
    }

    protected static void formatSummary(Appendable w, String id, IActiveMetrics<?> metrics) throws IOException {
        SortedMap<Double, Number> sum = metrics.getSummary();
        final double created = metrics.getCreatedMillis() * 0.001;

        // SortedMap iteration gives ascending quantiles, for example id{quantile="0.5"} 12.
        for (Map.Entry<Double, Number> e : sum.entrySet()) {
            w.append(id + "{quantile=\"" + formatNumber(e.getKey()) + "\"} " + formatNumber(e.getValue()) + "\n");
        }
        w.append(id + "_created " + formatNumber(created) + "\n");
    }

    protected static void formatHistogram(Appendable w, String id, IActiveMetrics<?> metrics) throws IOException {
        SortedMap<Double, Integer> buckets = metrics.getHistogram();
        final double created = metrics.getCreatedMillis() * 0.001;

        for (Map.Entry<Double, Integer> e : buckets.entrySet()) {
            // The bound goes through formatNumber, so an infinite bound prints as le="+Inf". The
            // count is printed as a plain integer.
            w.append(id + "_bucket{le=\"" + formatNumber(e.getKey()) + "\"} " + e.getValue() + "\n");
        }
        w.append(id + "_created " + formatNumber(created) + "\n");
    }


    public static void formatMetrics(Appendable w, IActiveMetrics<?> metrics) throws IOException {
        final OpenMetricsType type = metrics.getOpenMetricsType();
        // The id is escaped once here and reused in every line the writers emit.
        final String id = quote(metrics.getTaggedMetrics().getId());
        w.append("# TYPE " + id + " " + type + "\n");
        // Any type outside these four cases gets only the TYPE line.
        switch (type) {
            case counter:
                formatCounter(w, id, metrics);
                break;
            case gauge:
                formatGauge(w, id, metrics);
                break;
            case histogram:
                formatHistogram(w, id, metrics);
                break;
            case summary:
                formatSummary(w, id, metrics);
                break;
        }
    }
}
