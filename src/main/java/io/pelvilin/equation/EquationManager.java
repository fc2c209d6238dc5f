/*
 * Reads the account, users, messages and their quotes, reactions and attachments from a client's
 * SQLite file. The constructor opens one SqliteStorageBean and hands it to a UserService, so both
 * use the single connection. Each getter is one query on it that maps rows into the model records.
 * Single lookups return null when nothing matches, list lookups an empty list, and database errors
 * come out as IllegalStateException.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.model.FullQuoteRecord;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.ReactionRecord;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * Reads the client's data from its SQLite database.
 */
public class EquationManager {

    private final SqliteStorageBean storage;
    private final UserService userService;

    public EquationManager(String databaseFile) throws SQLException, IOException {
        this.storage = new SqliteStorageBean(databaseFile);
        this.userService = new UserService(storage);
    }

    public SqliteStorageBean getSqliteStorageBean() {
        return storage;
    }

    public UserService getUserService() {
        return userService;
    }

    public Account getAccount() {
        // With no account row the query yields null, so an Account is still returned but its user
        // is null. The recipient columns keep their labels name and aci, which UserService.USER
        // reads.
        return new Account(storage.queryFirst("SELECT r.name, r.aci FROM account a JOIN recipient r ON r.id = a.recipient_id", UserService.USER));
    }

    public UserRecord getUserByRecipientKey(RecipientKey key) {
        return storage.queryFirst("SELECT name, aci FROM recipient WHERE id = ?", UserService.USER, key.id());
    }

    /**
     * The messages of the conversation, in the order they were sent.
     */
    public List<MessageRecord> getMessagesForRecipientKey(RecipientKey key) {
        // Ordering by id after date_sent keeps messages sent in the same millisecond in a fixed
        // order, and the inner join drops messages whose sender_id matches no recipient. For each
        // message row a second query on the same connection collects its body ranges without an
        // ORDER BY, so bodyRanges is never null here, only empty.
        return storage.query("SELECT m.id, m.date_sent, m.body, s.name, s.aci FROM message m JOIN recipient s ON s.id = m.sender_id"
                + " WHERE m.recipient_id = ? ORDER BY m.date_sent, m.id",
                rs -> new MessageRecord(new MessageKey(rs.getLong("id")), UserService.USER.read(rs), rs.getLong("date_sent"), rs.getString("body"),
                        storage.query("SELECT start, mention_aci FROM body_range WHERE message_id = ?",
                                ranges -> new BodyRange(ranges.getInt(1), ranges.getString(2)), rs.getLong("id"))),
                key.id());
    }

    /**
     * The quote of the message, or null when it has none.
     */
    public FullQuoteRecord getQuoteByMessageKey(MessageKey key) {
        // Only the first quote row counts when several share the message id.
        return storage.queryFirst("SELECT quoted_message_id, body FROM quote WHERE message_id = ?",
                rs -> new FullQuoteRecord(new MessageKey(rs.getLong(1)), rs.getString(2)), key.id());
    }

    public List<ReactionRecord> getReactionsByMessageKey(MessageKey key) {
        return storage.query("SELECT emoji, author_id FROM reaction WHERE message_id = ?",
                rs -> new ReactionRecord(rs.getString(1), new RecipientKey(rs.getLong(2))), key.id());
    }

    public List<AttachmentRecord> getAttachmentsByMessageKey(MessageKey key) {
        return storage.query("SELECT id, file_name, content_type, upload_timestamp, path FROM attachment WHERE message_id = ? ORDER BY id",
                rs -> new AttachmentRecord(new AttachmentKey(rs.getLong(1)), rs.getString(2), rs.getString(3), rs.getLong(4), rs.getString(5)), key.id());
    }
}
