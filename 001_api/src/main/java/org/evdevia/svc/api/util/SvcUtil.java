package org.evdevia.svc.api.util;

/**
 * The helper class for reusable code.
 */
public abstract class SvcUtil {
    /**
     * Given a byte size, we emit returns in kB and upward if necessary.
     * 
     * @param size
     *            A non negative byte size.
     * @return A string representation with 1 digit.
     */
    public static String bytesHumanReadable(long size) {
        if (size < 0l)
            throw new IllegalArgumentException(
                    "Negative byte size [" + size + "].");

        final long step = 1024l;
        long current = step;
        String[] units = { "kB", "MB", "GB", "TB", "PB" };
        int i = 0;
        // Stops at PB, so current never exceeds 1024^5 and the product cannot overflow a long.
        while (i < units.length - 1 && size >= (current * step)) {
            current *= step;
            ++i;
        }
        String unit = units[i];
        // Rounds to tenths: 1536 bytes gives 15, printed "1.5kB"; sizes below 1024 still use kB.
        long value = Math.round(10.0 * size / current);
        return Long.toString(value / 10) + "."
                + Character.forDigit((int) (value % 10), 10) + unit;
    }
}
