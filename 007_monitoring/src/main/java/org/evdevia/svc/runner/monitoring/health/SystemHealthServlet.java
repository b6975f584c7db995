/*
 * Serves a health report for HTTP GET requests. doGet picks health checks by the id and tag
 * request parameters, or takes all of them when neither is given, and reads each check's current
 * result once. It folds the statuses into one overall status with aggregate, maps that to the HTTP
 * status code, and sets no-cache headers. It then renders XHTML (streamed through an
 * XMLStreamWriter, with inline CSS and a script that collapses multi-entry logs), JSON or YAML
 * (both through formatJackson, since a YAMLFactory also yields a JsonGenerator), or plain text
 * holding only the overall status.
 */
package org.evdevia.svc.runner.monitoring.health;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.evdevia.svc.api.monitoring.HealthCheck;
import org.evdevia.svc.api.monitoring.HealthInfo;
import org.evdevia.svc.api.monitoring.HealthInfoWithLog;
import org.evdevia.svc.api.monitoring.HealthStatus;
import org.evdevia.svc.runner.monitoring.IActiveMetrics;
import org.evdevia.svc.runner.monitoring.IActiveMonitoring;
import org.evdevia.svc.runner.monitoring.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemHealthServlet extends HttpServlet {
	/**
	 * Shown for a selected check whose result is null: in the HTML log cell, and as the message in
	 * JSON and YAML.
	 */
	private static final String NO_RESULT_YET = "No result yet...";

	private static final Logger log = LoggerFactory.getLogger(SystemHealthServlet.class);

	private final IActiveMonitoring monitoring;

	private static final String XHTML_NS_URI = "http://www.w3.org/1999/xhtml";
	/**
	 * Rows and the overall banner get the class "status" plus the status name. String
	 * concatenation turns a null overall into "statusnull", which the grey rule below matches.
	 */
	private static final String CSS = "body { font-size:12px; font-family:arial,verdana,sans-serif; }\n" + //
			"h1 { font-size:20px;}\n" + //
			"table { font-size:12px; border:#ccc 1px solid; border-radius:3px; }\n" + //
			"table th { padding:5px; text-align: left; background: #ededed; }\n" + //
			"table td { padding:5px; border-top: 1px solid #ffffff; border-bottom:1px solid #e0e0e0; border-left: 1px solid #e0e0e0; }\n" + //
			".statusOK { background-color:#CCFFCC;}\n" + //
			".statusWARN { background-color:#FFE569;}\n" + //
			".statusCRITICAL { background-color:#F0975A;}\n" + //
			".statusHEALTH_CHECK_ERROR { background-color:#F16D4E;}\n" + //
			".statusnull { background-color:#CCCCCC;}\n" + //
			".helpText { color:grey; font-size:80%; }\n" + //
			".collapsible span::before { content: \"\u25BC\"; }\n" + // Emphasized "v"
			".collapsible.collapsed span::before { content: \"\u25B6\"; }\n" + //
			".collapsed div { display: none; }\n";
	/**
	 * Makes every collapsible cell focusable and toggles its 'collapsed' class on click, or on a
	 * keydown of Enter (13) or Space (32). Other keys are ignored, so Tab still moves focus.
	 */
	private static final String SCRIPT = "var tc=function(event){\n" + //
			"if(event.type!=\"keydown\"||event.keyCode==13||event.keyCode==32){\n" + //
			"  this.classList.toggle('collapsed');\n" + //
			"}};\n" + //
			"document.addEventListener(\"DOMContentLoaded\",function(){\n" + //
			"  var elements = document.getElementsByClassName(\"collapsible\");\n" + //
			"  for (var i=0;i!=elements.length;++i) {\n" + //
			"    var e = elements[i];\n" + //
			"    e.setAttribute(\"tabindex\",0);\n" + //
			"    e.addEventListener('keydown',tc.bind(e),false);\n" + //
			"    e.addEventListener('click',tc.bind(e),false);\n" + //
			"  }\n" + //
			"});\n";

	/**
	 * These texts end in a line feed, which writeCharacters emits as-is. In HTML it renders as
	 * whitespace, and the br written after each text does the visible break.
	 */
	private static final String HELP_ID = "health check ID to select - can also be specified multiple times like /system/health?id=system.memory&id=jdbc.MYDB\n";
	private static final String HELP_TAG = "health check tag to select - can also be specified multiple times like /system/health?tag=system&tag=jdbc\n";
	private static final String HELP_FORMAT = "Output format, html|json|yaml - The default format is deduced from the Accept HTTP-Header\n";

	private static final DateTimeFormatter HTML_DTF = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss", Locale.ENGLISH);
	/**
	 * No locale is given, so the offset comes out as e.g. +0100 and the date in the server's
	 * default zone, as in 2024-01-31T13:05:09.120+0100.
	 */
	private static final DateTimeFormatter JSON_DTF = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSZ");
	/**
	 * Locale.ENGLISH fixes '.' as the decimal separator regardless of the server's locale. It is
	 * not thread-safe, so each use formats with a clone.
	 */
	private static final NumberFormat DURATION_FORMAT = NumberFormat.getInstance(Locale.ENGLISH);
	private static final XMLOutputFactory XOF = XMLOutputFactory.newDefaultFactory();
	static {
		// One fixed fraction digit, with English grouping. For example, 1234567 ns becomes
		// 1.234567 ms and prints "1.2ms", and 1234567890 ns prints "1,234.6ms".
		DURATION_FORMAT.setMinimumFractionDigits(1);
		DURATION_FORMAT.setMaximumFractionDigits(1);
	}

	public SystemHealthServlet(IActiveMonitoring monitoring) {
		this.monitoring = monitoring;
	}

	private static final void setNoCacheHeaders(HttpServletResponse resp) {
		resp.setHeader("Cache-Control", "no-cache");
		resp.setHeader("Pragma", "no-cache");
		resp.setHeader("Expires", "0");
	}

	/**
	 * Turns each line feed into a br element. For example, "a\nb" becomes a, br, b. String.split
	 * drops trailing empty lines, and a null s writes nothing, as JSON leaves its message out.
	 */
	private static final void writeString(XMLStreamWriter xsw, String s) throws XMLStreamException {
		if (s == null)
			return;
		// We need to replace line feeds by breaks
		String[] lines = s.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (i > 0)
				xsw.writeEmptyElement("br");
			xsw.writeCharacters(lines[i]);
		}
	}

	/**
	 * Headers are set before the first byte goes out, because once the response commits they can
	 * no longer change. Rows follow the sorted key order of selectedMetrics. Each row's data comes
	 * from results, which doGet filled from the same keys.
	 */
	protected void formatHTML(HttpServletResponse resp, SortedMap<String, IActiveMetrics<HealthInfo>> selectedMetrics,
			Map<String, Result<HealthInfo>> results, HealthStatus overall) throws Exception {
		ServletOutputStream os = resp.getOutputStream();
		resp.setHeader("X-Frame-Options", "SAMEORIGIN");
		resp.setHeader("Content-Language", "en");
		resp.setContentType("text/html; charset=utf-8");
		// The DOCTYPE goes out as raw bytes because no writeStartDocument is called, so no XML
		// declaration comes before it. The writer's output must match the UTF-8 declared in the
		// header and meta element.
		os.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n".getBytes("UTF-8"));

		XMLStreamWriter xsw = XOF.createXMLStreamWriter(os);
		try {
			// setDefaultNamespace only binds the prefix-less namespace inside the writer.
			// writeDefaultNamespace after the html start tag emits the xmlns attribute itself.
			xsw.setDefaultNamespace(XHTML_NS_URI);

			xsw.writeStartElement("html");
			xsw.writeDefaultNamespace(XHTML_NS_URI);
			xsw.writeAttribute("lang", "en");
			xsw.writeAttribute("xml:lang", "en");
			xsw.writeStartElement("head");
			xsw.writeEmptyElement("meta");
			xsw.writeAttribute("http-equiv", "Content-Type");
			xsw.writeAttribute("content", "text/html; charset=utf-8");
			xsw.writeStartElement("style");
			xsw.writeCharacters(CSS);
			xsw.writeEndElement();
			xsw.writeStartElement("script");
			xsw.writeCharacters(SCRIPT);
			xsw.writeEndElement();
			xsw.writeStartElement("title");
			xsw.writeCharacters("System Health");
			xsw.writeEndElement();
			xsw.writeEndElement();

			xsw.writeStartElement("body");
			xsw.writeStartElement("h1");
			xsw.writeCharacters("System Health");
			xsw.writeEndElement();

			xsw.writeStartElement("p");
			xsw.writeStartElement("span");
			// overall is null only when nothing was selected, which gives class "statusnull" and
			// the text "Overall Result: null".
			xsw.writeAttribute("class", "status" + overall);
			xsw.writeAttribute("style", "padding:4px");
			xsw.writeStartElement("strong");
			xsw.writeCharacters("Overall Result: " + overall);
			xsw.writeEndElement();
			xsw.writeEndElement();
			xsw.writeEndElement();

			xsw.writeStartElement("table");
			xsw.writeAttribute("id", "healthCheckResults");
			xsw.writeAttribute("cellspacing", "0");
			xsw.writeStartElement("thead");
			xsw.writeStartElement("tr");
			xsw.writeStartElement("th");
			xsw.writeCharacters("Health Check ");
			xsw.writeStartElement("span");
			xsw.writeAttribute("style", "color:gray");
			xsw.writeCharacters("(tags)");
			xsw.writeEndElement();
			xsw.writeEndElement();
			xsw.writeStartElement("th");
			xsw.writeCharacters("Status");
			xsw.writeEndElement();
			xsw.writeStartElement("th");
			xsw.writeCharacters("Log");
			xsw.writeEndElement();
			xsw.writeStartElement("th");
			xsw.writeCharacters("Finished At");
			xsw.writeEndElement();
			xsw.writeStartElement("th");
			xsw.writeCharacters("Time");
			xsw.writeEndElement();
			xsw.writeEndElement();
			xsw.writeEndElement();

			xsw.writeStartElement("tbody");
			for (Map.Entry<String, IActiveMetrics<HealthInfo>> e : selectedMetrics.entrySet()) {
				String id = e.getKey();
				Result<HealthInfo> r = results.get(id);
				// A missing result or a result with a null status is shown as HEALTH_CHECK_ERROR,
				// the same value aggregate counted for it.
				HealthStatus status = r == null ? null : r.getResult().getStatus();
				if (status == null)
					status = HealthStatus.HEALTH_CHECK_ERROR;
				xsw.writeStartElement("tr");
				xsw.writeAttribute("class", "status" + status);
				xsw.writeStartElement("td");
				// The check's description becomes the tooltip of the id cell.
				xsw.writeAttribute("title", e.getValue().getTaggedMetrics().getDescription());
				xsw.writeCharacters(id);
				xsw.writeEmptyElement("br");
				xsw.writeStartElement("span");
				xsw.writeAttribute("style", "color:gray");
				List<String> tags = e.getValue().getTaggedMetrics().getTags();
				if (tags != null)
					xsw.writeCharacters(String.join(", ", tags));
				xsw.writeEndElement();
				xsw.writeEndElement();
				xsw.writeStartElement("td");
				xsw.writeAttribute("style", "font-weight:bold");
				xsw.writeCharacters(status.toString());
				xsw.writeEndElement();
				xsw.writeStartElement("td");
				if (r == null) {
					xsw.writeCharacters(NO_RESULT_YET);
				} else {
					HealthInfo result = r.getResult();
					// A log collapses only when it has at least two entries. The span holds the
					// explanation and gets the triangle from the CSS, and the div per log entry
					// stays hidden until toggled. With zero or one entry only the explanation is
					// written.
					if (result instanceof HealthInfoWithLog hil && hil.getLog() != null && hil.getLog().size() > 1) {
						xsw.writeAttribute("class", "collapsible collapsed");
						xsw.writeStartElement("span");
						writeString(xsw, result.getExplanation());
						xsw.writeEndElement();
						for (HealthInfo hi : hil.getLog()) {
							xsw.writeStartElement("div");
							xsw.writeStartElement("b");
							xsw.writeCharacters(hi.getStatus().toString());
							xsw.writeEndElement();
							// A non-breaking space keeps the bold status and its text on one line.
							xsw.writeCharacters("\u00A0");
							writeString(xsw, hi.getExplanation());
							xsw.writeEndElement();
						}
					} else {
						writeString(xsw, result.getExplanation());
					}
				}
				xsw.writeEndElement();
				// Without a result there is no finish time, so the current time of the request is
				// shown instead.
				ZonedDateTime dt = r == null ? ZonedDateTime.now()
						: ZonedDateTime.ofInstant(Instant.ofEpochMilli(r.getEpochMillis()), ZoneId.systemDefault());
				xsw.writeStartElement("td");
				xsw.writeCharacters(HTML_DTF.format(dt));
				xsw.writeEndElement();
				Long duration = r == null ? null : r.getNanosDuration();
				xsw.writeStartElement("td");
				if (duration != null)
					xsw.writeCharacters(((NumberFormat) DURATION_FORMAT.clone()).format(duration * 1e-6) + "ms");
				xsw.writeEndElement();
				xsw.writeEndElement();
			}
			xsw.writeEndElement();

			// Closes the table, so the help section that follows sits directly in body.
			xsw.writeEndElement();
			// Write section describing parameters for health check inclusion
			xsw.writeStartElement("div");
			xsw.writeAttribute("class", "helpText");
			xsw.writeStartElement("h3");
			xsw.writeCharacters("Supported URL parameters");
			xsw.writeEndElement();
			xsw.writeStartElement("b");
			xsw.writeCharacters("id");
			xsw.writeEndElement();
			xsw.writeCharacters(" ");
			xsw.writeCharacters(HELP_ID);
			xsw.writeEmptyElement("br");
			xsw.writeStartElement("b");
			xsw.writeCharacters("tag");
			xsw.writeEndElement();
			xsw.writeCharacters(" ");
			xsw.writeCharacters(HELP_TAG);
			xsw.writeEmptyElement("br");
			xsw.writeStartElement("b");
			xsw.writeCharacters("format");
			xsw.writeEndElement();
			xsw.writeCharacters(" ");
			xsw.writeCharacters(HELP_FORMAT);
			xsw.writeEndElement();
			// Closes body and html.
			xsw.writeEndDocument();
		} finally {
			// By the StAX contract, close releases the writer but leaves the servlet output stream
			// open.
			xsw.close();
		}
	}

	/**
	 * Writes one object: overallResult (null when nothing was selected) and a results array in
	 * sorted id order. Each entry carries id, status, finishedAt, an optional timeInMs, optional
	 * tags and a messages array. The messages array always holds exactly one object built from the
	 * top-level explanation. Unlike HTML, the entries of a HealthInfoWithLog are not listed.
	 */
	protected void formatJackson(JsonGenerator w, SortedMap<String, IActiveMetrics<HealthInfo>> selectedMetrics,
			Map<String, Result<HealthInfo>> results, HealthStatus overall) throws Exception {
		w.writeStartObject();
		w.writeFieldName("overallResult");
		if (overall == null)
			w.writeNull();
		else
			w.writeString(overall.toString());

		w.writeFieldName("results");
		w.writeStartArray();
		for (Map.Entry<String, IActiveMetrics<HealthInfo>> e : selectedMetrics.entrySet()) {
			String id = e.getKey();
			Result<HealthInfo> r = results.get(id);
			HealthStatus status = r == null ? null : r.getResult().getStatus();
			if (status == null)
				status = HealthStatus.HEALTH_CHECK_ERROR;
			w.writeStartObject();
			w.writeStringField("id", id);
			w.writeStringField("status", status.toString());
			// With no result, finishedAt is the request time, as in the HTML output.
			ZonedDateTime dt = r == null ? ZonedDateTime.now()
					: ZonedDateTime.ofInstant(Instant.ofEpochMilli(r.getEpochMillis()), ZoneId.systemDefault());
			w.writeStringField("finishedAt", JSON_DTF.format(dt));
			// A JSON number in milliseconds, e.g. 1500000 ns gives 1.5. It is left out when there
			// is no result or no duration.
			if (r != null && r.getNanosDuration() != null)
				w.writeNumberField("timeInMs", r.getNanosDuration() * 1e-6);
			List<String> tags = e.getValue().getTaggedMetrics().getTags();
			if (tags != null) {
				w.writeFieldName("tags");
				w.writeStartArray();
				for (String tag : tags)
					w.writeString(tag);
				w.writeEndArray();
			}
			w.writeFieldName("messages");
			w.writeStartArray();
			w.writeStartObject();
			w.writeStringField("status", status.toString());
			String expl = r == null ? NO_RESULT_YET : r.getResult().getExplanation();
			// A null explanation drops the message field and leaves only status in the object.
			if (expl != null)
				w.writeStringField("message", expl);
			w.writeEndObject();
			w.writeEndArray();
			w.writeEndObject();
		}
		w.writeEndArray();
		w.writeEndObject();
	}

	protected void formatJson(HttpServletResponse resp, SortedMap<String, IActiveMetrics<HealthInfo>> selectedMetrics,
			Map<String, Result<HealthInfo>> results, HealthStatus overall) throws Exception {
		// No charset is named here, but the writer below encodes in UTF-8.
		resp.setContentType("application/json");
		JsonFactory jf = JsonFactory.builder().build();
		try (OutputStreamWriter osw = new OutputStreamWriter(resp.getOutputStream(), "utf-8")) {
			// The generator buffers on its own and is never closed. The flush must therefore come
			// before try-with-resources closes the writer, or the tail of the document is lost.
			JsonGenerator gen = jf.createGenerator(osw);
			formatJackson(gen, selectedMetrics, results, overall);
			gen.flush();
		}
	}

	protected void formatYaml(HttpServletResponse resp, SortedMap<String, IActiveMetrics<HealthInfo>> selectedMetrics,
			Map<String, Result<HealthInfo>> results, HealthStatus overall) throws Exception {
		resp.setContentType("application/yaml");
		// YAMLFactory builds a JsonGenerator that emits YAML, so formatJackson yields the same
		// structure in both formats.
		YAMLFactory yf = YAMLFactory.builder().build();
		try (OutputStreamWriter osw = new OutputStreamWriter(resp.getOutputStream(), "utf-8")) {
			JsonGenerator gen = yf.createGenerator(osw);
			formatJackson(gen, selectedMetrics, results, overall);
			gen.flush();
		}
	}

	protected void formatPlainText(HttpServletResponse resp, HealthStatus overall) throws Exception {
		resp.setContentType("text/plain;charset=utf-8");
		try (OutputStreamWriter osw = new OutputStreamWriter(resp.getOutputStream(), "utf-8")) {
			// String.valueOf turns a null overall into "null", so the body is e.g. "OK\n" or
			// "null\n".
			osw.write(String.valueOf(overall));
			osw.write('\n');
		}
	}

	/**
	 * Null counts as "nothing aggregated yet", so the first status is taken as is. A null or
	 * HEALTH_CHECK_ERROR for b always yields HEALTH_CHECK_ERROR, the first b too. Otherwise the
	 * status with the lower getValue() wins, so a single worse check decides the overall result.
	 */
	protected final static HealthStatus aggregate(HealthStatus a, HealthStatus b) {
		if (a == null)
			return b == null ? HealthStatus.HEALTH_CHECK_ERROR : b;
		if (b == null || b == HealthStatus.HEALTH_CHECK_ERROR)
			return HealthStatus.HEALTH_CHECK_ERROR;
		return b.getValue() < a.getValue() ? b : a;
	}

	@SuppressWarnings("unchecked")
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String[] ids = req.getParameterValues("id");
		String[] tags = req.getParameterValues("tag");
		String format = req.getParameter("format");
		if (format == null) {
			String accept = req.getHeader("Accept");
			if (accept != null) {
				if ("application/json".equals(accept))
					format = "json";
				else if ("application/yaml".equals(accept))
					format = "yaml";
				else if ("text/plain".equals(accept) || accept.startsWith("text/plain,") || accept.startsWith("text/plain;"))
					format = "txt";
				else if ("text/html".equals(accept) || accept.startsWith("text/html,") || accept.startsWith("text/html;") || "*/*".equals(accept))
					format = "html";
				else
					log.warn("Unparseable Accept header [{}], assuming text/html", accept);
			}
		}

		SortedMap<String, IActiveMetrics<HealthInfo>> selectedMetrics = new TreeMap<>();
		// With no parameters every health check is taken. Otherwise ids and tags are unioned, and
		// the TreeMap both sorts and removes duplicates. Unknown ids and tags add nothing, so the
		// selection can end up empty.
		if (ids == null && tags == null) {
			selectedMetrics.putAll(monitoring.getHealthChecks());
		} else {
			if (ids != null) {
				for (String id : ids) {
					IActiveMetrics<HealthInfo> hc = monitoring.getHealthCheck(id);
					if (hc != null)
						selectedMetrics.put(id, hc);
				}
			}
			if (tags != null) {
				for (String tag : tags) {
					for (IActiveMetrics<?> m : monitoring.getByTag(tag)) {
						// Only metrics whose tagged metrics is a HealthCheck are kept, which is
						// what the unchecked cast relies on. These entries are keyed by getId(),
						// while id-selected ones are keyed by the request string.
						if (m.getTaggedMetrics() instanceof HealthCheck)
							selectedMetrics.put(m.getTaggedMetrics().getId(), (IActiveMetrics<HealthInfo>) m);
					}
				}
			}
		}

		Map<String, Result<HealthInfo>> results = new HashMap<>();
		// Stays null only if nothing is selected, since aggregate never returns null.
		HealthStatus overall = null;
		for (Map.Entry<String, IActiveMetrics<HealthInfo>> e : selectedMetrics.entrySet()) {
			// Each result is read once and stored in the results map. The status code and the
			// rendered body then describe the same snapshot even if checks finish meanwhile.
			Result<HealthInfo> r = e.getValue().getResult();
			results.put(e.getKey(), r);
			overall = aggregate(overall, r == null ? HealthStatus.HEALTH_CHECK_ERROR : r.getResult().getStatus());
		}
		int responseCode;
		// Empty selection gives 500, OK and WARN give 200, CRITICAL gives 503, and
		// HEALTH_CHECK_ERROR or any other status falls to 500.
		if (overall == null)
			responseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		else
			switch (overall) {
			case OK:
			case WARN:
				responseCode = HttpServletResponse.SC_OK;
				break;
			case CRITICAL:
				responseCode = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
				break;
			default:
				responseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			}

		// Status and headers are set before any formatter writes the body, since they cannot
		// change once the response is committed.
		resp.setStatus(responseCode);
		setNoCacheHeaders(resp);
		try {
			if ("yaml".equals(format))
				formatYaml(resp, selectedMetrics, results, overall);
			else if ("json".equals(format))
				formatJson(resp, selectedMetrics, results, overall);
			else if ("txt".equals(format))
				formatPlainText(resp, overall);
			else
				formatHTML(resp, selectedMetrics, results, overall);
		} catch (Exception e) {
			// The original exception appears only in this log, because the ServletException does
			// not carry it as its cause. Part of the body may already have been sent by then.
			log.error("Error formatting Health Checks", e);
			throw new ServletException("Cannot format health checks");
		}
	}

}
