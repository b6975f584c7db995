/**
 * Provides the JDBC command Component, exporting its package only to the sshd runner module.
 */
module org.evdevia.svc.runner.jdbc.cmd {
    exports org.evdevia.svc.runner.jdbc.cmd to org.evdevia.svc.runner.sshd;
    
    requires transitive java.sql;
    requires transitive org.evdevia.svc.api;
    requires org.slf4j;
    
    provides org.evdevia.svc.api.Component with org.evdevia.svc.runner.jdbc.cmd.JdbcCmdComponent;
}
