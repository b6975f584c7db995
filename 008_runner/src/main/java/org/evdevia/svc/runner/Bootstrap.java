/*
 * Entry point that is called with exactly one argument, "start" or "stop", and both calls must
 * come to the same process. "start" sets up the runtime, starts a ServiceContextImpl held in a
 * static field, and then blocks in a loop until the core service reports that it has been
 * destroyed. "stop" stops and synchronizes that same context, then always destroys the core
 * service and shuts logging down.
 */
package org.evdevia.svc.runner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class captures the start and stop of a Windows service.
 */
public class Bootstrap {
    private static final Logger log = LoggerFactory.getLogger(Bootstrap.class);

    /**
     * Only the "start" branch sets this. "stop" reads it, so if no start ran in this process it is
     * null and the resulting exception is logged by the stop branch's catch block.
     */
    static ServiceContextImpl svcCtxt;

    public static void main(String[] args) throws Exception {
        String mode = null;
        // Any other argument count leaves mode null, and the call ends in the
        // IllegalArgumentException below.
        if (args != null && args.length == 1) {
            mode = args[0];
        }
        if ("start".equals(mode)) {
            Setup.setup();
            try {
                int keepaliveTimeout = Config.getIntProperty("svc.runner.keepaliveTimeout", 10000);
                Config.registerSecurityProviders();
                Config.registerTLSRootCAs();
                svcCtxt = new ServiceContextImpl();
                svcCtxt.start();
                CoreServiceImpl cs = CoreServiceImpl.INSTANCE;
                while (!cs.waitForDestroy(keepaliveTimeout)) {
                    if (log.isDebugEnabled())
                        log.debug("KEEPALIVE: Windows Service.");
                }
            }
            catch (Throwable e) {
                log.error("Unexpected error running svc-runner Windows Service", e);
            }
            log.info("Leaving svc-runner Windows Service.");
        } else if ("stop".equals(mode)) {
            try {
                int stopTimeout = Config.getIntProperty("svc.runner.stopTimeout", 10000);
                svcCtxt.stop(stopTimeout);
                svcCtxt.synchronize(stopTimeout);
            }
            catch (Throwable e) {
                log.error("Unexpected error stopping svc-runner Windows Service", e);
            }
            finally {
                CoreServiceImpl.destroyInstance();
                Setup.stopLogback();
            }
        } else {
            throw new IllegalArgumentException("Unrecognized command line parameters sepcified (must be \"start\" or \"stop\").");
        }
    }

}
