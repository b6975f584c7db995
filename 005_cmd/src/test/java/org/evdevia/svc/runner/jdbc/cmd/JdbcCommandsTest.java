/*
 * Starts a runner, registers a DataSource proxy under "sample", and calls the JdbcCommands that
 * the runner registered as the CommandSet "jdbc" directly. It checks the combined output of
 * datasources and three sql calls.
 */
package org.evdevia.svc.runner.jdbc.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.cmd.CommandSet;
import org.junit.jupiter.api.Test;

class JdbcCommandsTest {

	@Test
	void commandsListDatasourcesAndRunStatements() throws Exception {
		// The runner is on the class path; javac can't see its package from within this module.
		ServiceContext ctx = (ServiceContext) Class.forName("org.evdevia.svc.runner.ServiceContextImpl").getConstructor().newInstance();
		ctx.getClass().getMethod("start").invoke(ctx);
		try {
			ctx.synchronize(10000);
			ServiceRegistry registry = ctx.getService(ServiceRegistry.class).get();
			// Only getConnection gets an answer, and each call opens a new connection.
			// DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after sql closes one, so the
			// table survives between calls.
			registry.addService("sample", DataSource.class, (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { DataSource.class }, (proxy, method, args) -> method.getName().equals("getConnection")
							? DriverManager.getConnection("jdbc:h2:mem:cmd;DB_CLOSE_DELAY=-1") : null));
			JdbcCommands jdbc = (JdbcCommands) registry.getService("jdbc", CommandSet.class).get();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
			jdbc.datasources(out);
			// The statement split over several words checks the joining; CREATE TABLE reports an
			// update count of 0.
			jdbc.sql(out, "sample", new String[] { "create", "table", "t(id", "int,", "name", "varchar(9))" });
			jdbc.sql(out, "sample", new String[] { "insert into t values (1, 'one'), (2, null)" });
			jdbc.sql(out, "sample", new String[] { "select * from t order by id" });
			assertEquals("sample\nUpdate count: 0\nUpdate count: 2\nID | NAME\n1 | one\n2 | null\n(2 rows)\n", bytes.toString(StandardCharsets.UTF_8));
			// The SQLException of a bad statement reaches the caller, while an unknown key fails
			// with IllegalArgumentException.
			assertThrows(SQLException.class, () -> jdbc.sql(out, "sample", new String[] { "selec 1" }));
			assertThrows(IllegalArgumentException.class, () -> jdbc.sql(out, "nosuch", new String[] { "select 1" }));
		} finally {
			ctx.getClass().getMethod("stop", int.class).invoke(ctx, 10000);
		}
	}
}
