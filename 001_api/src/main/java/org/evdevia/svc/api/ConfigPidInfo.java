package org.evdevia.svc.api;

import java.util.List;

/**
 * A configuration PID as listed by the configuration engine. The numbers and the location are
 * null for the side (configuration or listeners) that is absent.
 */
public class ConfigPidInfo implements HasThrowableInfos {
	private final String pid;
	private final Integer nkeys;
	private final Integer nlisteners;
	private final String location;
	private final List<ThrowableInfo> throwables;

	public ConfigPidInfo(String pid, Integer nkeys, Integer nlisteners, String location,
			List<ThrowableInfo> throwables) {
		this.pid = pid;
		this.nkeys = nkeys;
		this.nlisteners = nlisteners;
		this.location = location;
		this.throwables = throwables;
	}

	public String getPid() {
		return pid;
	}

	public Integer getNkeys() {
		return nkeys;
	}

	public Integer getNlisteners() {
		return nlisteners;
	}

	public String getLocation() {
		return location;
	}

	@Override
	public List<ThrowableInfo> getThrowables() {
		return throwables;
	}
}
