/*
 * Holds the own user given at construction; EquationManager.getAccount builds a new Account on
 * every call.
 */
package io.pelvilin.equation;

import io.pelvilin.equation.user.UserRecord;

/**
 * The account this client runs as.
 */
public class Account {

    private final UserRecord user;

    public Account(UserRecord user) {
        this.user = user;
    }

    /**
     * The own user, or null when the database names none.
     */
    public UserRecord getUser() {
        return user;
    }
}
