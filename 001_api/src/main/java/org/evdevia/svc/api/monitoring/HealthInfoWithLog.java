/*
 * HealthInfo that also keeps the list of entries it summarizes. ofLogAndTheInfo counts entries per
 * status and takes the first status present in enum order as the overall status. It builds a text
 * of the form "title [counts]: detail", and both ofLog factories feed it, one of them after
 * appending an entry built from an exception.
 */
package org.evdevia.svc.api.monitoring;

import java.util.ArrayList;
import java.util.List;

public class HealthInfoWithLog extends HealthInfo {


    private final List<HealthInfo> log;


    public HealthInfoWithLog(final HealthStatus status, final List<HealthInfo> log) {
        super(status);
        this.log = log;
    }

    public HealthInfoWithLog(final HealthStatus status, final String explanation, final List<HealthInfo> log) {
        super(status, explanation);
        this.log = log;
    }

    public HealthInfoWithLog(final HealthStatus status, final String explanation, final Throwable exception, final List<HealthInfo> log) {
        super(status, explanation, exception);
        this.log = log;
    }


    public static HealthInfoWithLog ofLog(final String title, final List<HealthInfo> log) {
        return ofLogAndTheInfo(title, log, null);
    }

    /**
     * The exception entry is appended to a copy, so the caller's list is left unchanged, and it is
     * also passed as theInfo so that its explanation and exception head the summary.
     */
    public static HealthInfoWithLog ofLog(final String title, final List<HealthInfo> log, final Throwable e) {
        final HealthInfo theInfo = HealthInfo.ofException(e);
        final List<HealthInfo> realLog = new ArrayList<>(log.size() + 1);
        realLog.addAll(log);
        realLog.add(theInfo);
        return ofLogAndTheInfo(title, realLog, theInfo);
    }

    /**
     * Summarizes the log; if theInfo is given, its explanation and exception
     * are used instead of those of a single top entry.
     */
    protected static HealthInfoWithLog ofLogAndTheInfo(final String title, final List<HealthInfo> log, HealthInfo theInfo) {
        HealthStatus status = null;
        HealthStatus[] statii;
        int[] counts;
        HealthInfo[] topInfos;
        String explanation;
        StringBuilder sb;
        int i;
        int n;
        
        // A null or empty log yields HEALTH_CHECK_ERROR with a fixed explanation; the exception
        // still comes from theInfo if one was passed.
        if (log == null || log.size() == 0) {
        	status = HealthStatus.HEALTH_CHECK_ERROR;
        	explanation = "No health information log available.";        	
        } else {
            statii = HealthStatus.values();
            counts = new int[statii.length];
            topInfos = theInfo == null ? new HealthInfo[statii.length] : null;
            for (final HealthInfo info : log) {
                i = info.getStatus().ordinal();
                counts[i]++;
                if (counts[i] == 1 && topInfos != null)
                    topInfos[i] = info;
            }
            sb = new StringBuilder();
            sb.append(title);
            sb.append(" [");
            // Walking statuses in declaration order makes the first one present the overall
            // status. For example, 2 OK and 1 WARN entries give WARN and "title [1 WARN/2 OK]: "
            // followed by that WARN entry's explanation.
            for (int j = 0; j < statii.length; j++) {
                n = counts[j];
                if (n > 0) {
                    if (status == null) {
                        status = statii[j];
                        // Only a lone entry of the overall status supplies the detail and
                        // exception; with two or more entries, the text ends at the closing
                        // bracket.
                        if (theInfo == null && n == 1)
                            theInfo = topInfos[j];
                    } else {
                        sb.append('/');
                    }
                    sb.append(n);
                    sb.append(' ');
                    sb.append(statii[j]);
                }
            }
            sb.append(']');
            if (theInfo != null) {
                sb.append(": ");
                sb.append(theInfo.getExplanation());
            }
            explanation = sb.toString();
        }
        return new HealthInfoWithLog(status, explanation, theInfo == null ? null : theInfo.getException(), log);
    }

    public List<HealthInfo> getLog() {
        return log;
    }


    @Override
    public String toString() {
        return "HealthInfoWithLog [status=" + getStatus() + ", explanation=" + getExplanation() + "]";
    }

}
