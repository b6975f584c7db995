/*
 * Keeps a bounded ring buffer of the most recent logback status events and reports them as a
 * health check. register subscribes to a StatusManager and seeds the buffer from its existing
 * list. After that, addStatusEvent appends each new event and drops the oldest once maxEvents is
 * exceeded. call snapshots the buffer through fetchEvents and maps each event to a HealthInfo. The
 * buffer indices are read and written only inside methods synchronized on the instance.
 */
package org.evdevia.svc.runner.monitoring.system;

import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusListener;
import ch.qos.logback.core.status.StatusManager;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.evdevia.svc.api.monitoring.HealthCheck;
import org.evdevia.svc.api.monitoring.HealthInfo;
import org.evdevia.svc.api.monitoring.HealthInfoWithLog;
import org.evdevia.svc.api.monitoring.HealthStatus;

public class LogbackHealthCheck implements HealthCheck, StatusListener {
    private static final DateTimeFormatter DF = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    private final int maxEvents;
    private final ZoneId zoneId;

    // ring buffer of the most recent events, indices taken modulo maxEvents
    private int nFirst, nLast;
    /**
     * nFirst and nLast count events seen overall. Live entries have absolute indices in [nFirst,
     * nLast), and there are at most maxEvents of them.
     */
    private Status[] events;

    /**
     * maxEvents must be positive. Zero makes the modulo in addStatusEvent throw
     * ArithmeticException, and a negative size fails array creation.
     */
    public LogbackHealthCheck(int maxEvents, ZoneId zoneId) {
        this.maxEvents = maxEvents;
        this.events = new Status[maxEvents];
        this.nFirst = 0;
        this.nLast = 0;
        this.zoneId = zoneId;
    }

    protected HealthInfo healthOfStatus(Status logbackStatus) {
        final HealthStatus status;
        // Any level other than INFO, WARN or ERROR maps to HEALTH_CHECK_ERROR.
        switch (logbackStatus.getLevel()) {
            case Status.INFO: status = HealthStatus.OK; break;
            case Status.WARN: status = HealthStatus.WARN; break;
            case Status.ERROR: status = HealthStatus.CRITICAL; break;
            default: status = HealthStatus.HEALTH_CHECK_ERROR; break;
        }
        final Throwable throwable = logbackStatus.getThrowable();

        final OffsetDateTime ts = OffsetDateTime.ofInstant(Instant.ofEpochMilli(logbackStatus.getTimestamp()), zoneId);
        // The explanation is the ISO offset timestamp in zoneId, then a space, then the logback
        // message.
        final String msg = ts.format(DF) + " " + logbackStatus.getMessage();
        return new HealthInfo(status, msg, throwable);
    }

    @Override
    public HealthInfo call() throws Exception {
        final Status[] events = fetchEvents();
        if (events.length == 0) {
            return new HealthInfo(HealthStatus.WARN, "No logback status information available.");
        } else if (events.length == 1) {
            return healthOfStatus(events[0]);
        } else {
            List<HealthInfo> log = new ArrayList<>(events.length);
            // Walks newest first, so log.get(0) is the latest event, and its status and
            // explanation become the overall result.
            for (int i = events.length; --i >= 0; ) {
                log.add(healthOfStatus(events[i]));
            }
            final HealthInfo last = log.get(0);
            return new HealthInfoWithLog(last.getStatus(), last.getExplanation(), log);
        }
    }

    public int getMaxEvents() {
        return maxEvents;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    @Override
    public String getId() {
        return "system.logback";
    }

    @Override
    public String getDescription() {
        return "Check the health of the logback logging backend.";
    }

    @Override
    public List<String> getTags() {
        return List.of("system", "logback");
    }

    protected synchronized Status[] fetchEvents() {
        // The copy is ordered oldest first, for example maxEvents 3, nFirst 5 and nLast 8 read
        // slots 2, 0 and 1.
        int n = nLast - nFirst;
        Status[] ret = new Status[n];
        for (int i = 0; i < n; ++i) {
            ret[i] = events[(nFirst + i) % maxEvents];
        }
        return ret;
    }

    public synchronized void register(StatusManager sm) {
        sm.add(this);

        List<Status> statii = sm.getCopyOfStatusList();
        // Keeps only the last maxEvents statuses. For example, 10 statuses with maxEvents 4 give
        // nFirst 6 and nLast 10, and indices 6 to 9 fill slots 2, 3, 0 and 1.
        this.nFirst = Integer.max(statii.size() - maxEvents, 0);
        this.nLast = statii.size();
        for (int i = this.nFirst; i < this.nLast; ++i) {
            this.events[i % this.maxEvents] = statii.get(i);
        }
    }

    @Override
    public synchronized void addStatusEvent(Status status) {
        this.events[this.nLast % this.maxEvents] = status;
        this.nLast += 1;
        // After the oldest slot has been overwritten, nFirst moves forward so that only maxEvents
        // entries count as live.
        if (this.nLast - this.nFirst > this.maxEvents) {
            this.nFirst = this.nLast - this.maxEvents;
        }
    }

}
