/*
 * Loads YAML configuration sections by PID from the adm.d and adm.d.override folders under the etc
 * directory, stores the latest one per PID, and notifies per-PID listeners through the context's
 * manipulator scheduling. The constructor resolves both folders and records the names of the
 * override folder's YAML files, and adm.d files with those names are skipped. start sets the
 * context, loads adm.d and then the override folder, and when the watch property is true it
 * submits a background watcher that reloads created or modified YAML files. A reloaded section
 * calls listeners only when its content differs from the stored one, and listen replays the
 * current config at once. stop cancels the watcher and clears the context.
 */
package org.evdevia.svc.runner;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.Watchable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ConfigPidInfo;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ThrowableInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationEngineImpl extends HasContext implements ConfigurationEngine {

    /**
     * Read by start with a default of false, so folder watching is off unless this property is set
     * to true.
     */
    private static final String WATCH_CONFIG_FOLDER_PROPERTY = "svc.runner.watchConfigFolder";



    final static Logger log = LoggerFactory.getLogger(ConfigurationEngineImpl.class);
    private final Path admPath;
    /**
     * Bare file names, not full paths, because they are compared with getFileName() of adm.d
     * entries; immutable and empty when there is no etc directory or no override folder.
     */
    private final Set<Path> admExcludes;
    private final Path admPathOverride;
    /**
     * Replaced whole on every load of a PID; a concurrent map because the watcher thread writes it
     * while callers read it.
     */
    private final Map<String, ConfigSet> configSetsByPid;
    /**
     * Entries are created by listen even for PIDs with no config yet, so such PIDs still show up
     * in listPids.
     */
    private final Map<String, List<Consumer<ConfigWrapper>>> listeners;
    /**
     * Assigned only by scanAdmPath, so it stays null unless watching was enabled.
     */
    private Future<?> scanFuture;

    /**
     * Pairs a parsed config with the path or resource name it came from; the inherited bucket
     * collects listener failures, which listPids reports.
     */
    private static final class ConfigSet extends ThrowableBucket {

        public final String location;
        public final ConfigWrapper config;

        public ConfigSet(String location, ConfigWrapper config) {
            this.location = location;
            this.config = config;
        }
    }

    /**
     * With no etc directory both folder paths stay null and loadAdmPathFiles skips them; if
     * listing the override folder fails, the excludes gathered so far are kept.
     */
    public ConfigurationEngineImpl() {
        configSetsByPid = new ConcurrentHashMap<>();
        listeners = new ConcurrentHashMap<>();
        Path etcDir = Config.getEtcDir();
        if (etcDir == null) {
            log.info("svc-runner etc path not configured, will not read properties from adm.d folder.");
            admPath = null;
            admPathOverride = null;
            admExcludes = Set.of();
        } else {
            admPath = etcDir.resolve("adm.d");
            log.info("Will scan *.yaml from folder [{}].", admPath);
            admPathOverride = etcDir.resolve("adm.d.override");
            log.info("Will scan *.yaml from folder [{}].", admPathOverride);
            if (Files.isDirectory(admPathOverride)) {
                log.info("Scanning config folder [{}] for *.yaml files to exclude from [{}].", admPathOverride, admPath);
                admExcludes = new HashSet<>();
                try (DirectoryStream<Path> files = Files.newDirectoryStream(admPathOverride, "*.yaml")) {
                    files.forEach(p -> admExcludes.add(p.getFileName()));
                } catch (IOException e) {
                    log.warn("Unable to scan [" + admPathOverride + "] for excludes.", e);
                }
                log.info("Will exclude {} from [{}].", admExcludes, admPath);
            } else {
                admExcludes = Set.of();
            }
        }
    }

    /**
     * I/O errors from the initial load are logged rather than thrown, so the watcher can still
     * start afterwards.
     */
    void start(ServiceContext svcCtxt) {
        setContext(svcCtxt);
        try {
            loadAdmPathFiles();
        } catch (IOException e) {
            log.error("I/O error scanning [{}]", admPath, e);
        }
        boolean doWatch = Config.getBooleanProperty(WATCH_CONFIG_FOLDER_PROPERTY, false);
        if (doWatch) scanAdmPath();
    }

    /**
     * cancel(true) interrupts the watcher thread, which is normally blocked in take() and leaves
     * through the InterruptedException branch.
     */
    public void stop() {
        if (scanFuture != null) {
            log.info("Intrerrupting scan of folder [{}].", admPath);
            scanFuture.cancel(true);
        }
        clearContext();
    }

    /**
     * Loads one stream directly, without the folders, and still calls listeners just as a folder
     * load does.
     */
    public void loadTestYaml(ServiceContext svcCtxt, InputStream is, String res) throws IOException {
        setContext(svcCtxt);
        log.info("Loading config from resource [{}] for unit test purposes.", res);
        loadYamlResource(is, res);
    }

    /**
     * One WatchService covers both folders; key.watchable() tells them apart. Changed files from
     * one key's batch go into a set, so a file that got both a create and a modify event is loaded
     * only once.
     */
    private void scanAdmPath() {
        scanFuture = CoreServiceImpl.INSTANCE.getExecutorService().submit(() -> {
            try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
                log.info("Starting to watch folder [{}].", admPath);
                admPath.register(watcher, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE);
                if (Files.isDirectory(admPathOverride)) {
                    log.info("Starting to watch folder [{}].", admPathOverride);
                    admPathOverride.register(watcher, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE);
                } else {
                    log.warn("Folder [{}] does not exist, not watching it.", admPathOverride);
                }
                WatchKey key;
                // take() blocks until events arrive. The loop ends on interruption, on an invalid
                // key, or on an error caught below.
                while ((key = watcher.take()) != null) {
                    Watchable watchable = key.watchable();
                    if (watchable instanceof Path folder) {
                        Set<Path> changedYamls = new HashSet<>();
                        for (WatchEvent<?> event : key.pollEvents()) {
                            WatchEvent.Kind<?> kind = event.kind();
                            if (kind == OVERFLOW) {
                                log.warn("Watch key for folder [{}] reported overflow.", folder);
                                continue;
                            }
                            @SuppressWarnings(value = "unchecked")
                            WatchEvent<Path> ev = (WatchEvent<Path>) event;
                            Path filename = ev.context();
                            String fn = filename.getFileName().toString();
                            boolean isYaml = fn.endsWith(".yaml");
                            // Deletes leave the stored configs in place; nothing is removed from
                            // configSetsByPid.
                            if (kind == ENTRY_DELETE) {
                                if (isYaml) {
                                    log.warn("YAML file [{}] in folder [{}] has been deleted, affected configurations will disappear in next program run.", filename, folder);
                                } else if (log.isDebugEnabled()) {
                                    log.debug("Non-YAML file [{}] in folder [{}] has been deleted.", filename, folder);
                                }
                                continue;
                            }
                            // A watched change in adm.d skips the files the override folder
                            // excludes, as the startup load does.
                            if (isYaml && folder.equals(admPath) && admExcludes.contains(filename)) {
                                log.info("Skipping excluded file [{}].", filename);
                                continue;
                            }
                            if (isYaml) {
                                Path yamlFile = folder.resolve(filename);
                                log.info("Received event [{}] for yaml file [{}].", kind, yamlFile);
                                changedYamls.add(yamlFile);
                                continue;
                            }
                            log.warn("Ignoring file [{}] in folder [{}], which is not *.yaml.", filename, folder);
                        }
                        // Loading happens after the whole batch is sorted, and before reset, so
                        // events for the same folder queue up meanwhile.
                        for (Path yamlFile : changedYamls) loadAdmPathYamlFile(yamlFile);
                        // A key must be reset to deliver further events. A false result breaks the
                        // outer loop, which ends watching of both folders, not just this one.
                        if (!key.reset()) {
                            log.warn("Watch key for folder [{}] became invalid, leaving watcher loop.", folder);
                            break;
                        }
                    } else {
                        log.warn("Watch key [{}] is not associated with a known folder.", key);
                    }
                }
            } catch (InterruptedException e) {
                log.info("Leaving watcher for folder [{}].", admPath);
                if (log.isDebugEnabled()) log.debug("Watcher for folder [{}] interrupted exception", admPath, e);
            } catch (Throwable e) {
                log.error("Error watching folder [{}]", admPath, e);
            }
        });
    }

    /**
     * The listener runs through scheduleManipulator, not on the caller's thread. A throw is
     * recorded on this ConfigSet and passed on to the ComponentManager when one is present.
     */
    private void callListener(Consumer<ConfigWrapper> listener, String pid, ConfigSet configSet) {
        getContext().scheduleManipulator(() -> {
            try {
                log.info("Calling listener [{}] on PID {}", listener, pid);
                listener.accept(configSet.config);
            } catch (Throwable e) {
                ThrowableInfo ti = configSet.error(log, "Error calling listener [{}] on PID {}", listener, pid, e);
                getContext().getService(ComponentManager.class).ifPresent(cm -> cm.recordConfigException(ti));
            }
        });
    }

    /**
     * PIDs nobody listens to are stored but trigger nothing.
     */
    private void callListeners(String pid, ConfigSet configSet) {
        List<Consumer<ConfigWrapper>> pidListeners = listeners.get(pid);
        if (pidListeners == null) return;
        for (Consumer<ConfigWrapper> listener : pidListeners) {
            callListener(listener, pid, configSet);
        }
    }

    /**
     * The new ConfigSet is stored before the comparison, so even unchanged content refreshes the
     * location and starts with an empty error bucket. For example, reloading a file whose section
     * for PID a.b has equal content finds the old entry, sees equal maps and skips the listeners.
     */
    private void loadYamlResource(InputStream is, String res) throws IOException {
        Map<String, Map<String, ?>> configs = ConfigurationFiles.readYaml(is, res);
        for (Map.Entry<String, Map<String, ?>> e : configs.entrySet()) {
            String pid = e.getKey();
            Map<String, ?> config = e.getValue();
            ConfigWrapper cw = new ConfigWrapper(pid, config);
            ConfigSet configSet = new ConfigSet(res, cw);
            ConfigSet old = configSetsByPid.put(pid, configSet);
            if (old != null) {
                if (old.config.getContent().equals(config)) {
                    log.info("Config PID [{}] did not change, not calling listeners.", pid);
                    continue;
                }
                log.info("Config PID [{}] changed,calling listeners again.", pid);
            }
            callListeners(pid, configSet);
        }
    }

    /**
     * I/O and parse failures are logged here, so one bad file does not stop the rest of a
     * directory scan or the watcher.
     */
    private void loadAdmPathYamlFile(Path p) {
        try (InputStream is = Files.newInputStream(p)) {
            loadYamlResource(is, p.toString());
        } catch (IOException e) {
            log.error("Error reading yaml file [" + p + "]", e);
        }
    }

    /**
     * A null excludes set loads every file. The counter is atomic only because the lambda needs a
     * mutable holder; it counts files handed to loadAdmPathYamlFile whether or not they parsed.
     */
    private void loadAdmDirectory(Path dir, Set<Path> excludes) throws IOException {
        if (Files.isDirectory(dir)) {
            log.info("Scanning config folder [{}] for *.yaml files...", dir);
            AtomicInteger nyaml = new AtomicInteger();
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.yaml")) {
                files.forEach(p -> {
                    if (excludes != null && excludes.contains(p.getFileName())) {
                        log.info("Skipping excluded file [{}].", p.getFileName());
                    } else {
                        loadAdmPathYamlFile(p);
                        nyaml.incrementAndGet();
                    }
                });
            }
            log.info("Loaded [{}] yaml files from config folder [{}].", nyaml, dir);
        } else {
            log.warn("Skipping config folder [{}], which is not a directory.", dir);
        }
    }

    /**
     * The override folder loads second, so a section for a PID already loaded from adm.d replaces
     * it and calls listeners again if its content differs.
     */
    private void loadAdmPathFiles() throws IOException {
        if (admPath != null) loadAdmDirectory(admPath, admExcludes);
        if (admPathOverride != null) loadAdmDirectory(admPathOverride, null);
    }

    /**
     * Registers before checking for a stored config, so the new listener also gets the current
     * config right away. The returned handle removes one occurrence of this consumer; the per-PID
     * list stays in the map even when empty.
     */
    @Override
    public AutoCloseable listen(String pid, Consumer<ConfigWrapper> updated) {
        List<Consumer<ConfigWrapper>> pidListeners =
            listeners.computeIfAbsent(pid, k -> new CopyOnWriteArrayList<>());
        pidListeners.add(updated);
        ConfigSet configSet = configSetsByPid.get(pid);
        if (configSet != null) callListener(updated, pid, configSet);
        return () -> pidListeners.remove(updated);
    }

    @Override
    public List<ConfigPidInfo> listPids() {
        Set<String> pids = new HashSet<>();
        pids.addAll(configSetsByPid.keySet());
        pids.addAll(listeners.keySet());
        List<String> sorted = new ArrayList<>(pids);
        Collections.sort(sorted);
        List<ConfigPidInfo> ret = new ArrayList<>();
        for (String pid : sorted) {
            ConfigSet configSet = configSetsByPid.get(pid);
            List<Consumer<ConfigWrapper>> pidListeners = listeners.get(pid);
            ret.add(new ConfigPidInfo(pid, configSet == null ? null : configSet.config.getContent().size(), pidListeners == null ? null : pidListeners.size(), configSet == null ? null : configSet.location, configSet == null ? null : configSet.getThrowables()));
        }
        return ret;
    }

    @Override
    public Optional<ConfigWrapper> getPid(String pid) {
        ConfigSet configSet = configSetsByPid.get(pid);
        if (configSet == null) return Optional.empty();
        return Optional.of(configSet.config);
    }
}
