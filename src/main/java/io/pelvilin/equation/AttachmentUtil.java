/*
 * Opens an attachment's stored file for reading, or returns null when no path is recorded or the
 * path is not a regular file; the caller closes the stream.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.attachment.AttachmentRecord;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class AttachmentUtil {

    /**
     * The stored content of the attachment, or null when none is stored here.
     */
    public static InputStream getInputStream(AttachmentRecord attachment) throws IOException {
        if (attachment.path() == null || !Files.isRegularFile(Path.of(attachment.path()))) {
            return null;
        }
        return Files.newInputStream(Path.of(attachment.path()));
    }
}
