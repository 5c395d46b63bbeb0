/*
 * Pairs a user's guid with a display name in public final fields.
 */
package common.base.model;

import common.base.Guid;

public class UserId {
    public final Guid guid;
    public final String name;

    public UserId(Guid guid, String name) {
        this.guid = guid;
        this.name = name;
    }
}
