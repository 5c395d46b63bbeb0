package agent;

import common.app.model.AppState;
import common.db.Conn;

import core.AppCore;

import java.sql.SQLException;

import tourism.dao.UserRestrictionsDao;
import tourism.user.model.UserRestrictions;

/**
 * State of the running program: the restrictions of the logged-in user.
 */
public class TourfxAppState implements AppState {
    private static final TourfxAppState EMPTY = new TourfxAppState(UserRestrictions.limited());

    private final UserRestrictions userRestrictions;

    private TourfxAppState(UserRestrictions userRestrictions) {
        this.userRestrictions = userRestrictions;
    }

    /**
     * The state before loading: everything restricted.
     */
    public static TourfxAppState empty() {
        return EMPTY;
    }

    /**
     * A user row that cannot be found leaves the restrictions limited.
     */
    public static TourfxAppState load(Conn conn) throws SQLException {
        return new TourfxAppState(new UserRestrictionsDao().load(AppCore.userId(), conn).orElse(UserRestrictions.limited()));
    }

    public UserRestrictions userRestrictions() {
        return userRestrictions;
    }
}
