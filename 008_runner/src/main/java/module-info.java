/**
 * The runner: boots the configured module layers and starts the components they provide.
 */
module org.evdevia.svc.runner {
	requires transitive org.evdevia.svc.api;
	requires org.slf4j;
	requires ch.qos.logback.classic;
	requires ch.qos.logback.core;
	requires com.fasterxml.jackson.databind;
	requires com.fasterxml.jackson.dataformat.yaml;
	requires com.fasterxml.jackson.dataformat.javaprop;
	requires net.i2p.crypto.eddsa;

	exports org.evdevia.svc.runner;

	// ComponentLayer finds the components of each layer through ServiceLoader.
	uses org.evdevia.svc.api.Component;
}
