/*
 * Records where a body range starts and, for mentions only, whom it names.
 */
package io.pelvilin.clientdata.message;

/**
 * A range of a message body. A range with a mentionAci (a UUID string) is a mention of that user.
 */
public record BodyRange(int start, String mentionAci) {

    public boolean isMention() {
        return mentionAci != null;
    }
}
