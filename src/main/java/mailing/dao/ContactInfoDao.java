/*
 * Builds contact details for users by reading each user's own name, phone and email plus their
 * office's phone, fax, address and website, and pairing them with the configured company name.
 * Both getContactInfo forms read the company_name setting once, run the shared query from
 * selectContactInfo and turn rows into ContactInfo through contactInfoModel; the list form keys
 * every row by user id, the single form keeps only the first row.
 */
package mailing.dao;

import bl.ConfigurationDao;

import com.google.common.collect.Maps;

import common.db.Conn;
import common.db.SqlSelect;

import core.model.User;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mailing.model.Company;
import mailing.model.ContactInfo;
import mailing.model.Manager;

public class ContactInfoDao {

  public static Map<Integer, ContactInfo> getContactInfo(List<User> users, Conn c) throws SQLException {
    // Returning early skips both the configuration read and the query when no users are given.
    if (users.isEmpty())
      return Collections.emptyMap();

    Map<Integer, ContactInfo> result = Maps.newHashMapWithExpectedSize(users.size());

    String companyName = ConfigurationDao.getString("company_name", c);

    SqlSelect q = selectContactInfo(users, c);

    // A user without a matching row is simply absent from the map.
    while (q.next())
      result.put(q.getInt("id"), contactInfoModel(companyName, q));

    return result;
  }

  /**
   * Reads the current row of q, so the caller must already have advanced it with next; the company
   * name comes from configuration, not from the row.
   */
  public static ContactInfo contactInfoModel(String companyName, SqlSelect q) throws SQLException {
    Company company = new Company(companyName, q.getString("office.phone"), q.getString("office.fax"),
            q.getString("office.address"), q.getString("office.website"));
    Manager manager = new Manager(q.getString("name"), q.getString("phone"), q.getString("email"));
    return new ContactInfo(company, manager);
  }

  public static SqlSelect selectContactInfo(List<User> users, Conn c) {
    SqlSelect q = new SqlSelect("users", c);
    q.select("id");
    q.select("name");
    q.select("phone");
    q.select("email");
    q.select("office.city.name");
    q.select("office.address");
    q.select("office.phone");
    q.select("office.email");
    q.select("office.fax");
    q.select("office.website");
    // Limits the rows to the given users' ids.
    q.condition("id", users);
    return q;
  }

  public static Optional<ContactInfo> getContactInfo(User user, Conn c) throws SQLException {
    String companyName = ConfigurationDao.getString("company_name", c);

    SqlSelect q = selectContactInfo(Collections.singletonList(user), c);

    // Only the first row is used, and a user with no row yields an empty Optional.
    if (q.next())
      return Optional.of(contactInfoModel(companyName, q));
    else
      return Optional.empty();
  }
}
