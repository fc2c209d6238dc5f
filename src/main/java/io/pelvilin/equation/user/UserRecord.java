package io.pelvilin.equation.user;

/**
 * A user with the name shown for it. aci is a UUID string.
 */
public record UserRecord(String name, String aci) {
}
