/*
 * Runs the process-wide core service as one eagerly built instance. Class initialisation creates
 * INSTANCE, whose constructor sizes a fixed thread pool and a scheduled pool from configuration
 * and, when a master key is configured, opens a SecretsStore over the loaded secrets properties.
 * getSecret routes each request by scheme to that store, to configuration, to the environment or
 * to a fixed empty value. destroy shuts down the scheduled pool, then the plain pool, drops the
 * store and sets the destroyed flag under the instance monitor, which wakes any thread in
 * waitForDestroy.
 */
package org.evdevia.svc.runner;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import org.evdevia.svc.api.CoreService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreServiceImpl implements CoreService, Destroyable {

    private static final Logger log = LoggerFactory.getLogger(CoreServiceImpl.class);

    public static final String EXECUTOR_POOL_SIZE_PROPERTY = "svc.runner.executorPoolSize";

    public static final String SCHEDULED_EXECUTOR_POOL_SIZE_PROPERTY = "svc.runner.scheduledExecutorPoolSize";

    public static final String STOP_EXECUTOR_TRIES_PROPERTY = "svc.runner.stopExecutorTries";

    public static final String SECRETS_MASTER_KEY_PROPERTY = "svc.runner.secretsMasterKey";

    /**
     * Static fields initialise in textual order, so log, declared above, is already set when this
     * constructor runs init() and logs; placing this line above log would leave log null there.
     */
    protected static final CoreServiceImpl INSTANCE = new CoreServiceImpl();

    private ExecutorService executorService;

    private ScheduledExecutorService scheduledExecutorService;

    private SecretsStore secretsStore;

    private boolean destroyed;

    /**
     * Number of one-second waits shutdownService makes per pool, 30 by default, so about 30
     * seconds per pool at most.
     */
    private final int stopExecutorTries = Config.getIntProperty(STOP_EXECUTOR_TRIES_PROPERTY, 30);

    public static final CoreService provider() {
        return INSTANCE;
    }

    protected void init() {
        final int executorPoolSize = Config.getIntProperty(EXECUTOR_POOL_SIZE_PROPERTY, 4);
        final int scheduledExecutorPoolSize = Config.getIntProperty(SCHEDULED_EXECUTOR_POOL_SIZE_PROPERTY, 4);
        log.info("Starting core services with pool sizes [{}(executor)/{}(scheduled)].", executorPoolSize,
                scheduledExecutorPoolSize);

        executorService = Executors.newFixedThreadPool(executorPoolSize);
        scheduledExecutorService = Executors.newScheduledThreadPool(scheduledExecutorPoolSize);
        // The configuration property wins; the environment value is only the fallback default, and
        // with neither set the store stays null and every prop secret resolves to null.
        final String secretsMasterKey = Config.getProperty(SECRETS_MASTER_KEY_PROPERTY, System.getenv("SVCRUNNER_SECRETS_MK"));
        if (secretsMasterKey == null) {
            secretsStore = null;
            log.info("SVC secrets store is not configured, define SVCRUNNER_SECRETS_MK environment variable or " + SECRETS_MASTER_KEY_PROPERTY + " config variable.");
        } else {
            final Properties props = new Properties();
            Config.loadSecretsProperties(props);
            secretsStore = new SecretsStore(props, secretsMasterKey);
            log.info("Successfully initialized secrets store with KVC [{}].", secretsStore.getKvc());
        }
    }

    protected CoreServiceImpl() {
        super();
        init();
    }

    public Path getEtcDir() {
        return Config.getEtcDir();
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    @Override
    public String getSecret(final String pid, final String scheme, final String key) {
        log.info("PID [" + pid + "] is requesting secret for key [" + scheme + ":" + key + "]");
        try {
            // Any failure inside, including the unknown-scheme exception below and decryption
            // errors from the store, is rewrapped by the catch as a RuntimeException naming key
            // and PID.
            if ("prop".equals(scheme)) {
                if (secretsStore == null) {
                    return null;
                }
                return secretsStore.decrypt(pid, key);
            } else if ("conf".equals(scheme)) {
                return Config.getProperty(key);
            } else if ("env".equals(scheme)) {
                return System.getenv(key);
            } else if ("void".equals(scheme)) {
                return "";
            } else {
                throw new IllegalArgumentException("Unsupported key scheme [" + scheme + "], must be [prop], [env] or [void].");
            }
        } catch (Exception e) {
            throw new RuntimeException("Fetching secret key [" + key + "] for PID [" + pid + "]", e);
        }
    }

    private void shutdownService(final ExecutorService service, final String label) {
        log.info("Shutting down " + label + "...");
        // shutdownNow interrupts running tasks and returns those still queued, which are only
        // logged here and never run.
        final List<Runnable> runnables = service.shutdownNow();
        if (runnables != null) {
            for (final Runnable runnable : runnables) {
                log.warn("Runnable [" + runnable + "] has not been run by " + label + " before shutdown.");
            }
        }
        int ntries;
        try {
            ntries = 0;
            // ntries counts timed-out waits: with the default 30, a pool that ends during its
            // third wait leaves ntries at 2 and logs success, while 30 timeouts in a row end the
            // loop at the limit. A limit of 0 skips waiting and warns at once.
            while (ntries < stopExecutorTries && !service.awaitTermination(1, TimeUnit.SECONDS)) {
                ++ntries;
                log.info("Waiting for " + label + " to terminate (try " + ntries + ")...");
            }
            if (ntries < stopExecutorTries) {
                log.info(label + " has terminated after [" + ntries + "] tries.");
            } else {
                log.warn(label + " did not terminate after [" + ntries + "] tries.");
            }
        } catch (final InterruptedException e1) {
            log.warn("Waiting for " + label + " to terminate has been interrupted.");
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void destroy() throws DestroyFailedException {
        // Fields are nulled after shutdown, so a second destroy skips both pools.
        if (scheduledExecutorService != null) {
            shutdownService(scheduledExecutorService, "ScheduledExecutorService");
            scheduledExecutorService = null;
        }
        if (executorService != null) {
            shutdownService(executorService, "ExecutorService");
            executorService = null;
        }
        secretsStore = null;
        synchronized (this) {
            destroyed = true;
            notifyAll();
        }
    }

    @Override
    public synchronized boolean isDestroyed() {
        return destroyed;
    }

    public synchronized boolean waitForDestroy(final long timeout) throws InterruptedException {
        if (!destroyed) {
            // Waits once: a timeout, notify or spurious wakeup all fall through to return the
            // current flag. A timeout of 0 waits with no limit.
            wait(timeout);
        }
        return destroyed;
    }

    public static void destroyInstance() {
        log.info("Destroying CoreService.");
        // Catches every Throwable so Main's finally block always continues on to notify the
        // shutdown hook.
        try {
            INSTANCE.destroy();
        } catch (final Throwable e) {
            log.warn("Error destroying CoreService", e);
        }
    }

}
