/*
 * Persists mailing lists and reports how many active subscribers each one holds. select, model,
 * insert and update supply the query, row mapping, insertion and change-only update for the
 * Dao.Persisted base, and the static helpers move a list between the Active and Archived states.
 * loadWithCounts joins the active lists with three subscriber counts. generateTestSubscribers
 * inserts 100 generated subscribers with distinct names and phones and subscribes all of them to
 * one list.
 */
package mailing.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import common.db.Aggregate;
import common.db.Conn;
import common.db.SqlSelect;

import dao.Dao;

import document.autofill.FieldValueDomain;
import document.autofill.FieldValueGenerator;
import document.autofill.Names;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mailing.model.MailingList;
import mailing.model.MailingListState;
import mailing.model.MailingLists;
import mailing.model.SubscriberState;

import util.sql.SqlUpdate;

public class MailingListDao extends Dao.Persisted<MailingList> {

  /**
   * Lists come back sorted by name, and loadActive keeps that order because it reuses this query.
   */
  @Override
  public SqlSelect select(Conn c) {
    SqlSelect q = new SqlSelect("mailing_list", c);
    q.select("id");
    q.select("name");
    q.select("state");
    q.orderBy("name");
    return q;
  }

  @Override
  public MailingList model(SqlSelect q, int i) throws SQLException {
    return new MailingList(q.getInt("id"), MailingListState.get(q.getInt("state")), q.getString("name"));
  }

  @Override protected int insert(MailingList ml, Conn c) throws SQLException {
    SqlUpdate u = new SqlUpdate("mailing_list", c);
    u.set("name",  ml.name);
    u.set("state", ml.state);
    return u.inserted();
  }

  /**
   * setIfChanged compares the old and new values, so only altered columns are written, on the row
   * matching ml.id.
   */
  @Override protected void update(MailingList prev, MailingList ml, Conn c) throws SQLException {
    SqlUpdate u = new SqlUpdate("mailing_list", c);
    u.setIfChanged("state", prev.state, ml.state);
    u.setIfChanged("name",  prev.name,  ml.name);
    u.condition("id", ml.id);
    u.update();
  }

  /**
   * Only the state column changes; the name is kept.
   */
  public static void archive(MailingList ml, Conn c) throws SQLException {
    SqlUpdate u = new SqlUpdate("mailing_list", c);
    u.set("state", MailingListState.Archived);
    u.updateWithId(ml.id);
  }

  public static void unarchive(MailingList ml, Conn c) throws SQLException {
    SqlUpdate u = new SqlUpdate("mailing_list", c);
    u.set("state", MailingListState.Active);
    u.updateWithId(ml.id);
  }

  public List<MailingList> loadActive(Conn c) throws SQLException {
    SqlSelect q = select(c);
    q.condition("state", MailingListState.Active);
    // model ignores its index, so 0 is passed for every row.
    return q.fetch(row -> model(row, 0));
  }

  public MailingLists loadWithCounts(Conn c) throws SQLException {
    List<MailingList> lists = loadActive(c);

    // The raw condition keeps active subscribers with no subscription row, so this counts those
    // who belong to no list.
    SqlSelect qRef = new SqlSelect("subscribers", c);
    qRef.select(Aggregate.COUNT, "id");
    qRef.weakCondition("[subscriptions.id] is null");
    qRef.condition("state", SubscriberState.Active);
    int noRefCount = qRef.getInt("id");

    // Every active subscriber is counted, whatever lists they are on.
    SqlSelect qTotal = new SqlSelect("subscribers", c);
    qTotal.select(Aggregate.COUNT, "id");
    qTotal.condition("state", SubscriberState.Active);
    int totalCount = qTotal.getInt("id");

    // Counts active subscribers on each active list; getIntToInt maps each mailing list id to its
    // count.
    SqlSelect q = new SqlSelect("subscriptions", c);
    q.select("mailing_list");
    q.select(Aggregate.COUNT, "subscriber");
    q.condition("mailing_list.state", MailingListState.Active);
    q.condition("subscriber.state",   SubscriberState.Active);
    Map<Integer, Integer> totals = q.getIntToInt();

    return new MailingLists(lists, totalCount, noRefCount, totals);
  }

  /**
   * Only the name is set; the id of the new row is returned.
   */
  public static int createMailingList(String name, Conn c) throws SQLException {
    SqlUpdate u = new SqlUpdate("mailing_list", c);
    u.set("name", name);
    return u.inserted();
  }

  public static void generateTestSubscribers(MailingList ml, Conn c) throws SQLException {
    List<Integer> subscriberIds = Lists.newArrayList();
    Set<String> values = Sets.newHashSet();
    FieldValueGenerator generator = new FieldValueGenerator();

    // All 100 subscribers are inserted one by one before any subscription row is written.
    for (int i = 0; i < 100; i++)
      genLoop(generator, subscriberIds, values, c);

    SqlUpdate u = new SqlUpdate("subscriptions", c);

    // Each subscriber is queued with addBatch, and the single insert call then writes every link
    // to ml together.
    for (Integer subscriberId : subscriberIds) {
      u.set("subscriber", subscriberId.intValue());
      u.set("mailing_list", ml);
      u.addBatch();
    }
    u.insert();
  }

  /**
   * values is shared across every call, so a name or phone already used by any earlier subscriber
   * makes the method call itself to draw a new person and phone. For example, if the third person
   * drawn has the first person's name, nothing is inserted and a fresh draw is tried.
   */
  public static void genLoop(FieldValueGenerator generator, List<Integer> subscriberIds, Set<String> values, Conn c) throws SQLException {
    Names.Person person = Names.genPerson();
    String name = person.lastFirstName();
    String phone = (String) generator.generate(FieldValueDomain.Phone);

    // retry until both the name and the phone have not been used yet
    if (values.contains(name) || values.contains(phone)) {
      genLoop(generator, subscriberIds, values, c);
      return;
    }

    // The insert happens only after both checks pass, so each top-level call adds exactly one id.
    subscriberIds.add(insertSubscriber(name, phone, person.sex, c));

    values.add(name);
    values.add(phone);
  }

  private static int insertSubscriber(String name, String phone, Names.Sex sex, Conn c) throws SQLException {
    SqlUpdate u = new SqlUpdate("subscribers", c);
    u.set("name", name);
    u.set("phone", phone);
    // Sex is stored as a code: 1 for Male, 2 for anything else.
    u.set("sex", sex == Names.Sex.Male ? 1 : 2);
    return u.inserted();
  }

}
