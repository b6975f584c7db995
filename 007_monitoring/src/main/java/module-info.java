/**
 * Declares the monitoring module: it needs logging, JMX, servlet, XML, Jackson and Logback, and
 * offers MonitoringComponent as its Component service.
 */
module org.evdevia.svc.runner.monitoring {
	requires org.slf4j;
	requires transitive org.evdevia.svc.api;
	requires java.management;
	requires jakarta.servlet;
	requires java.xml;
	requires com.fasterxml.jackson.databind;
	requires com.fasterxml.jackson.dataformat.yaml;
	requires ch.qos.logback.core;
	requires ch.qos.logback.classic;

	provides org.evdevia.svc.api.Component with org.evdevia.svc.runner.monitoring.MonitoringComponent;
}
