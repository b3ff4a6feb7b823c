package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's DB: runs the statements on H2, one in-memory database per route
 * key in MSSQLServer mode, and translates only what of the platform's SQL dialect H2 lacks.
 */
public class DB {

    private static final Pattern EXISTS_GUARD = Pattern.compile(
            "\\s*IF (NOT )?EXISTS \\(SELECT 1 FROM KSQL_(USERTABLES|INDEXES) WHERE KSQL_(?:TABNAME|INDNAME) = '([^']+)'\\)\\s*(.*)",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern DROP_INDEX = Pattern.compile("DROP INDEX \\w+\\.(\\w+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ALTER_PK = Pattern.compile(
            "\\s*EXEC P_ALTERPK '(\\w+)', '(\\w+)', '(\\w+)', '1'\\s*", Pattern.CASE_INSENSITIVE);

    private static Connection connect(DBRoute route) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        try (Connection connection = connect(route)) {
            return exists(connection, "USERTABLES", tableName);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean exists(Connection connection, String ksqlView, String name) throws SQLException {
        String sql = "USERTABLES".equalsIgnoreCase(ksqlView)
                ? "select 1 from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = CURRENT_SCHEMA and upper(TABLE_NAME) = upper(?)"
                : "select 1 from INFORMATION_SCHEMA.INDEXES where TABLE_SCHEMA = CURRENT_SCHEMA and upper(INDEX_NAME) = upper(?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, name);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    /**
     * True when the statement ran, false when its IF [NOT] EXISTS guard held it back.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection connection = connect(route)) {
            Matcher guard = EXISTS_GUARD.matcher(sql);
            if (guard.matches()) {
                boolean mustExist = guard.group(1) == null;
                if (exists(connection, guard.group(2), guard.group(3)) != mustExist) {
                    return false;
                }
                sql = guard.group(4);
            }
            Matcher alterPk = ALTER_PK.matcher(sql);
            if (alterPk.matches()) {
                sql = "ALTER TABLE " + alterPk.group(2) + " ADD CONSTRAINT " + alterPk.group(1) + " PRIMARY KEY (" + alterPk.group(3) + ")";
            }
            sql = DROP_INDEX.matcher(sql).replaceAll("DROP INDEX $1");
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                statement.execute();
            }
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection connection = connect(route); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /**
     * The number of rows that the statement changed.
     */
    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection connection = connect(route); PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = connect(route); PreparedStatement statement = prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            return handler.handle(resultSet);
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            if (param instanceof Boolean) {
                // boolean columns such as FSEQUENTIAL are CHAR(1)
                param = (Boolean) param ? "1" : "0";
            } else if (param instanceof Date) {
                param = new Timestamp(((Date) param).getTime());
            }
            statement.setObject(i + 1, param);
        }
    }
}
