/*
 * Hands every line and word back unchanged, so the line reader performs no history or variable
 * expansion.
 */
package org.evdevia.svc.runner.sshd;

import org.jline.reader.Expander;
import org.jline.reader.History;

public class NoopExpander implements Expander {

    @Override
    public String expandHistory(History history, String line) {
        return line;
    }

    @Override
    public String expandVar(String word) {
        return word;
    }

}
