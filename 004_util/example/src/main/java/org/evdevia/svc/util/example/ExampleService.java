package org.evdevia.svc.util.example;

import java.sql.SQLException;

/**
 * What the example publishes over JSON-RPC, answered by its datasource.
 */
public interface ExampleService {

	DatabaseInfo info() throws SQLException;

	long sum(long a, long b) throws SQLException;
}
