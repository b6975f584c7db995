/*
 * Declares an empty public class with no members.
 */
package org.evdevia.svc.runner.monitoring.openmetrics;

public class Writer {
}
