/*
 * Finds users by service id on the shared storage. USER reads columns by label, so any query
 * selecting name and aci, joined ones included, can reuse it.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.SqliteStorageBean;

import java.util.Optional;

import org.signal.libsignal.protocol.ServiceId;

public class UserService {

    /**
     * Reads a user from a row with the columns name and aci.
     */
    public static final SqliteStorageBean.Row<UserRecord> USER = rs -> new UserRecord(rs.getString("name"), rs.getString("aci"));
    private final SqliteStorageBean storage;

    public UserService(SqliteStorageBean storage) {
        this.storage = storage;
    }

    public Optional<UserRecord> getUserByServiceId(ServiceId serviceId) {
        // Matches only when toServiceIdString() equals the stored aci text exactly; a miss gives
        // an empty Optional.
        return Optional.ofNullable(storage.queryFirst("SELECT name, aci FROM recipient WHERE aci = ?", USER, serviceId.toServiceIdString()));
    }
}
