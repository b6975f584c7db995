package org.evdevia.svc.runner;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter2;

/**
 * Process setup shared by Main and Bootstrap.
 */
public abstract class Setup {

	/**
	 * Configures logback from logback.xml in the etc folder, if there is one; otherwise logback's
	 * own defaults stay in place.
	 * 
	 * @return the calling thread.
	 */
	public static Thread setup() {
		Path etcDir = Config.getEtcDir();
		Path logbackXml = etcDir == null ? null : etcDir.resolve("logback.xml");
		if (logbackXml != null && Files.isRegularFile(logbackXml)
				&& LoggerFactory.getILoggerFactory() instanceof LoggerContext lc) {
			lc.reset();
			JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(lc);
			try {
				configurator.doConfigure(logbackXml.toFile());
			} catch (JoranException e) {
				// The status list says what went wrong.
			}
			new StatusPrinter2().printInCaseOfErrorsOrWarnings(lc);
		}
		LoggerFactory.getLogger(Setup.class).info("svc-runner etc folder is [{}].", etcDir);
		return Thread.currentThread();
	}

	public static void stopLogback() {
		if (LoggerFactory.getILoggerFactory() instanceof LoggerContext lc) {
			lc.stop();
		}
	}
}
