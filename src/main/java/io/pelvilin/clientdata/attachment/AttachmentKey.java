/*
 * Wraps the attachment row id; serialize gives its decimal text.
 */
package io.pelvilin.clientdata.attachment;

/**
 * Identifies a stored attachment: the id of its row in the attachment table.
 */
public record AttachmentKey(long id) {

    public String serialize() {
        return Long.toString(id);
    }
}
