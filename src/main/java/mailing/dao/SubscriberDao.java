/*
 * Reads and writes subscribers together with their subscriptions and each subscription's
 * countries, across the subscribers, subscriptions, subscription_countries and countries tables.
 * select builds the shared column list, and model turns a row into a Subscriber, taking contact
 * fields from the linked customer when there is one. The load methods attach subscriptions from
 * loadSubscriptions, which matches country rows to subscriptions by id in memory. insert and
 * update write the subscriber row first and then pass subscriptions to syncSubscriptions, which
 * compares new and old lists by id and calls syncCountries for changed entries. Static helpers
 * delete a subscription, count a customer's subscriptions and search by name prefix.
 */
package mailing.dao;

import agent.order.Sex;

import com.google.common.base.Objects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import common.base.EqChain;
import common.base.HasId;
import common.base.ListDiff;
import common.date.Date;
import common.db.Aggregate;
import common.db.Conn;
import common.db.SqlSelect;

import customer.model.Customer;

import dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import mailing.model.Country;
import mailing.model.MailingList;
import mailing.model.MailingListState;
import mailing.model.Subscriber;
import mailing.model.SubscriberState;
import mailing.model.Subscription;

import util.sql.SqlUpdate;

public class SubscriberDao extends Dao.Persisted<Subscriber> {

  @Override
  public SqlSelect select(final Conn conn) {
    // The customer.* columns come through the customer reference so that model can substitute the
    // customer's details. Ordering by name and then email fixes the order of every list the
    // loaders return.
    SqlSelect sql = new SqlSelect("subscribers", conn);
    sql.select("id");
    sql.select("name");
    sql.select("sex");
    sql.select("email");
    sql.select("phone");
    sql.select("customer");
    sql.select("customer.name");
    sql.select("customer.sex");
    sql.select("customer.email");
    sql.select("customer.phone");
    sql.select("state");
    sql.orderBy("name");
    sql.orderBy("email");
    return sql;
  }

  @Override
  public Subscriber model(SqlSelect sql, int flags) throws SQLException {
    // A customerId of 0 means the subscriber stands alone and keeps its own name, sex, email and
    // phone. Any other value replaces all four with the joined customer's values, so the
    // subscriber's own columns are ignored while it is linked.
    int customerId = sql.getInt("customer");
    String name = sql.getString("name");
    String email = sql.getString("email");
    String phone = sql.getString("phone");
    Sex sex = Sex.getById(sql.getInt("sex"));
    if (customerId != 0) {
      name = sql.getString("customer.name");
      sex = Sex.getById(sql.getInt("customer.sex"));
      email = sql.getString("customer.email");
      phone = sql.getString("customer.phone");
    }
    return new Subscriber(sql.getInt("id"), name, sex, customerId, email,
        phone, SubscriberState.getById(sql.getInt("state")));
  }

  @Override
  public Optional<Subscriber> load(int id, Conn conn) throws SQLException {
    // Subscriptions are fetched before the subscriber row and are attached only if that row
    // exists. For a missing id the query still runs and its result is dropped.
    List<Subscription> subscriptions = loadSubscriptions(id, conn);
    return super.load(id, conn).map(c -> c.with(subscriptions));
  }

  public List<Subscriber> load(MailingList list, Conn conn) throws SQLException {
    SqlSelect sql = select(conn);
    // Only active subscribers with a subscription to the given list are returned, filtered through
    // the subscriptions relation. No subscriptions are attached to the returned models.
    sql.condition("state", SubscriberState.Active);
    sql.condition("subscriptions.mailing_list", list);
    return sql.fetch(row -> model(row, 0));
  }

  /**
   * Returns empty if customerId is 0.
   */
  public Optional<Subscriber> loadForCustomer(int customerId, Conn conn) throws SQLException {
    if (customerId == 0)
      return Optional.empty();
    SqlSelect sql = select(conn);
    sql.condition("state", SubscriberState.Active);
    sql.condition("customer", customerId);
    // fetchFirst keeps only the first active match in name, email order. That match loads its
    // subscriptions over the same connection.
    return sql.fetchFirst(row -> {
      Subscriber subscriber = model(row, 0);
      return subscriber.with(loadSubscriptions(subscriber.id, conn));
    });
  }

  public List<Subscriber> loadAll(Conn conn) throws SQLException {
    SqlSelect sql = select(conn);
    // Returns active subscribers without their subscriptions.
    sql.condition("state", SubscriberState.Active);
    return sql.fetch(row -> model(row, 0));
  }

  public List<Subscriber> loadNotInMailingList(Conn conn) throws SQLException {
    SqlSelect sql = select(conn);
    // Uses the raw state value 0 rather than a SubscriberState constant. A raw weak condition then
    // keeps rows whose joined subscription has no mailing list.
    sql.condition("state", 0);
    sql.weakCondition("[subscriptions.mailing_list] is null");
    return sql.fetch(row -> model(row, 0));
  }

  public List<Subscription> loadSubscriptions(int subscriberId, Conn conn) throws SQLException {
    // Id 0 stands for a subscriber that has not been saved yet, so no rows can exist and both
    // queries are skipped.
    if (subscriberId == 0)
      return Collections.emptyList();
    List<Subscription> subscriptions = Lists.newArrayList();
    // Countries for all of the subscriber's subscriptions are loaded in one query and grouped by
    // subscription id. The second query can then attach them without running a query per
    // subscription.
    Multimap<Integer, Country> countries = ArrayListMultimap.create();
    {
      SqlSelect sql = new SqlSelect("subscription_countries", conn);
      sql.select("subscription");
      sql.select("country");
      sql.select("country.name");
      sql.condition("subscription.subscriber", subscriberId);
      while (sql.next()) {
        int subscriptionId = sql.getInt("subscription");
        Country country = new Country(sql.getInt("country"), sql.getString("country.name"));
        countries.put(subscriptionId, country);
      }
    }
    {
      SqlSelect sql = new SqlSelect("subscriptions", conn);
      sql.select("id");
      sql.select("from");
      sql.select("until");
      sql.select("mailing_list");
      sql.select("mailing_list.name");
      sql.select("mailing_list.state");
      sql.condition("subscriber", subscriberId);
      while (sql.next()) {
        int subscriptionId = sql.getInt("id");
        Date from = sql.getDate("from");
        Date until = sql.getDate("until");
        MailingList mailingList =
            new MailingList(sql.getInt("mailing_list"),
                MailingListState.get(sql.getInt("mailing_list.state")),
                sql.getString("mailing_list.name"));
        // A subscription with no country rows gets an empty list, because a Guava multimap returns
        // an empty collection for an absent key.
        ImmutableList<Country> selectedCountries =
            ImmutableList.copyOf(countries.get(subscriptionId));
        subscriptions.add(new Subscription(subscriptionId, from, until, mailingList,
            selectedCountries));
      }
    }
    return subscriptions;
  }

  @Override
  protected int insert(Subscriber s, Conn conn) throws SQLException {
    SqlUpdate sql = new SqlUpdate("subscribers", conn);
    sql.set("state", s.state);
    sql.set("name", s.name);
    sql.set("sex", s.sex);
    sql.set("phone", s.phone);
    sql.set("email", s.email);
    sql.set("customer", s.customerId);
    // The generated id must be known before subscriptions can reference the new row, which is why
    // the subscriber is inserted first.
    int id = sql.inserted();
    insertSubscriptions(id, s, conn);
    return id;
  }

  /**
   * Either hands over to syncSubscriptions with an empty old list, so every subscription counts as
   * added, or writes all subscription rows in one batch when none of them has countries.
   */
  private void insertSubscriptions(int id, Subscriber s, Conn conn) throws SQLException {
    // subscriptions with countries need their ids, so they are inserted one by one
    if (s.hasCountriesInSubscriptions()) {
      syncSubscriptions(s.subscriptions, Collections.emptyList(), id, conn);
    } else {
      SqlUpdate mailingLists = new SqlUpdate("subscriptions", conn);
      for (Subscription ml : s.subscriptions) {
        // Subscription ids are never read back on this batch path, so it is taken only when no
        // country rows need them.
        mailingLists.set("subscriber", id);
        mailingLists.set("from", ml.from);
        mailingLists.set("until", ml.until);
        mailingLists.set("mailing_list", ml.mailingList);
        mailingLists.addBatch();
      }
      mailingLists.insert();
    }
  }

  /**
   * Modifies the subscriber and its subscriptions with their countries,
   * comparing against the old state.
   */
  @Override
  protected void update(Subscriber s, Subscriber old, Conn conn) throws SQLException {
    {
      SqlUpdate sql = new SqlUpdate("subscribers", conn);
      // setIfChanged writes a column only when its new value differs from the old one. The
      // customer column is not among these columns, so update never relinks a subscriber to
      // another customer.
      sql.setIfChanged("state", s.state, old.state);
      sql.setIfChanged("name", s.name, old.name);
      sql.setIfChanged("sex", s.sex, old.sex);
      sql.setIfChanged("phone", s.phone, old.phone);
      sql.setIfChanged("email", s.email, old.email);
      sql.updateWithId(s.id);
    }
    // Subscriptions are synced after the subscriber row, against the list held by the old
    // subscriber.
    syncSubscriptions(s.subscriptions, old.subscriptions, s.id, conn);
  }

  private void syncSubscriptions(List<Subscription> subscriptions,
      List<Subscription> oldSubscriptions, final int subscriberId, final Conn conn)
      throws SQLException {
    // HasId.diff compares the two lists by id. Entries it reports as unchanged are matched by id
    // and are compared field by field below, because their contents may still differ.
    ListDiff<Subscription> diff = HasId.diff(subscriptions, oldSubscriptions);
    for (Subscription added : diff.added) {
      SqlUpdate sql = new SqlUpdate("subscriptions", conn);
      sql.set("subscriber", subscriberId);
      sql.set("from", added.from);
      sql.set("until", added.until);
      sql.set("mailing_list", added.mailingList);
      // Each added subscription is inserted on its own so that its generated id can key its
      // country rows.
      int id = sql.inserted();
      SqlUpdate countries = new SqlUpdate("subscription_countries", conn);
      for (Country country : added.countries) {
        countries.set("subscription", id);
        countries.set("country", country);
        countries.addBatch();
      }
      countries.insert();
    }
    if (diff.deleted.size() > 0) {
      // Country rows are deleted before their subscriptions because they point at them by
      // subscription id. Deleting them first leaves no country row naming a removed subscription.
      SqlUpdate affectedCountries = new SqlUpdate("subscription_countries", conn);
      affectedCountries.conditionWithIds("subscription", diff.deleted);
      affectedCountries.delete();
      SqlUpdate deletedSubscriptions = new SqlUpdate("subscriptions", conn);
      deletedSubscriptions.conditionWithIds("id", diff.deleted);
      deletedSubscriptions.delete();
    }
    if (diff.unchanged.size() > 0) {
      for (Subscription ml : diff.unchanged) {
        // The old entry is looked up by the same id, and equalsTo decides whether any write is
        // needed at all.
        Subscription old = HasId.find(ml.id, oldSubscriptions).value();
        if (!ml.equalsTo(old)) {
          SqlUpdate sql = new SqlUpdate("subscriptions", conn);
          sql.setIfChanged("mailing_list", ml.mailingList, old.mailingList);
          sql.setIfChanged("from", ml.from, old.from);
          sql.setIfChanged("until", ml.until, old.until);
          // The row is found by the old id, which equals ml.id because the entries were matched by
          // id.
          sql.condition("id", old.id);
          sql.update();

          // Countries are synced only when equalsTo reports a difference, so a change that only
          // touches countries is written only if equalsTo compares countries.
          syncCountries(ml.countries, old.countries, ml.id, conn);
        }
      }
    }
  }

  /**
   * The mailingListId parameter receives a subscription id: the caller passes ml.id, and the value
   * is written to the subscription column. Added countries are inserted in one batch, and deleted
   * ones are removed by subscription and country together.
   */
  private void syncCountries(List<Country> countries, List<Country> oldCountries,
      final int mailingListId, final Conn conn) throws SQLException {
    ListDiff<Country> diff = HasId.diff(countries, oldCountries);
    if (diff.added.size() > 0) {
      SqlUpdate addedCountries = new SqlUpdate("subscription_countries", conn);
      for (Country country : diff.added) {
        addedCountries.set("subscription", mailingListId);
        addedCountries.set("country", country);
        addedCountries.addBatch();
      }
      addedCountries.insert();
    }
    if (diff.deleted.size() > 0) {
      SqlUpdate deletedCountries = new SqlUpdate("subscription_countries", conn);
      // Restricting by subscription as well keeps the delete from touching the same country under
      // the subscriber's other subscriptions.
      deletedCountries.condition("subscription", mailingListId);
      deletedCountries.conditionWithIds("country", diff.deleted);

      deletedCountries.delete();
    }
  }

  /**
   * Lists every country ordered by name, independent of any subscriber.
   */
  public List<Country> loadCountries(Conn conn) throws SQLException {
    List<Country> countries = Lists.newArrayList();
    SqlSelect sql = new SqlSelect("countries", conn);
    sql.select("id");
    sql.select("name");
    sql.orderBy("name");
    while (sql.next()) {
      countries.add(new Country(sql.getInt("id"), sql.getString("name")));
    }
    return countries;
  }

  public static void excludeFromMailingList(Subscriber subscriber, MailingList mailingList,
      Conn conn) throws SQLException {
    // Removes every subscription of this subscriber to this list, whatever its from and until
    // dates.
    SqlUpdate sql = new SqlUpdate("subscriptions", conn);
    sql.condition("subscriber", subscriber);
    sql.condition("mailing_list", mailingList);
    sql.delete();
  }

  /**
   * Counts subscriptions of the customer's active subscribers
   */
  public static int getSubscriptionCount(Customer customer, Conn conn) throws SQLException {
    SqlSelect sql = new SqlSelect("subscriptions", conn);
    // Counts subscription ids over rows whose subscriber belongs to the customer and is active.
    // The count is read back under the column name id.
    sql.select(Aggregate.COUNT, "id");
    sql.condition("subscriber.customer", customer);
    sql.condition("subscriber.state", SubscriberState.Active);
    return sql.getInt("id");
  }

  /**
   * Modifies existing subscriber or creates a new subscriber with given
   * subscriptions
   */
  public void syncSubscriptions(final int customerId, final List<Subscription> subscriptions,
      final Conn conn) throws SQLException {
    // loadForCustomer returns empty for customerId 0 and otherwise finds only an active
    // subscriber. A customer whose only subscriber is inactive therefore gets a new subscriber
    // inserted.
    Optional<Subscriber> existingSubscriber = loadForCustomer(customerId, conn);
    // With no existing subscriber and an empty list there is nothing to store, so no empty
    // subscriber row is created.
    if (!existingSubscriber.isPresent() && subscriptions.size() == 0)
      return;
    if (existingSubscriber.isPresent())
      syncSubscriptions(subscriptions, existingSubscriber.get().subscriptions,
          existingSubscriber.get().id, conn);
    else
      insert(new Subscriber(0, "", Sex.Undefined, customerId, "", "", SubscriberState.Active,
          subscriptions), conn);
  }

  /**
   * Holds one search hit. Equality and hashing use name, phone and email but not id, so two
   * subscribers with identical details count as the same hit.
   */
  public static final class SearchData {
    public final int id;
    public final String name, phone, email;

    public SearchData(int id, String name, String phone, String email) {
      this.id = id;
      this.name = name;
      this.phone = phone;
      this.email = email;
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(name, phone, email);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this)
        return true;
      if (!(obj instanceof SearchData))
        return false;
      SearchData o = (SearchData) obj;
      return EqChain.start().eq(name, o.name).eq(phone, o.phone).eq(email, o.email).result();
    }

    @Override
    public String toString() {
      // An empty phone or email is left out together with its separating space. For example, name
      // "Ann", phone "123" and an empty email give "Ann 123".
      StringBuilder b = new StringBuilder();
      b.append(name);
      if (!phone.isEmpty()) {
        b.append(" ");
        b.append(phone);
      }
      if (!email.isEmpty()) {
        b.append(" ");
        b.append(email);
      }
      return b.toString();
    }
  }

  /**
   * @param keyword is the required first letter(s) of the name
   */
  public static List<SearchData> search(String keyword, Conn conn) throws SQLException {
    List<SearchData> results = Lists.newArrayList();
    final Set<SearchData> idx = Sets.newHashSet();
    SqlSelect sql = new SqlSelect("subscribers", conn);
    sql.select("id");
    sql.select("name");
    sql.select("phone");
    sql.select("email");
    // The trailing % makes this a prefix match on name, and String.valueOf turns a null keyword
    // into the text "null".
    sql.condition("[name] like '" + String.valueOf(keyword).replace("'", "''") + "%'");
    sql.orderBy("name");
    while (sql.next()) {
      SearchData data =
          new SearchData(sql.getInt("id"), sql.getString("name"), sql.getString("phone"), sql
              .getString("email"));
      // A row with the same name, phone and email as an earlier row is skipped, so only the first
      // id in name order is kept.
      if (idx.contains(data))
        continue;
      results.add(data);
      idx.add(data);
    }
    return results;
  }

}
