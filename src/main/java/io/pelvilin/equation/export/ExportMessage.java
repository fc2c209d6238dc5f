/*
 * Flattens a MessageRecord into the shape written to messages.json: the send time and author name
 * are fixed from the record, while body, quote, reactions and attachments are filled in afterwards
 * through the setters. Jackson writes the public fields, and NON_NULL also drops a body that is
 * null.
 */
package io.pelvilin.equation.export;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.pelvilin.equation.model.MessageRecord;

import java.util.List;

/**
 * One exported message, as Jackson writes it into messages.json. Quote, reactions and attachments
 * are left out when they are not set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExportMessage {

    public final long timestamp;
    public final String authorName;
    public String body;
    /**
     * Stays null, and so absent from the JSON, unless setQuote is called.
     */
    public Quote quote;
    public List<Reaction> reactions;
    public List<Attachment> attachments;

    public ExportMessage(MessageRecord messageRecord) {
        this.timestamp = messageRecord.dateSent();
        this.authorName = messageRecord.sender().name();
        // The stored body is only the starting value; setBody replaces it, for example with
        // mentions written out as names.
        this.body = messageRecord.body();
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setQuote(Quote quote) {
        this.quote = quote;
    }

    public void setReactions(List<Reaction> reactions) {
        this.reactions = reactions;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * The quoted message's send time and the quoted text.
     */
    public static class Quote {

        public final long timestamp;
        public final String quote;

        public Quote(long timestamp, String quote) {
            this.timestamp = timestamp;
            this.quote = quote;
        }
    }

    public static class Reaction {

        public final String emoji;
        public final String authorName;

        public Reaction(String emoji, String authorName) {
            this.emoji = emoji;
            this.authorName = authorName;
        }
    }

    /**
     * path is relative to the export directory.
     */
    public static class Attachment {

        /**
         * The tests expect values such as attachments/cat.png, with the file copied under the
         * export directory.
         */
        public final String path;
        public final String contentType;
        public final long uploadTimestamp;

        public Attachment(String path, String contentType, long uploadTimestamp) {
            this.path = path;
            this.contentType = contentType;
            this.uploadTimestamp = uploadTimestamp;
        }
    }
}
