/*
 * Immutable result of a health check, holding a required HealthStatus plus an optional explanation
 * and exception. Factories build one from a numeric value through HealthStatus.ofValue or from a
 * throwable, and instances are ordered by status alone.
 */
package org.evdevia.svc.api.monitoring;

import java.util.Objects;

public class HealthInfo implements Comparable<HealthInfo> {

    private final HealthStatus status;
    private final String explanation;
    private final Throwable exception;


    public HealthInfo(final HealthStatus status) {
        this.status = Objects.requireNonNull(status);
        this.explanation = null;
        this.exception = null;
    }

    public HealthInfo(final HealthStatus status, final String explanation) {
        this.status = Objects.requireNonNull(status);
        this.explanation = explanation;
        this.exception = null;
    }

    public HealthInfo(final HealthStatus status, final String explanation, final Throwable exception) {
        this.status = Objects.requireNonNull(status);
        this.explanation = explanation;
        this.exception = exception;
    }

    /**
     * Any value other than 0, 0.5, 1 or NaN throws IllegalArgumentException from
     * HealthStatus.ofValue.
     */
    public static HealthInfo ofValue(final double v) {
        return new HealthInfo(HealthStatus.ofValue(v));
    }


    public static HealthInfo ofValue(final double v, final String explanation) {
        return new HealthInfo(HealthStatus.ofValue(v), explanation);
    }

    /**
     * An Error maps to HEALTH_CHECK_ERROR and any other throwable to CRITICAL, with the
     * throwable's toString as the explanation; a null argument fails with NullPointerException.
     */
    public static HealthInfo ofException(final Throwable e) {
        return new HealthInfo(e instanceof Error ? HealthStatus.HEALTH_CHECK_ERROR : HealthStatus.CRITICAL, e.toString(), e);
    }


    public HealthStatus getStatus() {
        return status;
    }

    public String getExplanation() {
        return explanation;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * Ordering follows enum declaration order, CRITICAL < WARN < OK < HEALTH_CHECK_ERROR, and
     * ignores explanation and exception.
     */
    @Override
    public int compareTo(final HealthInfo o) {
        return this.status.compareTo(o.status);
    }


    @Override
    public String toString() {
        return "HealthInfo [status=" + status + ", explanation=" + explanation + "]";
    }

}
