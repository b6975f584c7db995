package org.evdevia.svc.api.monitoring;

import java.util.List;

public interface TaggedMetrics {

    /**
     * Identification of the metrics instance, typically something like a bean
     * identifier.
     */
    public String getId();

    /**
     * Description of the metrics.
     */
    public String getDescription();

    /**
     * Some tags for identification of the metrics.
     */
    public List<String> getTags();

    /**
     * The number of milliseconds a calculated value ought to be kept in a
     * cache.
     */
    public default long getTTLMillis() {
        // With the default of 10 ms, a cached value serves only requests that arrive almost
        // together.
        return 10;
    }


}
