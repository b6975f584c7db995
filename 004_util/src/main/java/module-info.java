/**
 * Declares the utility module, re-exporting the service API to its dependents.
 */
module org.evdevia.svc.util {
	requires transitive org.evdevia.svc.api;
	requires org.slf4j;
	requires org.evdevia.jackson.rpc2;
	requires org.evdevia.util.aop;
	exports org.evdevia.svc.util.component;
	exports org.evdevia.svc.util.voc;
}
