package kd.bos.db;

import java.sql.ResultSet;

/**
 * Stand-in for the platform's result set handler: reads the rows of a query.
 */
public interface ResultSetHandler<T> {

    T handle(ResultSet resultSet) throws Exception;
}
