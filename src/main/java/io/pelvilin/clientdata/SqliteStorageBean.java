/*
 * Wraps one JDBC connection to a SQLite file and runs every query of the program through it. The
 * constructor opens the file and applies the bundled schema before any query can run. query binds
 * positional parameters, maps each result row with a Row callback and collects the results, and
 * queryFirst builds on it. MessageData shares this instance and so the same single connection.
 */
package io.pelvilin.clientdata;

import io.pelvilin.clientdata.message.MessageData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The SQLite database. Opening it applies the schema (schema.sql), which only creates missing
 * tables.
 */
public class SqliteStorageBean {

    /**
     * Reads one result row.
     */
    public interface Row<T> {

        /**
         * Called once per row while the cursor rests on it; it should only read columns, since
         * query itself advances the cursor.
         */
        T read(ResultSet rs) throws SQLException;
    }
    private final Connection connection;
    /**
     * Field initializers run before the constructor body, so MessageData gets this while
     * connection is still unset; it only keeps the reference.
     */
    private final MessageData messageData = new MessageData(this);

    public SqliteStorageBean(String databaseFile) throws SQLException, IOException {
        connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
        try (InputStream is = SqliteStorageBean.class.getResourceAsStream("/schema.sql");
                Statement statement = connection.createStatement()) {
            // The whole schema file is decoded as UTF-8 and sent in a single executeUpdate.
            statement.executeUpdate(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public MessageData getMessageData() {
        return messageData;
    }

    /**
     * All rows of the query, in a mutable list. A database error is thrown as an
     * IllegalStateException.
     */
    public <T> List<T> query(String sql, Row<T> row, Object... params) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, so params[0] fills the first placeholder:
                // query(sql, row, 5L) binds 5 there.
                statement.setObject(i + 1, params[i]);
            }
            List<T> answer = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    answer.add(row.read(rs));
                }
            }
            return answer;
        } catch (SQLException ex) {
            throw new IllegalStateException("Query failed: " + sql, ex);
        }
    }

    /**
     * The first row of the query, or null when there is none.
     */
    public <T> T queryFirst(String sql, Row<T> row, Object... params) {
        List<T> rows = query(sql, row, params);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
