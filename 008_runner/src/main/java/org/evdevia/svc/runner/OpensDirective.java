/*
 * Holds one module/package=target directive: of splits and checks the text, the getters give its
 * three parts, and toString writes them back in the same form.
 */
package org.evdevia.svc.runner;

/**
 * Opens a package of a module to another module, written like the JVM option --add-opens:
 * "module/package=target".
 */
public class OpensDirective {

	private final String sourceModule;
	private final String sourcePackage;
	private final String targetModule;

	public OpensDirective(String sourceModule, String sourcePackage, String targetModule) {
		this.sourceModule = sourceModule;
		this.sourcePackage = sourcePackage;
		this.targetModule = targetModule;
	}

	public static OpensDirective of(String directive) {
		int slash = directive.indexOf('/');
		// The '=' is searched only after the slash, so a '=' inside the module part is not taken
		// as the separator.
		int eq = directive.indexOf('=', slash + 1);
		// This rejects a missing or leading slash, a missing '=' (index -1) or an empty package,
		// and a trailing '='; example: "m/p=t" has slash 1 and eq 3 and passes.
		if (slash <= 0 || eq <= slash + 1 || eq == directive.length() - 1)
			throw new IllegalArgumentException("Opens directive [" + directive + "] is not of the form module/package=target.");
		// Each part is trimmed, so "m / p = t" gives m, p and t.
		return new OpensDirective(directive.substring(0, slash).trim(), directive.substring(slash + 1, eq).trim(),
				directive.substring(eq + 1).trim());
	}

	public String getSourceModule() {
		return sourceModule;
	}

	public String getSourcePackage() {
		return sourcePackage;
	}

	public String getTargetModule() {
		return targetModule;
	}

	@Override
	public String toString() {
		return sourceModule + "/" + sourcePackage + "=" + targetModule;
	}
}
