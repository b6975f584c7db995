package org.evdevia.svc.runner;

import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Matcher;

import org.evdevia.svc.api.ConfigurationHelper;

/**
 * A config value expanded when it is read: ${ref:key} reads another key of the same map,
 * ${env:NAME:-default} the environment, and any other name a property of the runner.
 */
public class VarsSupplier implements Supplier<String> {

	private final String pid;
	private final String ctxt;
	private final Map<String, ?> cfg;
	private final String name;
	private final String expr;

	public VarsSupplier(String pid, String ctxt, Map<String, ?> cfg, String name, String expr) {
		this.pid = pid;
		this.ctxt = ctxt;
		this.cfg = cfg;
		this.name = name;
		this.expr = expr;
	}

	@Override
	public String get() {
		return VariableSubstition.substVars(expr, name, this::lookup);
	}

	private String lookup(String variable) {
		if (variable.startsWith("ref:"))
			return ConfigurationHelper.extractString(cfg.get(variable.substring(4)));
		Matcher m = VariableSubstition.ENV_PATTERN.matcher(variable);
		if (m.matches()) {
			String ret = System.getenv(m.group(1));
			return ret == null ? m.group(3) : ret;
		}
		return Config.getProperty(variable);
	}

	public String getExpr() {
		return expr;
	}

	/**
	 * The enclosing map holds this supplier itself, so it takes no part in equality.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(pid, ctxt, name, expr);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof VarsSupplier o && Objects.equals(pid, o.pid) && Objects.equals(ctxt, o.ctxt)
				&& Objects.equals(name, o.name) && Objects.equals(expr, o.expr);
	}

	@Override
	public String toString() {
		return "vars(" + expr + ")";
	}
}
