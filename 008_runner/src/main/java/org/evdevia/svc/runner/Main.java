/*
 * Starts the service context, parks the main thread until a shutdown hook clears keepWorking, then
 * stops components, waits for pending jobs and destroys the core service. The hook and main thread
 * hand control back and forth through the monitor of mainThread: the hook sets the flag and
 * notifies, then waits until main has finished cleanup and notifies back, after which the hook
 * stops logging and halts the VM with 0, or 1 if its wait was interrupted.
 */
package org.evdevia.svc.runner;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    private static final Logger log = LoggerFactory.getLogger(Main.class);

    public static void main(final String[] args) throws Exception {
        final Thread mainThread = Setup.setup();
        int status = 0;
        try {
            final AtomicBoolean keepWorking = new AtomicBoolean(true);
            final int stopTimeout = Config.getIntProperty("svc.runner.stopTimeout", 10000);
            final int keepaliveTimeout = Config.getIntProperty("svc.runner.keepaliveTimeout", 10000);
            final ServiceContextImpl svcCtxt = new ServiceContextImpl();
            Config.registerSecurityProviders();
            Config.registerTLSRootCAs();
            svcCtxt.start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                log.info("Shutdown hook caught exit signal...");
                synchronized (mainThread) {
                    keepWorking.set(false);
                    mainThread.notify();
                    int ret;
                    try {
                        // wait() releases the mainThread monitor, which the main loop needs in
                        // order to leave its wait and later notify back.
                        mainThread.wait();
                        log.info("Shutdown hook detected finish of main thread.");
                        ret = 0;
                    } catch (InterruptedException e1) {
                        log.error("Shutdown hook interrupted while waiting for main thread.", e1);
                        ret = 1;
                    }
                    Setup.stopLogback();
                    Runtime.getRuntime().halt(ret);
                }
            }));
            synchronized (mainThread) {
                while (keepWorking.get()) {
                    if (log.isDebugEnabled()) {
                        log.debug("KEEPALIVE: main thread.");
                    }
                    // Timed wait so the flag is rechecked and a keepalive line logged every
                    // keepaliveTimeout milliseconds, 10000 by default.
                    mainThread.wait(keepaliveTimeout);
                }
            }
            log.info("Main thread will stop components upon exit signal.");
            // stop already synchronizes internally before stopping the registry; this second
            // synchronize waits for jobs scheduled during that teardown.
            svcCtxt.stop(stopTimeout);
            svcCtxt.synchronize(stopTimeout);
            log.info("About to leave main thread.");
        } catch (final Throwable e) {
            log.error("Caught unexpected exception in svc-runner main", e);
            status = 1;
        } finally {
            CoreServiceImpl.destroyInstance();
        }
        log.info("Informing shutdown hook about end of main thread.");
        synchronized (mainThread) {
            mainThread.notify();
        }
        log.info("Leaving main thread.");
        System.exit(status);
    }

}
