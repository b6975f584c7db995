/*
 * Tests the JDBC component end to end and the one-row rule of its health queries. The first test
 * builds and starts a service context by reflection, finds the in-memory datasource "mem"
 * registered with its health check, and sees the component stay STARTED while "later" waits for an
 * H2 TCP server. It then starts that server, polls until COMMITTED, stops the component and checks
 * that every DataSource service is gone and the pool is closed. Last, it stops the component while
 * "later" retries and checks that no thread for that datasource appears once the server is back.
 * The second test runs JdbcHealthCheck directly against an H2 in-memory database.
 */
package org.evdevia.svc.runner.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.evdevia.svc.api.ComponentInfo;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.ComponentState;
import org.evdevia.svc.api.monitoring.HealthCheck;
import org.evdevia.svc.api.monitoring.HealthInfo;
import org.evdevia.svc.api.monitoring.HealthStatus;
import org.h2.tools.Server;
import org.junit.jupiter.api.Test;

import com.zaxxer.hikari.HikariDataSource;

class JdbcComponentTest {

	/**
	 * Finds the first listed component whose name is JdbcComponent's class name and returns its
	 * state, or null when no such component is listed.
	 */
	private static ComponentState state(ComponentManager cm) {
		return cm.listComponents().stream().filter(c -> c.getName().equals(JdbcComponent.class.getName()))
				.map(ComponentInfo::getState).findFirst().orElse(null);
	}

	@Test
	void datasourcesActivateAndRetryUntilTheirDatabaseIsUp() throws Exception {
		// The runner is on the class path; javac can't see its package from within this module.
		ServiceContext ctx = (ServiceContext) Class.forName("org.evdevia.svc.runner.ServiceContextImpl").getConstructor().newInstance();
		// start is called by reflection because ServiceContextImpl is reached only through
		// Class.forName, so the test compiles without that type.
		ctx.getClass().getMethod("start").invoke(ctx);
		// Declared outside the try so that the finally block can stop a server started anywhere in
		// the body.
		Server server = null;
		try {
			ctx.synchronize(10000);
			ServiceRegistry registry = ctx.getService(ServiceRegistry.class).get();
			ComponentManager cm = ctx.getService(ComponentManager.class).get();
			// Only "mem" is registered at this point, because the database of "later" is not
			// reachable yet.
			assertEquals(Set.of("mem"), registry.getAll(DataSource.class).keySet());
			HealthCheck hc = registry.getService("jdbc.mem", HealthCheck.class).get();
			assertEquals(List.of("jdbc", "mem"), hc.getTags());
			assertEquals("Check for datasource [mem] returned [up].", hc.call().getExplanation());
			// The second database is down: not committed until it is up.
			assertEquals(ComponentState.STARTED, state(cm));
			// H2's TCP server on port 29092; -ifNotExists lets a client create its database on
			// first connect, so "later" can reach it without any setup.
			server = Server.createTcpServer("-tcpPort", "29092", "-ifNotExists").start();
			// Polls at most 200 times with 100 ms sleeps, so about 20 s, and leaves the loop as
			// soon as the state is COMMITTED.
			for (int i = 0; i < 200 && state(cm) != ComponentState.COMMITTED; ++i)
				Thread.sleep(100);
			assertEquals(ComponentState.COMMITTED, state(cm));
			assertEquals(Set.of("mem", "later"), registry.getAll(DataSource.class).keySet());
			// Keeps the pool of "mem" so that its closing can be checked after the component has
			// stopped.
			HikariDataSource mem = (HikariDataSource) registry.getService("mem", DataSource.class).get();
			// Components are stopped and started by the name of their module.
			cm.stopComponent(JdbcComponent.class.getModule().getName());
			ctx.synchronize(10000);
			assertEquals(Set.of(), registry.getAll(DataSource.class).keySet());
			assertTrue(mem.isClosed());

			// Stopped while it retries, a datasource whose database comes up later opens no pool.
			server.stop();
			cm.startComponent(JdbcComponent.class.getModule().getName());
			// The server was stopped just before, so for these 10 s "later" has no database and
			// can only retry.
			Thread.sleep(10000);
			cm.stopComponent(JdbcComponent.class.getModule().getName());
			ctx.synchronize(10000);
			// With the server back and 15 s to wait, a retry loop still running would have time to
			// open the pool of "later".
			server = Server.createTcpServer("-tcpPort", "29092", "-ifNotExists").start();
			Thread.sleep(15000);
			// A pool of "later" is detected by the name of any live thread containing
			// "datasource/later".
			assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().contains("datasource/later")));
		} finally {
			if (server != null)
				server.stop();
			// stop takes an int bound and is also reached by reflection; it runs even when an
			// assertion has failed.
			ctx.getClass().getMethod("stop", int.class).invoke(ctx, 10000);
		}
	}

	@Test
	void healthQueriesMustGiveOneRow() throws Exception {
		// Only url and validationQuery are set, so helper defaults apply to the rest;
		// DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive between connections, so the
		// table outlives this first connection.
		try (HikariDataSource ds = DataSourceHelper.createDataSource(new ConfigWrapper("x", java.util.Map.of(
				"url", "jdbc:h2:mem:health;DB_CLOSE_DELAY=-1", "validationQuery", "select 1")))) {
			try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
				// Two rows, so a query over the whole table gives two rows and one with id > 2
				// gives none.
				s.execute("create table t(id int); insert into t values (1), (2)");
			}
			// With no query of its own, the check runs the pool's validationQuery, which is what
			// its explanation says.
			HealthInfo ok = new JdbcHealthCheck("x", "x", List.of("jdbc"), ds, null, 0).call();
			assertEquals(new HealthInfo(HealthStatus.OK, "Datasource [x] is OK as per validationQuery.").toString(), ok.toString());
			// Two rows, then zero rows on the next line, both give HEALTH_CHECK_ERROR: a health
			// query must return exactly one row.
			assertEquals(HealthStatus.HEALTH_CHECK_ERROR, new JdbcHealthCheck("x", "x", null, ds, "select id from t", 0).call().getStatus());
			assertEquals(HealthStatus.HEALTH_CHECK_ERROR, new JdbcHealthCheck("x", "x", null, ds, "select id from t where id > 2", 0).call().getStatus());
			// An empty config gives no health check at all, so ofConfig returns null.
			assertEquals(null, JdbcHealthCheck.ofConfig("x", ds, new ConfigWrapper("x", java.util.Map.of())));
		}
	}
}
