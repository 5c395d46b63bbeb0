/*
 * Lists tourist passport records that expire within the next four months, nearest expiry first,
 * optionally only for one manager's customers. Rows become ExpiringPassport objects. A single
 * SmsMessageDao lookup over their customer ids then marks those already sent a passport-expiry
 * message through remainderSent.
 */
package customer.report.dao;

import agent.order.Sex;

import com.google.common.collect.Lists;

import common.base.date.DateUtils;
import common.db.Conn;
import common.db.SqlSelect;

import core.model.User;

import customer.report.model.ExpiringPassport;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import mailing.model.IntrinsicMessage;

import sms.dao.SmsMessageDao;

public class ExpiringPassportsDao {

    public static List<ExpiringPassport> load(Optional<Integer> managerId, Conn conn) throws SQLException {

        LocalDate today = DateUtils.today();
        // Sets the upper bound of the expiry window at four months after today.
        LocalDate tomorrow = today.plusMonths(4);

        SqlSelect q = new SqlSelect("tourists", conn);
        q.select("customer");
        q.select("customer.name");
        q.select("passport");
        q.select("passport_valid_until");
        q.select("customer.date_of_birth").as("dob");
        q.select("customer.sex");
        q.select("customer.phone");
        q.select("customer.email");
        q.select("customer.manager");
        q.select("customer.manager.name");

        // Skips records with customer id 0, a blank passport number or no expiry date, because
        // both the report and the SMS check are keyed on the customer.
        q.not("customer", 0);
        q.not("passport", "");
        q.notNull("passport_valid_until");
        q.condition("passport_valid_until", today, tomorrow);
        managerId.ifPresent(m -> q.condition("customer.manager", m.intValue()));

        q.orderBy("passport_valid_until");
        List<ExpiringPassport> result = Lists.newArrayList();
        while (q.next()) {
            ExpiringPassport p = new ExpiringPassport(
                    q.getInt("customer"),
                    q.getString("customer.name"),
                    q.getString("passport"),
                    q.getLocalDate("passport_valid_until").orElseGet(LocalDate::now),
                    Sex.getById(q.getInt("customer.sex")),
                    q.getString("customer.phone"),
                    q.getString("customer.email"),
                    new User(q.getInt("customer.manager"), q.getString("customer.manager.name")),
                    false);
            result.add(p);
        }

        Set<Integer> ids = result.stream().map(c -> c.id).collect(Collectors.toSet());
        Set<Integer> sent = SmsMessageDao.checkCreated(IntrinsicMessage.PassportExpire, ids, conn);

        // Builds a new list in the same order, with entries whose message was already created
        // replaced by remainderSent copies.
        return result.stream().map(c -> sent.contains(c.id) ? c.remainderSent() : c).collect(Collectors.toList());
    }

}
