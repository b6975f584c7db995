/**
 * Declares the API module; it needs java.logging and exports four packages.
 */
module org.evdevia.svc.api {
	requires java.logging;
	exports org.evdevia.svc.api;
	exports org.evdevia.svc.api.cmd;
	exports org.evdevia.svc.api.monitoring;
	exports org.evdevia.svc.api.util;
}
