/**
 * Serves the servlets registered in the service registry over HTTP, each at its key.
 */
module org.evdevia.svc.runner.http {
	requires org.evdevia.svc.api;
	requires org.slf4j;
	requires org.eclipse.jetty.server;
	requires org.eclipse.jetty.ee10.servlet;

	provides org.evdevia.svc.api.Component with org.evdevia.svc.runner.http.HttpComponent;
}
