/*
 * Pairs a command's name with its help text.
 */
package org.evdevia.svc.runner.sshd;

public record CommandInfo(String name, String helpText) {
}
