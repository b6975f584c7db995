/*
 * Health outcomes, each with a numeric value: 0, 0.5, 1 and NaN. ofValue maps exactly these values
 * back, testing NaN with isNaN because NaN never equals itself, and rejects any other value.
 */
package org.evdevia.svc.api.monitoring;

public enum HealthStatus {

    CRITICAL(0),
    WARN(0.5),
    OK(1),
    HEALTH_CHECK_ERROR(Double.NaN);

    private final double value;


    private HealthStatus(final double value) {
        this.value = value;
    }

    public static HealthStatus ofValue(final double v) {
        if (v == 1)
            return OK;
        else if (v == 0)
            return CRITICAL;
        else if (v == 0.5)
            return WARN;
        else if (Double.isNaN(v))
            return HEALTH_CHECK_ERROR;
        throw new IllegalArgumentException("Unsupported double value [" + v + "] for HealthStatus.");
    }

    public double getValue() {
        return value;
    }
}
