package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.MessageKey;

/**
 * The quote of a message: the quoted message and the quoted text as stored with the quote.
 */
public record FullQuoteRecord(MessageKey quotedMessageKey, String body) {
}
