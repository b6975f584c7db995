/**
 * An example component built on org.evdevia.svc.util: it publishes ExampleService over JSON-RPC
 * once the DataSource its PID names is registered.
 */
module org.evdevia.svc.util.example {
	requires org.evdevia.svc.util;
	requires org.evdevia.util.aop;
	requires java.sql;

	// The JSON-RPC servlet calls the interface, and Jackson reads the fields of the results.
	exports org.evdevia.svc.util.example;
	opens org.evdevia.svc.util.example to com.fasterxml.jackson.databind;

	provides org.evdevia.svc.api.Component with org.evdevia.svc.util.example.ExampleComponent;
}
