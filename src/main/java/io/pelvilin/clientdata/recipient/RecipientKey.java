package io.pelvilin.clientdata.recipient;

/**
 * Identifies a recipient, a person or a conversation: the id of its row in the recipient table.
 */
public record RecipientKey(long id) {
}
