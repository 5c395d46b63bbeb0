/*
 * Back-fills SMS mailings whose user is 0 and whose ctime is null. For each one it loads the
 * mailing's messages, picks an owner, takes the latest creation and delivery times, computes
 * delivery counters with SmsStat.calc, and writes all of these into the sms_mailing row. Mailings
 * with no messages are skipped and left unchanged.
 */
package agent.patch;

import common.db.SqlSelect;

import core.model.User;

import java.sql.SQLException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import mailing.model.SmsStat;

import patch.Patch;

import sms.dao.SmsMessageDao;
import sms.model.SmsMailing;
import sms.model.SmsMessage;

import util.sql.SqlUpdate;

public class Patch180208_MailingStat extends Patch {

  @Override
  public void run() throws SQLException {
    int updatedMailings = 0;
    for (SmsMailing mailing : getNonPatchedMailings()) {
      List<SmsMessage> messages =SmsMessageDao.loadMailingMessages(mailing.id, conn);
      if (messages.isEmpty()) {
        continue;
      }

      // Both times start from a fixed early baseline in the system zone, so a mailing whose
      // messages carry no times stores that baseline instead of null.
      User user = User.undefined();
      ZonedDateTime ctime = ZonedDateTime.of(2017, 1, 1, 0, 0, 0, 0, ZoneId.systemDefault());
      ZonedDateTime mtime = ZonedDateTime.of(2017, 1, 1, 0, 0, 0, 0, ZoneId.systemDefault());
      SmsStat stat = SmsStat.calc(messages);

      for (SmsMessage message : messages) {
        // Each message with a non-zero user overrides the previous one, so the last such message
        // in list order decides the stored user.
        if (message.user.getId() != 0) {
          user = message.user;
        }
        ctime = getMostRecent(message.times.created, ctime);
        mtime = getMostRecent(message.times.delivered, mtime);
      }

      SqlUpdate table = new SqlUpdate("sms_mailing", conn).disableChangelog();
      table.set("user", user);
      table.set("ctime", ctime);
      table.set("mtime", mtime);
      table.set("count", stat.count);
      table.set("accepted", stat.accepted);
      table.set("sent", stat.sent);
      table.set("unsent", stat.unsent);
      table.set("delivered", stat.delivered);
      table.set("failed", stat.failed);
      table.set("errors", stat.errors);
      table.updateWithId(mailing.id);
      updatedMailings += table.update();
    }

    log("Updated %d mailings", updatedMailings);
  }

  /**
   * Returns the later of the two values; an absent time, or one not strictly after current, keeps
   * current.
   */
  private ZonedDateTime getMostRecent(Optional<ZonedDateTime> time, ZonedDateTime current) {
    return time.isPresent() && time.get().isAfter(current) ? time.get() : current;
  }

  private List<SmsMailing> getNonPatchedMailings() throws SQLException {
    SqlSelect sql = new SqlSelect("sms_mailing", conn);
    sql.select("id");
    sql.select("name");
    // Once a mailing's ctime is written it is no longer null, so the mailing drops out of this
    // selection on the next run.
    sql.condition("user", 0);
    sql.isNull("ctime");
    return sql.fetch(row -> new SmsMailing(row.getInt("id"), row.getString("name"), Collections.emptyList()));
  }
}
