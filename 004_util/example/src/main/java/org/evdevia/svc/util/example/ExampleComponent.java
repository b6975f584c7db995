/*
 * Watches its configuration PID and, for each configuration, listens for the DataSource service
 * named by that configuration's datasource key. When that DataSource is added, an
 * ExampleServiceImpl over it is published as a JSON-RPC servlet at the configured url, with
 * results serialized from fields. When it is removed, the listener calls removeAllServices on the
 * registry. Every service call borrows a connection of its own and closes it before returning.
 */
package org.evdevia.svc.util.example;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.util.component.AbstractComponent;
import org.evdevia.svc.util.component.AbstractConfigListener;
import org.evdevia.svc.util.component.AbstractDataSourceListener;
import org.evdevia.svc.util.component.ConfigListener;
import org.evdevia.svc.util.voc.FieldAccessStrategy;
import org.evdevia.util.aop.ProxyFactory;

/**
 * For its PID, waits for the DataSource that the PID names and publishes ExampleService over
 * JSON-RPC at the PID's url while that DataSource is registered.
 */
public class ExampleComponent extends AbstractComponent {

	public static final String PID = "org.evdevia.svc.util.example";

	@Override
	protected ConfigListener constructConfigListener(ServiceContext serviceContext) {
		return new ExampleConfigListener(serviceContext);
	}

	static class ExampleConfigListener extends AbstractConfigListener<ConfigWrapper> {

		ExampleConfigListener(ServiceContext serviceContext) {
			super(serviceContext);
		}

		@Override
		public String getPid() {
			return PID;
		}

		@Override
		protected ConfigWrapper fetchConfig(ConfigWrapper cw) {
			return cw;
		}

		@Override
		protected void setupBasedOnConfig(ServiceRegistry serviceRegistry, ConfigWrapper config) {
			// datasource is required; url falls back to /example/rpc, the path the component test
			// posts to.
			addListener(config.getMandatoryString("datasource"), DataSource.class,
					new ExampleDataSourceListener(serviceContext, config.getString("url", "/example/rpc")));
		}
	}

	static class ExampleDataSourceListener extends AbstractDataSourceListener<DataSource> {
		private final String url;

		ExampleDataSourceListener(ServiceContext serviceContext, String url) {
			super(serviceContext);
			this.url = url;
		}

		@Override
		public void handleAdd(ConfigListener cl, DataSource ds) {
			// FieldAccessStrategy.FIELD lets DatabaseInfo, which has only private fields and no
			// getters, be written out as JSON.
			addProxyJsonRpcServlet(new ProxyFactory(), url, new ExampleServiceImpl(ds), ExampleService.class, null,
					FieldAccessStrategy.FIELD);
		}

		@Override
		public void handleRemove(ConfigListener cl, DataSource ds) {
			removeAllServices(serviceRegistry);
		}
	}

	static class ExampleServiceImpl implements ExampleService {
		private final DataSource ds;

		ExampleServiceImpl(DataSource ds) {
			this.ds = ds;
		}

		@Override
		public DatabaseInfo info() throws SQLException {
			try (Connection c = ds.getConnection()) {
				DatabaseMetaData md = c.getMetaData();
				return new DatabaseInfo(md.getDatabaseProductName(), md.getDatabaseProductVersion(), md.getURL());
			}
		}

		@Override
		public long sum(long a, long b) throws SQLException {
			// The database does the addition: both parameters are cast to bigint, so sum(2, 40)
			// reads back 42 from the single row.
			try (Connection c = ds.getConnection();
					PreparedStatement ps = c.prepareStatement("select cast(? as bigint) + cast(? as bigint)")) {
				ps.setLong(1, a);
				ps.setLong(2, b);
				try (ResultSet rs = ps.executeQuery()) {
					// A SELECT of one expression with no FROM yields exactly one row, so the
					// result of next() is not checked.
					rs.next();
					return rs.getLong(1);
				}
			}
		}
	}
}
