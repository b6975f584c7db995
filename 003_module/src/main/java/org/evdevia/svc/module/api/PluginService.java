/*
 * Looks up the plugin descriptions registered for a given project name.
 */
package org.evdevia.svc.module.api;

import java.util.List;

public interface PluginService {
    List<PluginDescription> getAllForProject(String project);
}
