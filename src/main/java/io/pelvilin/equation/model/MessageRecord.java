package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.equation.user.UserRecord;

import java.util.List;

/**
 * A message with its sender. dateSent is in epoch milliseconds; bodyRanges is a mutable list, or
 * null.
 */
public record MessageRecord(MessageKey key, UserRecord sender, long dateSent, String body, List<BodyRange> bodyRanges) {
}
