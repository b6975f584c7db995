/*
 * Chooses whether JSON mapping uses getters or reads fields directly.
 */
package org.evdevia.svc.util.voc;

public enum FieldAccessStrategy {
	GETTER, FIELD
}
