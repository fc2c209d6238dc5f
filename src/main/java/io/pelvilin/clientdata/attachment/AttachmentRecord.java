package io.pelvilin.clientdata.attachment;

/**
 * A stored attachment. path is the locally stored file with its content, or null when none is
 * stored here.
 */
public record AttachmentRecord(AttachmentKey key, String fileName, String contentType, long uploadTimestamp, String path) {
}
