/*
 * Goes through the file stores of the default file system and, for each one that is writable and
 * has a nonzero size, computes the percentage in use and judges it with ThresholdCheck. A store
 * that fails to report adds a HEALTH_CHECK_ERROR entry instead, and all entries are combined under
 * "Disks".
 */
package org.evdevia.svc.runner.monitoring.system;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.List;

import org.evdevia.svc.api.monitoring.HealthCheck;
import org.evdevia.svc.api.monitoring.HealthInfo;
import org.evdevia.svc.api.monitoring.HealthInfoWithLog;
import org.evdevia.svc.api.monitoring.HealthStatus;
import org.evdevia.svc.api.util.SvcUtil;

/**
 * The space in use of each writable file store with a nonzero size; a read-only store can't fill up.
 */
public class DiskHealthCheck implements HealthCheck {

	private final double warning;
	private final double critical;

	public DiskHealthCheck(double warning, double critical) {
		this.warning = warning;
		this.critical = critical;
	}

	@Override
	public HealthInfo call() throws Exception {
		List<HealthInfo> log = new ArrayList<>();
		for (FileStore store : FileSystems.getDefault().getFileStores()) {
			try {
				long total = store.getTotalSpace();
				// total > 0 also keeps the division below from dividing by zero.
				if (total > 0 && !store.isReadOnly()) {
					// Usable space is what this JVM can still write, so in use is the rest;
					// example: 100 GB total with 20 GB usable gives 80 GB and 80.0 percent.
					long used = total - store.getUsableSpace();
					log.add(ThresholdCheck.of(100.0 * used / total, warning, critical, "File store [" + store + "]: "
							+ SvcUtil.bytesHumanReadable(used) + " of " + SvcUtil.bytesHumanReadable(total) + " in use"));
				}
			} catch (IOException e) {
				// The catch is inside the loop, so a store that throws adds its own error entry
				// and the remaining stores are still checked.
				log.add(new HealthInfo(HealthStatus.HEALTH_CHECK_ERROR, "File store [" + store + "]: " + e, e));
			}
		}
		return HealthInfoWithLog.ofLog("Disks", log);
	}

	@Override
	public String getId() {
		return "system.disk";
	}

	@Override
	public String getDescription() {
		return "Check the space in use of each file store.";
	}

	@Override
	public List<String> getTags() {
		return List.of("system", "disk");
	}
}
