/**
 * Declares a module that finds JDBC drivers through the service loader and provides its component
 * to the service framework.
 */
module org.evdevia.svc.runner.jdbc {
  requires org.evdevia.svc.api;
  requires com.zaxxer.hikari;

  requires java.sql;
  
  requires org.slf4j;
  
  uses java.sql.Driver;
  
  provides org.evdevia.svc.api.Component with org.evdevia.svc.runner.jdbc.JdbcComponent;
}
