/*
 * Describes one module layer by label, module path, parent label and opens directives, and turns
 * the parent chain into a dotted key. resolve walks parents through a map, resolving each parent
 * first and caching parentKey and key, so getKey and getParentKey work only after resolve. The
 * boot layer is built already resolved, with key and label both set to BOOT_LABEL.
 */
package org.evdevia.svc.runner;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public class LayerConfig {

    public static final String BOOT_LABEL = "$boot";

    private final String label;

    private final Path modulePath;

    private final String parent;

    private final List<OpensDirective> opens;

    private String parentKey;

    private String key;

    /**
     * Set while the parent chain is resolved, so a chain that leads back here is reported.
     */
    private boolean resolving;

    protected LayerConfig(final String label, final Path modulePath, final String parent,
            final List<OpensDirective> opens) {
        super();
        this.label = label;
        this.modulePath = modulePath;
        this.parent = parent;
        this.opens = opens;
    }

    protected LayerConfig(final List<OpensDirective> opens) {
        super();
        this.label = BOOT_LABEL;
        this.modulePath = null;
        this.parent = null;
        this.key = BOOT_LABEL;
        this.opens = opens;
    }

    public static LayerConfig ofUnresolved(final String label, final Path modulePath, final String parent,
            final List<OpensDirective> opens) {
        // Rejecting the boot label here keeps isBoot true only for the instance built by ofBoot.
        if (BOOT_LABEL.equals(label)) {
            throw new IllegalArgumentException("Cannot configure " + BOOT_LABEL + " layer.");
        }
        if (BOOT_LABEL.equals(parent)) {
            throw new IllegalArgumentException("Cannot use " + BOOT_LABEL + " layer as parent.");
        }
        return new LayerConfig(label, modulePath, parent, opens);
    }

    public static LayerConfig ofBoot() {
        return new LayerConfig(List.of());
    }

    public boolean isBoot() {
        // Reference comparison: only the boot constructor assigns the BOOT_LABEL constant itself
        // to key.
        return key == BOOT_LABEL;
    }

    public String getLabel() {
        return label;
    }

    public Path getModulePath() {
        return modulePath;
    }

    public String getParent() {
        return parent;
    }

    public List<OpensDirective> getOpens() {
        return opens;
    }

    protected void checkResolved() {
        if (key == null) {
            throw new IllegalArgumentException("Layer [" + label + "] is not yet resolved.");
        }
    }

    public String getParentKey() {
        checkResolved();
        return parentKey;
    }

    String getKey() {
        checkResolved();
        return key;
    }

    /**
     * Example: a with no parent, b with parent a, c with parent b give keys "a", "a.b" and
     * "a.b.c"; resolving c first resolves b and a on the way, and later calls return the cached
     * key.
     */
    public String resolve(final Map<String, LayerConfig> unresolved) {
        if (key == null) {
            if (resolving) {
                throw new IllegalArgumentException("Layer [" + label + "] is part of a cycle of parent layers.");
            }
            // Never reset: after success key is non-null and this branch is skipped, so meeting
            // the flag again means the parent chain returned here before this layer got a key.
            resolving = true;
            if (parent == null) {
                parentKey = null;
                key = label;
            } else {
                if (label.equals(parent)) {
                    throw new IllegalArgumentException("Layer [" + label + "] references itself as a parent.");
                }
                final LayerConfig p = unresolved.get(parent);
                if (p == null) {
                    throw new IllegalArgumentException(
                            "Cannot resolve parent layer [" + parent + "] of layer [" + label + "].");
                }
                // Recursion depth equals the length of the parent chain; a missing parent fails
                // with the lookup error above instead.
                parentKey = p.resolve(unresolved);
                key = parentKey + "." + label;
            }
        }
        return key;
    }
}
