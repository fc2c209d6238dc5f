/*
 * Looks up stored messages through the shared SqliteStorageBean; findByKey selects the row by id,
 * keeps only date_sent and returns null when no row matches.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.SqliteStorageBean;

/**
 * The stored message rows.
 */
public class MessageData {

    private final SqliteStorageBean storage;

    public MessageData(SqliteStorageBean storage) {
        this.storage = storage;
    }

    /**
     * The stored message with this key, or null when there is none.
     */
    public MessageDbRecord findByKey(MessageKey key) {
        return storage.queryFirst("SELECT date_sent FROM message WHERE id = ?", rs -> new MessageDbRecord(rs.getLong(1)), key.id());
    }
}
