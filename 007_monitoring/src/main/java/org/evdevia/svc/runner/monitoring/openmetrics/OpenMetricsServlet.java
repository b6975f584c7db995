/*
 * Answers each GET with every metric of the monitoring engine in the OpenMetrics text format.
 * Health checks come first, then counters, then gauges; each group is written in key order by
 * OpenMetricsFormatter, and the body ends with the EOF marker.
 */
package org.evdevia.svc.runner.monitoring.openmetrics;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.evdevia.svc.runner.monitoring.IActiveMetrics;
import org.evdevia.svc.runner.monitoring.IActiveMonitoring;

/**
 * Serves every health check, counter and gauge in the OpenMetrics text format.
 */
public class OpenMetricsServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public static final String CONTENT_TYPE = "application/openmetrics-text; version=1.0.0; charset=utf-8";

	/**
	 * Transient, because an HttpServlet is Serializable and the monitoring engine is not part of
	 * its serialized state.
	 */
	private final transient IActiveMonitoring monitoring;

	public OpenMetricsServlet(IActiveMonitoring monitoring) {
		this.monitoring = monitoring;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType(CONTENT_TYPE);
		// no-cache makes every scrape fetch current values instead of a stored response.
		resp.setHeader("Cache-Control", "no-cache");
		PrintWriter w = resp.getWriter();
		List<Map<String, ? extends IActiveMetrics<?>>> all = List.of(monitoring.getHealthChecks(), monitoring.getCounters(),
				monitoring.getGauges());
		for (Map<String, ? extends IActiveMetrics<?>> metrics : all) {
			// The TreeMap copy sorts each group by key, so the output order stays the same from
			// one scrape to the next.
			for (IActiveMetrics<?> m : new TreeMap<>(metrics).values()) {
				OpenMetricsFormatter.formatMetrics(w, m);
			}
		}
		// The OpenMetrics text format requires the exposition to end with this line.
		w.append("# EOF\n");
		w.flush();
	}
}
