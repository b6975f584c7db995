/*
 * Keeps plugin descriptions grouped by project, each group held in a list sorted by priority and
 * then name. Bind and unbind callbacks insert or remove entries by binary search while locking
 * that project's list. getAllForProject copies the list under the same lock, so readers never see
 * a half-updated list.
 */
package org.evdevia.svc.module.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.evdevia.svc.module.api.PluginDescription;
import org.evdevia.svc.module.api.PluginService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginServiceImpl implements PluginService {
    private final static Logger log = LoggerFactory.getLogger(PluginServiceImpl.class);

    /**
     * Each list stays sorted by PLUGIN_ORDER so binarySearch works; lists stay in the map even
     * when emptied.
     */
    private final Map<String, List<PluginDescription>> pluginsByProject = new ConcurrentHashMap<>();

    // Orders by descending priority (null last), then by name.
    private static final Comparator<PluginDescription> PLUGIN_ORDER = new Comparator<PluginDescription>() {

        @Override
        public int compare(PluginDescription o1, PluginDescription o2) {
            final int r;
            // A null priority sorts after any set one; e.g. priorities 5, null, 10 order as 10, 5,
            // null.
            if (o1.getPriority() == null) {
                r = o2.getPriority() == null ? 0 : 1;
            } else if (o2.getPriority() == null) {
                r = -1;
            } else {
                r = o2.getPriority().compareTo(o1.getPriority());
            }
            if (r != 0) {
                return r;
            }
            // Equal priorities fall back to name, so two entries compare equal only when both
            // priority and name match.
            return o1.getName().compareTo(o2.getName());
        }
    };

    public void pluginBound(String key, PluginDescription plugin) {
        final String project = plugin.getProject();

        // computeIfAbsent creates each project's list atomically, so concurrent binds for a new
        // project share one list and one lock.
        final List<PluginDescription> plugins = pluginsByProject.computeIfAbsent(project, k -> new ArrayList<>());

        log.info("Bound [{}] for key [{}]", plugin, key);
        synchronized (plugins) {
            int i = Collections.binarySearch(plugins, plugin, PLUGIN_ORDER);
            if (i >= 0) {
                // A duplicate is judged by priority and name only, even if the other fields
                // differ.
                throw new IllegalArgumentException("Duplicate registration of plugin for project [" + project + "]"
                        + ", name [" + plugin.getName() + "]" + " and priority [" + plugin.getPriority() + "]");
            }

            // A miss returns minus the insertion point minus one; e.g. -3 means insert at index 2,
            // which keeps the list sorted.
            int insertion = -i - 1;
            if (log.isDebugEnabled()) {
                log.debug("Inserted [{}] at index [{}]", plugin, insertion);
            }
            plugins.add(insertion, plugin);
        }
    }

    public void pluginUnbound(String key, PluginDescription plugin) {
        final String project = plugin.getProject();

        // Unlike bind, this creates no list, so unbinding for an unknown project does nothing.
        final List<PluginDescription> plugins = pluginsByProject.get(project);
        if (plugins == null)
            return;

        log.info("Unbound [{}] for key [{}]", plugin, key);
        synchronized (plugins) {
            // The match uses the comparator, so whichever entry has the same priority and name is
            // removed, not necessarily this object.
            int i = Collections.binarySearch(plugins, plugin, PLUGIN_ORDER);
            if (i >= 0) {
                if (log.isDebugEnabled()) {
                    log.debug("Removing [{}] at index [{}]", plugin, i);
                }
                plugins.remove(i);
            } else {
                log.warn("Plugin [{}] not found.", plugin);
            }
        }
    }

    @Override
    public List<PluginDescription> getAllForProject(String project) {
        final List<PluginDescription> plugins = pluginsByProject.get(project);
        if (plugins == null) {
            // Unknown projects get an immutable empty list; known ones get a fresh mutable copy
            // that the caller owns.
            return List.of();
        }

        synchronized (plugins) {
            return new ArrayList<>(plugins);
        }

    }
}
