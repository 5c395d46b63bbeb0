/*
 * Immutable record of a sent SMS mailing with its author, creation and modification times, and its
 * statistics.
 */
package mailing.model;

import core.model.User;

import java.time.ZonedDateTime;

public class SentSmsMailing {
  public final int id;
  public final String name;
  public final User author;
  public final ZonedDateTime ctime;
  public final ZonedDateTime mtime;
  public final SmsStat stat;

  public SentSmsMailing(int _id, String _name, User _author, ZonedDateTime _ctime, ZonedDateTime _mtime, SmsStat _stat) {
    id = _id;
    name = _name;
    author = _author;
    ctime = _ctime;
    mtime = _mtime;
    stat = _stat;
  }

  /**
   * Returns a copy with only the statistics replaced, so updated counts can be attached without
   * rebuilding the other fields.
   */
  public SentSmsMailing with(SmsStat smsStat) {
    return new SentSmsMailing(id, name, author, ctime, mtime, smsStat);
  }
}
