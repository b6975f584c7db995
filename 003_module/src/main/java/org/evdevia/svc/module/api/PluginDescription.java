package org.evdevia.svc.module.api;

public interface PluginDescription {

    String getName();

    String getProject();

    /**
     * @return The url to load for this plugin.
     */
    String getUrl();

    /**
     * @return The fully qualified name of the plugin's main class.
     */
    String getMainClass();

    String getFeature();

    String getCssUrl();

    /**
     * May be null; null sorts after every numeric priority, higher values first.
     */
    Integer getPriority();
}
