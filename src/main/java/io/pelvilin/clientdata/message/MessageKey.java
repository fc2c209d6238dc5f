package io.pelvilin.clientdata.message;

/**
 * Identifies a stored message: the id of its row in the message table.
 */
public record MessageKey(long id) {
}
