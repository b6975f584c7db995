/*
 * Wraps a DataSource fetched by name from a ServiceRegistry when constructed, usable in
 * try-with-resources.
 */
package org.evdevia.svc.runner.jdbc.cmd;

import javax.sql.DataSource;

import org.evdevia.svc.api.ServiceRegistry;

public class DataSourceContext implements AutoCloseable {
    private DataSource dataSource;

    public DataSourceContext(ServiceRegistry serviceRegistry, String datasourceName) {
        this.dataSource = serviceRegistry.getService(datasourceName, DataSource.class).get();
    }

    public DataSource getDataSource() {
        return this.dataSource;
    }

    @Override
    public void close() throws Exception {
        // Drops only this reference; the DataSource itself stays open, and getDataSource returns
        // null afterwards.
        this.dataSource = null;
    }
}
