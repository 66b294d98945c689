/*
 * Host platform stand-in (kd.bos): the database. Every route goes to one in-memory H2 database in
 * MS SQL Server mode, created from the module's schema resource on first use; ids come from one counter.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.exception.KDException;

public class DB {

    private static final String SCHEMA = "/ocbsoc_schema.sql";
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static Connection connection;

    /**
     * Ids come from one in-process counter that starts above 1,000,000 and begins again in each
     * new JVM, unlike the platform's ids, which stay unique across its servers.
     */
    public static synchronized long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    /** Runs the statement once per parameter row; when one row fails, none of them stay. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        Savepoint savepoint = setSavepoint();
        // The route is never read here: every statement goes to the one in-memory H2 database,
        // unlike the platform, where the route picks the database the statement runs on.
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            rollback(savepoint);
            throw new KDException(e.getMessage(), e);
        }
    }

    /**
     * As in executeBatch, the route is ignored and the query runs on the single shared connection.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return handler.handle(ps.executeQuery());
        } catch (Exception e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    /** Marks the point an operation's statements are rolled back to when it fails. */
    public static Savepoint setSavepoint() {
        try {
            return connection().setSavepoint();
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    public static void rollback(Savepoint savepoint) {
        try {
            connection().rollback(savepoint);
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    /** Drops every table and creates the schema anew. */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            createSchema(st);
        } catch (SQLException | IOException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:ocbsoc;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
            connection.setAutoCommit(false);
            try (Statement st = connection.createStatement()) {
                createSchema(st);
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }
        return connection;
    }

    private static void createSchema(Statement st) throws IOException, SQLException {
        try (InputStream in = DB.class.getResourceAsStream(SCHEMA)) {
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        }
    }
}
