/*
 * Contract that returns, as a list of strings, the commands an implementation offers.
 */
package org.evdevia.svc.api.cmd;

import java.util.List;

public interface CommandSet {

	public List<String> getCommands();
	
}
