/*
 * Plain holder for one change set: its own guid, a second guid prev, the application version, the
 * source database, the user and the time, plus its Rec list, which is kept as passed.
 */
package common.base.model;

import common.base.Guid;

import java.time.ZonedDateTime;
import java.util.List;

public class Update {
    public final Guid guid;
    public final Guid prev;
    public final Version appVersion;
    public final DbId sourceDb;
    public final UserId user;
    public final ZonedDateTime datetime;
    public final List<Rec> recs;


    public Update(Guid guid, Guid prev, Version appVersion, DbId sourceDb, UserId user, ZonedDateTime datetime, List<Rec> recs) {
        this.guid = guid;
        this.prev = prev;
        this.appVersion = appVersion;
        this.sourceDb = sourceDb;
        this.user = user;
        this.datetime = datetime;
        this.recs = recs;
    }
}
