package io.pelvilin.clientdata.message;

/**
 * The stored message row. dateSent is in epoch milliseconds.
 */
public record MessageDbRecord(long dateSent) {
}
