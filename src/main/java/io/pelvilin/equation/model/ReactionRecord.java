/*
 * An emoji reaction and the recipient key of whoever reacted.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.recipient.RecipientKey;

public record ReactionRecord(String emoji, RecipientKey authorRecipientKey) {
}
