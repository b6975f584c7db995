/*
 * Provides shell commands over the DataSources in the service registry: datasources prints their
 * keys sorted, and sql runs one statement on a named DataSource. sql joins its words with single
 * blanks and executes them through a plain Statement. It prints either the result set as lines
 * joined by " | " or the update count. The connection comes from a DataSourceContext built for the
 * same key and is closed with it when the command ends.
 */
package org.evdevia.svc.runner.jdbc.cmd;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.cmd.Argument;
import org.evdevia.svc.api.cmd.CommandSet;
import org.evdevia.svc.api.cmd.Descriptor;

@Descriptor("JDBC datasource commands.")
public class JdbcCommands implements CommandSet {

    /**
     * Each entry names a public command method of this class.
     */
    private static final List<String> COMMANDS = List.of("datasources", "sql");

    private final ServiceRegistry serviceRegistry;

    public JdbcCommands(CoreService coreService, ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    @Override
    public List<String> getCommands() {
        return COMMANDS;
    }

    @Descriptor("List the registered datasources.")
    public void datasources(PrintStream out) {
        // The TreeSet sorts the keys; they are map keys, so no duplicates are lost.
        for (String key : new TreeSet<>(serviceRegistry.getAll(DataSource.class).keySet())) {
            out.println(key);
        }
    }

    @Descriptor("Run an SQL statement and print its rows or its update count.")
    public void sql(PrintStream out,
            @Descriptor("Key of the datasource.")
                @Argument("datasource")
            String datasource,
            @Descriptor("The statement, its words joined by blanks.")
                @Argument("statement")
            String[] statement
        ) throws Exception {
        // An unknown key fails here with IllegalArgumentException, before any context or
        // connection is opened.
        if (serviceRegistry.getService(datasource, DataSource.class).isEmpty()) {
            throw new IllegalArgumentException("There is no datasource [" + datasource + "].");
        }
        // Try-with-resources closes in reverse order: the statement, then the connection, then the
        // context.
        try (DataSourceContext ctx = new DataSourceContext(serviceRegistry, datasource);
                Connection connection = ctx.getDataSource().getConnection();
                Statement stmt = connection.createStatement()) {
            // The statement is the user's own, run as typed.
            if (stmt.execute(String.join(" ", statement))) {
                try (ResultSet rs = stmt.getResultSet()) {
                    printResultSet(out, rs);
                }
            } else {
                out.println("Update count: " + stmt.getUpdateCount());
            }
        }
    }

    /**
     * Prints a header of column labels, one line per row, then "(n rows)" with n counted here. An
     * empty result gives the header and "(0 rows)", and one row gives "(1 rows)".
     */
    private static void printResultSet(PrintStream out, ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<String> row = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); ++i) {
            row.add(md.getColumnLabel(i));
        }
        out.println(String.join(" | ", row));
        int n = 0;
        while (rs.next()) {
            row.clear();
            for (int i = 1; i <= md.getColumnCount(); ++i) {
                // JDBC columns count from 1, and a SQL NULL prints as null through String.valueOf.
                row.add(String.valueOf(rs.getObject(i)));
            }
            out.println(String.join(" | ", row));
            ++n;
        }
        out.println("(" + n + " rows)");
    }
}
