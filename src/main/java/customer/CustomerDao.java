/*
 * Reads and writes customer records and the rows tied to them: group links, next-contact tasks,
 * the communication log, the state-change log and the tourist rows that hold a customer's
 * passports. Persisted customers flow through select and model on load, and through insert or
 * update on save, which also write groups, the next-contact task, the state log and the matching
 * domestic tourist. The nested Base reader supplies the shared column list and the light
 * BaseCustomer mapping that the full mapping builds on. Static search helpers return deduplicated
 * SearchData rows. The state recalculation methods read the state log and write only customers
 * whose state differs.
 */
package customer;

import agent.Agent;
import agent.TourfxApp;
import agent.order.Sex;
import agent.order.TouristPassportType;
import agent.tasks.Task;
import agent.tasks.TaskState;

import base.model.Location;
import base.model.meta.LocationMeta;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.app.App;
import common.app.model.AppConf;
import common.base.EqChain;
import common.base.date.Datetime;
import common.base.util.CharUtils;
import common.base.util.StringUtils;
import common.date.OptDate;
import common.db.Aggregate;
import common.db.Conn;
import common.db.Criteria;
import common.db.ObjectDao;
import common.db.SqlSelect;
import common.db.model.DbObjectMeta;

import core.AppCore;
import core.model.User;

import customer.dao.CustomerGroupDao;
import customer.model.Adv;
import customer.model.BaseCustomer;
import customer.model.CommunicationType;
import customer.model.Customer;
import customer.model.CustomerCommunicationType;
import customer.model.CustomerGroup;
import customer.model.CustomerIntPassport;
import customer.model.CustomerIntrinsicState;
import customer.model.CustomerStage;
import customer.model.CustomerState;
import customer.model.CustomerStateChange;
import customer.model.CustomerSummary;
import customer.model.CustomerSummaryJson;
import customer.model.NationalPassport;
import customer.model.Passport;
import customer.model.RefusalReason;
import customer.report.model.Birthday;

import dao.Dao;
import dao.Mapper;

import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import order.TravelerOrderState;
import order.dao.TouristDao;
import order.model.Tourist;
import order.tourist.TouristUtils;

import tourism.dao.UserDao;
import tourism.model.Country;
import tourism.model.PersonType;

import common.base.IdName;
import util.Log;
import util.Util;
import util.sql.SqlUpdate;

/**
 * Full customer DAO; the column set and mapping here extend those of Base, so a column added to
 * Base is read by both.
 */
public class CustomerDao extends Dao.Persisted<Customer> {

	/**
	 * Read-only reader for the light BaseCustomer view used in lists; DISTINCT plus ordering by
	 * name gives one row per customer in alphabetical order.
	 */
	public static class Base extends Dao.ReadOnly<BaseCustomer> {
		@Override
		public SqlSelect select(Conn conn) {
			SqlSelect select = new SqlSelect("customers", conn);
			select.distinct();
			select.select("id");
			select.select("name");
			select.select("date_of_birth");
			select.select("sex");
			select.select("email");
			select.select("phone");
			select.select("groups");
			select.select("advertising");
			select.select("advertising.name");
			select.select("advertising.parent");
			select.select("state");
			select.select("state.name");
			select.select("state.intrinsic_state");
			select.select("state.stage");
			select.select("auto_state");
			select.select("auto_state.name");
			select.select("auto_state.intrinsic_state");
			select.select("auto_state.stage");
			select.select("manager");
			select.select("manager.name");
			select.select("next_contact");
			select.select("transferred_by");
			select.select("transferred_by.name");
			select.select("orders");
			select.select("int_passports");
			select.select("non_resident");
			select.select("ctime");
			select.select("mtime");
			select.orderBy("name");
			return select;
		}

		/**
		 * Builds a BaseCustomer from the current row; next_contact and transferred_by are reduced
		 * to flags that are true when the stored id is nonzero.
		 */
		@Override
		public BaseCustomer model(SqlSelect select, int idx) throws SQLException {
			return new BaseCustomer(select.getInt("id"), select.getString("name"),
					select.getOptDate("date_of_birth"), Sex.getById(select.getInt("sex")),
					select.getString("phone"), select.getString("email"), select.getString("groups"),
					Base.stateModel(select), Base.autoStateModel(select),
					new User(select.getInt("manager"), select.getString("manager.name")),
					select.getInt("next_contact") != 0, select.getInt("transferred_by") != 0,
					select.getInt("orders"), select.getInt("int_passports"), select.getBoolean("non_resident"),
					select.getOptDateTime("ctime"), select.getOptDateTime("mtime"));
		}

		/**
		 * Reads the manual state through the shared prefix-based helper, so its columns must be
		 * selected under the "state" prefix.
		 */
		public static CustomerState stateModel(SqlSelect select) throws SQLException {
			return CustomerDao.stateModel("state", select);
		}

		/**
		 * Unlike stateModel, an auto_state of 0 yields CustomerState.NO_STATE instead of a state
		 * object with id 0 and empty fields.
		 */
		public static CustomerState autoStateModel(SqlSelect select) throws SQLException {
			int id = select.getInt("auto_state");
			if (id == 0) return CustomerState.NO_STATE;
			return new CustomerState(id, select.getString("auto_state.name"),
					CustomerIntrinsicState.find(select.getInt("auto_state.intrinsic_state")),
					CustomerStage.get(select.getInt("auto_state.stage")));
		}

	}

	/**
	 * Builds a state from four columns named prefix, prefix.name, prefix.intrinsic_state and
	 * prefix.stage; the same helper reads both sides of the state log by passing "state" or
	 * "previous_state".
	 */
	public static CustomerState stateModel(String prefix, SqlSelect select) throws SQLException {
		return new CustomerState(select.getInt(prefix), select.getString(prefix + ".name"),
				CustomerIntrinsicState.find(select.getInt(prefix + ".intrinsic_state")),
				CustomerStage.get(select.getInt(prefix + ".stage")));
	}

	/**
	 * One search hit: identity and contact fields plus where the search text was found in the
	 * name.
	 */
	public static final class SearchData {
		public final int id;
		public final String name;
		public final OptDate dob;
		public final String phone;
		public final String email;
		public final String manager;
		/**
		 * Position of the lowercased search text inside the lowercased name; the phone and email
		 * searches store -1 here because they do not match on the name.
		 */
		public final int startIndex;
		/**
		 * Length of the search text as typed; 0 for the phone and email searches.
		 */
		public final int matchLength;

		public SearchData(int id, String name, OptDate dob, String phone, String email,
				String manager, int startIndex, int matchLength) {
			this.id = id;
			this.name = name;
			this.dob = dob;
			this.phone = phone;
			this.email = email;
			this.manager = manager;
			this.startIndex = startIndex;
			this.matchLength = matchLength;
		}

		/**
		 * Hashes only name and birth date, a subset of the fields compared by equals, so records
		 * equal by equals always share a hash.
		 */
		@Override
		public int hashCode() {
			return Objects.hashCode(name, dob);
		}

		/**
		 * Two hits count as the same person when name, birth date, phone and email all match; id
		 * and manager are ignored, which lets the search loops drop duplicate customer rows.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (!(obj instanceof SearchData)) return false;
			SearchData that = (SearchData) obj;
			return this.name.equals(that.name) && this.dob.equals(that.dob) &&
					this.phone.equals(that.phone) && this.email.equals(that.email);
		}

		/**
		 * Builds a display label: the name with the full-year birth date appended directly, then
		 * phone, email and the manager in parentheses, each only when non-empty.
		 */
		@Override
		public String toString() {
			StringBuilder res = new StringBuilder();
			res.append(name).append(dob.formatFullYear());
			if (!phone.isEmpty()) res.append(" ").append(phone);
			if (!email.isEmpty()) res.append(" ").append(email);
			if (!manager.isEmpty()) res.append(" (").append(manager).append(")");
			return res.toString();
		}
	}

	/**
	 * Starts from Base's column list and adds the detail columns that the full mapping in model
	 * reads.
	 */
	@Override
	public SqlSelect select(Conn conn) {
		SqlSelect select = new Base().select(conn);
		select.select("guid");
		select.select("next_birthday");
		select.select("advertising");
		select.select("additional_phones");
		select.select("city");
		select.select("city.guid");
		select.select("city.name");
		select.select("city.country");
		select.select("city.country.guid");
		select.select("city.country.name");
		select.select("address");
		select.select("reg_address");
		select.select("non_resident");
		select.select("nationality");
		select.select("nationality.name");
		select.select("national_passport_number");
		select.select("national_passport_issued_by");
		select.select("national_passport_issue_date");
		select.select("national_passport_subdivision_number");
		select.select("id_number");
		select.select("comment");
		select.select("next_contact");
		select.select("next_contact.datetime");
		select.select("next_contact.communication_type");
		select.select("next_contact.communication_type.name");
		select.select("next_contact.communication_type.intrinsic_type");
		select.select("next_contact.task");
		select.select("next_contact.responsible");
		select.select("next_contact.responsible.name");
		select.select("next_contact.reminder_sent");
		select.select("transferred_by.name");
		select.select("summary_data");
		return select;
	}

	/**
	 * Groups live in their own table, so they are read by a separate query and attached to the
	 * loaded customer; that query runs even when no customer row matches.
	 */
	@Override
	public Optional<Customer> load(int customerID, Conn conn) throws SQLException {
		List<Customer.Group> groups = loadGroups(customerID, conn);
		return super.load(customerID, conn).map(it -> it.with(groups));
	}

	/**
	 * Reads the customer's rows from customers_groups together with the linked group's display
	 * fields.
	 */
	private List<Customer.Group> loadGroups(int customerID, Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("customers_groups", conn);
		select.select("id");
		select.select("group");
		select.select("group.name");
		select.select("group.ordinal_number");
		select.select("group.foreground");
		select.select("group.background");
		return loadSub(select, "customer", customerID, groupMapper());
	}

	/**
	 * Only name, ordinal number and colours of the group are selected, so the other CustomerGroup
	 * fields are filled with 0 and an empty list.
	 */
	private Mapper<Customer.Group> groupMapper() {
		return (r, i) -> new Customer.Group(r.getInt("id"), new CustomerGroup(r.getInt("group"),
				r.getString("group.name"), 0, r.getInt("group.ordinal_number"), Collections.emptyList(), 0,
				r.getString("group.foreground"), r.getString("group.background")));
	}

	/**
	 * Writes the customer row first because the group links and the next-contact task need the
	 * generated id; the task id is then written back into the customer row.
	 */
	@Override
	protected int insert(Customer model, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("customers", conn);
		update.set("guid", model.guid);
		update.set("name", model.name);
		update.setNew("sex", model.sex);
		update.set("date_of_birth", model.dob);
		update.setNewLocalDate("next_birthday", model.nextBirthday.toLocalDate());
		update.setNew("advertising", model.adv);
		update.setNew("state", model.state);
		update.setNew("auto_state", model.autoState);
		update.setNew("manager", model.manager);
		update.setNew("email", model.email);
		update.setNew("phone", model.phone);
		update.setNew("normalized_phone", model.normalizedPhone);
		update.setNew("additional_phones", model.additionalPhones);
		update.setNew("city", model.city);
		update.setNew("address", model.address);
		update.setNew("reg_address", model.regAddress);
		update.setNew("non_resident", model.nonResident);
		update.setNew("nationality", model.nationalPassport.nationality);
		update.setNew("national_passport_number", model.nationalPassport.number);
		update.setNew("national_passport_issued_by", model.nationalPassport.issuedBy);
		update.setNewLocalDate("national_passport_issue_date", model.nationalPassport.issueDate);
		update.setNew("national_passport_subdivision_number", model.nationalPassport.subdivisionNumber);
		update.setNew("id_number", model.nationalPassport.idNumber);
		update.setNew("groups", model.groupsLabel);
		update.setNew("comment", model.comment);
		update.setNew("int_passports", model.intPassports);
		update.set("ctime", ZonedDateTime.now());
		// An empty summary leaves summary_data unset on insert.
		if (model.summary.notEmpty()) {
			update.set("summary_data", new CustomerSummaryJson().toJson(model.summary).toString());
		}
		// Creating a customer for another manager records the current user as the one who
		// transferred it.
		if (model.manager.getId() != AppCore.currentUserId()) {
			update.setNew("transferred_by", AppCore.currentUserId());
		}
		int customerId = update.inserted();
		insertGroups(model.groups, customerId, conn);
		// The task row needs the customer id, and the customer row needs the task id, so the
		// customer is inserted first and updated with next_contact afterwards.
		if (model.nextContact.isPresent()) {
			int taskId = insertCustomerTask(model.nextContact.get(), customerId, conn);
			SqlUpdate customersUpdate = new SqlUpdate("customers", conn);
			customersUpdate.set("next_contact", taskId);
			customersUpdate.updateWithId(customerId);
		}
		// CustomerState.absent() as the previous state makes the initial state appear in the state
		// log.
		logStateChange(CustomerState.absent(), model.state, Optional.empty(), customerId,
				AppCore.currentUserId(), conn);
		return customerId;
	}

	/**
	 * Appends a row to customer_state_log when the state actually changes; if a refusal with a
	 * detail text is given, the detail is first stored as a customer_log record and its id is
	 * linked.
	 */
	public void logStateChange(CustomerState previousState, CustomerState currentState,
			Optional<Customer.Refusal> refusal, int customerId, int userId, Conn conn)
			throws SQLException {
		// Comparison is by state id only, so a save that keeps the state writes no log row.
		if (previousState.id == currentState.id) return;
		if (currentState.isPassive() && previousState.stage == CustomerStage.TourSearch &&
				!refusal.isPresent()) {
			// a passive state after tour search is logged only together with a refusal
			return;
		}
		int detailId = 0;
		if (refusal.isPresent() && refusal.get().detail.isPresent()) {
			// insertRecord also points customers.last_communication at this new record.
			detailId = insertRecord(Customer.Record.create(refusal.get().detail.get()), customerId, conn).getId();
		}
		// The log row is written with the changelog turned off on this update.
		SqlUpdate update = new SqlUpdate("customer_state_log", conn).disableChangelog();
		update.set("customer", customerId);
		update.set("datetime", Datetime.now());
		update.set("user", userId);
		update.set("previous_state", previousState);
		update.set("state", currentState);
		// refusal_reason and refusal_detail are set only when a refusal is present; detailId stays
		// 0 when the refusal has no detail text.
		if (refusal.isPresent()) {
			update.set("refusal_reason", ((RefusalReason) refusal.get().reason).id);
			update.set("refusal_detail", detailId);
		}
		update.insert();
	}

	/**
	 * Builds the full Customer on top of the BaseCustomer read from the same row; groups are left
	 * empty here and filled in by load, and the refusal is always empty when read.
	 */
	@Override
	public Customer model(SqlSelect select, int idx) throws SQLException {
		int advId = select.getInt("advertising");
		NationalPassport nationalPassport = new NationalPassport(
				new Country(select.getInt("nationality"), select.getString("nationality.name")),
				select.getString("national_passport_number"), select.getString("national_passport_issued_by"),
				select.getLocalDate("national_passport_issue_date"),
				select.getString("national_passport_subdivision_number"), select.getString("id_number"));
		BaseCustomer base = new Base().model(select, idx);
		Optional<Adv> adv = Optional.empty();
		// An advertising id of 0 means no advertising source.
		if (advId != 0) {
			adv = Optional.of(new Adv(advId, select.getString("advertising.name"), select.getInt("advertising.parent"),
					0));
		}
		Optional<Task> nextContact = Optional.empty();
		int nextContactId = select.getInt("next_contact");
		// A stored next_contact id of 0 means no planned contact; a missing task datetime falls
		// back to the current time.
		if (nextContactId != 0) {
			nextContact = Optional.of(new Task(nextContactId,
					select.getZonedDateTime("next_contact.datetime").orElseGet(ZonedDateTime::now),
					getCommunicationType(select),
					select.getString("next_contact.task"),
					new User(select.getInt("next_contact.responsible"),
							select.getString("next_contact.responsible.name")),
					select.getZonedDateTime("next_contact.reminder_sent")
			));
		}
		Optional<User> transferredBy = Optional.empty();
		int transferredId = select.getInt("transferred_by");
		// transferred_by of 0 means the customer was not handed over.
		if (transferredId != 0) {
			transferredBy = Optional.of(new User(transferredId, select.getString("transferred_by.name")));
		}
		int cityId = select.getInt("city");
		Location city;
		// A city id of 0 maps to Location.undefined(); otherwise the city and its country are
		// built from the joined columns, with an empty last argument for the country.
		if (cityId == 0) {
			city = Location.undefined();
		} else {
			base.model.Country country = new base.model.Country(select.getInt("city.country"),
					select.getGuid("city.country.guid"), select.getString("city.country.name"), "");
			city = new Location(cityId, select.getGuid("city.guid"), select.getString("city.name"), country);
		}
		// An unparsable or empty summary_data falls back to CustomerSummary.empty().
		return new Customer(base, select.getString("guid"), select.getOptDate("next_birthday"), adv,
				nationalPassport, select.getString("additional_phones"), city, select.getString("address"),
				select.getString("reg_address"), select.getString("comment"), Collections.emptyList(), nextContact,
				transferredBy, Optional.empty(),
				new CustomerSummaryJson().fromJson(select.getString("summary_data"))
						.orElse(CustomerSummary.empty()));
	}

	/**
	 * Reads the next-contact task's communication type from the joined
	 * next_contact.communication_type columns.
	 */
	public static CommunicationType getCommunicationType(SqlSelect select) throws SQLException {
		return CommunicationType.get(select.getInt("next_contact.communication_type"),
				select.getString("next_contact.communication_type.name"),
				select.getInt("next_contact.communication_type.intrinsic_type"));
	}

	/**
	 * Writes only changed customer columns, then logs the state change, syncs group links and
	 * finally mirrors person data into the domestic tourist row.
	 */
	@Override
	public void update(Customer model, Customer oldModel, Conn conn) throws SQLException {
		// The task is saved first because its id, which may be newly generated, goes into the
		// next_contact column below.
		int taskId = updateCustomerTask(model.nextContact, oldModel.nextContact, model.id, conn);
		SqlUpdate update = new SqlUpdate("customers", conn);
		update.setIfChanged("name", model.name, oldModel.name);
		update.setIfChanged("date_of_birth", model.dob, oldModel.dob);
		update.setIfChangedLocalDate("next_birthday", model.nextBirthday.toLocalDate(),
				oldModel.nextBirthday.toLocalDate());
		update.setIfChanged("sex", model.sex, oldModel.sex);
		// Advertising is compared by id, with 0 standing for no source.
		update.setIfChanged("advertising", model.adv.map(it -> it.id).orElse(0).intValue(),
				oldModel.adv.map(it -> it.id).orElse(0).intValue());
		update.setIfChanged("state", model.state, oldModel.state);
		update.setIfChanged("auto_state", model.autoState, oldModel.autoState);
		update.setIfChanged("manager", model.manager, oldModel.manager);
		update.setIfChanged("nationality", model.nationalPassport.nationality,
				oldModel.nationalPassport.nationality);
		update.setIfChanged("national_passport_number", model.nationalPassport.number,
				oldModel.nationalPassport.number);
		update.setIfChanged("national_passport_issued_by", model.nationalPassport.issuedBy,
				oldModel.nationalPassport.issuedBy);
		update.setIfChangedLocalDate("national_passport_issue_date",
				model.nationalPassport.issueDate, oldModel.nationalPassport.issueDate);
		update.setIfChanged("national_passport_subdivision_number",
				model.nationalPassport.subdivisionNumber, oldModel.nationalPassport.subdivisionNumber);
		update.setIfChanged("id_number", model.nationalPassport.idNumber,
				oldModel.nationalPassport.idNumber);
		update.setIfChanged("email", model.email, oldModel.email);
		update.setIfChanged("phone", model.phone, oldModel.phone);
		update.setIfChanged("normalized_phone", model.normalizedPhone, oldModel.normalizedPhone);
		update.setIfChanged("additional_phones", model.additionalPhones, oldModel.additionalPhones);
		update.setIfChanged("city", model.city.getId(), oldModel.city.getId());
		update.setIfChanged("address", model.address, oldModel.address);
		update.setIfChanged("reg_address", model.regAddress, oldModel.regAddress);
		update.setIfChanged("non_resident", model.nonResident, oldModel.nonResident);
		update.setIfChanged("comment", model.comment, oldModel.comment);
		update.setIfChanged("groups", model.groupsLabel, oldModel.groupsLabel);
		// When the new model has no next contact, taskId is 0, which clears next_contact if one
		// was set before.
		update.setIfChanged("next_contact", taskId, oldModel.nextContact.map(it -> it.id).orElse(0).intValue());
		update.setIfChanged("int_passports", model.intPassports, oldModel.intPassports);
		// mtime is set on every update, so the UPDATE is issued even when no other column changed.
		update.set("mtime", ZonedDateTime.now());
		// A summary that became empty is stored as an empty string rather than as JSON.
		if (!model.summary.equalsTo(oldModel.summary)) {
			update.set("summary_data", model.summary.isEmpty() ? "" :
					new CustomerSummaryJson().toJson(model.summary).toString());
		}
		// Handover rules: a manager change to someone other than the current user records the
		// current user as transferrer; if the current user is the recorded transferrer, the mark
		// is cleared; and a mark removed in the model is cleared too. Example: A changes the
		// manager from A to B, so transferred_by becomes A; later B saves with transferredBy still
		// A, and nothing changes.
		if (model.manager.getId() != oldModel.manager.getId() && model.manager.getId() != AppCore.currentUserId()) {
			update.set("transferred_by", AppCore.currentUserId());
		} else if (model.transferredBy.isPresent() &&
					model.transferredBy.get().getId() == AppCore.currentUserId()) {
			update.set("transferred_by", 0);
		} else if (!model.transferredBy.isPresent() && oldModel.transferredBy.isPresent()) {
			update.set("transferred_by", 0);
		}
		// Without this condition the UPDATE would have no row filter.
		update.condition("id", model.id);
		update.update();

		logStateChange(oldModel.state, model.state, model.refusal, model.id, AppCore.currentUserId(), conn);

		// splitToOps compares the new and old group lists; new links are inserted and dropped
		// links deleted from customers_groups.
		Dao.Ops ops = splitToOps(model.groups, oldModel.groups);
		insertGroups(ops.toInsert, model.id, conn);
		delete(ops.toDelete, "customers_groups", conn);
		updateDomesticTourist(model, oldModel, conn);
	}

	/**
	 * Copies name, birth date, sex, national passport data, phone and address to the customer's
	 * tourist row whose passport type is Domestic, but only when one of those customer fields
	 * changed.
	 */
	public void updateDomesticTourist(Customer model, Customer oldModel, Conn conn) throws SQLException {
		if (isDomesticTouristPartChanged(model, oldModel)) {
			SqlSelect select = new SqlSelect("tourists", conn);
			select.select("id");
			select.condition("customer", model.id);
			select.condition("passport_type", TouristPassportType.Domestic);
			int touristId = select.getInt("id");
			// A tourist id of 0 means no domestic tourist is linked, and nothing is written.
			if (touristId != 0) {
				SqlUpdate update = new SqlUpdate("tourists", conn);
				update.setIfChanged("name", model.name, oldModel.name);
				update.setIfChanged("date_of_birth", model.dob, oldModel.dob);
				update.setIfChanged("sex", model.sex, oldModel.sex);
				update.setIfChanged("nationality", model.nationalPassport.nationality,
						oldModel.nationalPassport.nationality);
				update.setIfChanged("passport", model.nationalPassport.number,
						oldModel.nationalPassport.number);
				update.setIfChanged("passport_issued_by",
						model.nationalPassport.issuedBy, oldModel.nationalPassport.issuedBy);
				update.setIfChangedLocalDate("passport_issue_date", model.nationalPassport.issueDate,
						oldModel.nationalPassport.issueDate);
				update.setIfChanged("phone", model.phone, oldModel.phone);
				update.setIfChanged("address", model.address, oldModel.address);
				update.updateWithId(touristId);
			}
		}
	}

	/**
	 * Compares the fields that updateDomesticTourist copies; the passport is compared as a whole
	 * object, so a change in any of its parts counts. The chain result is negated, so true means a
	 * difference.
	 */
	private boolean isDomesticTouristPartChanged(Customer model, Customer oldModel) {
		EqChain.Result chain = EqChain.start()
				.eq(model.name, oldModel.name)
				.eq(model.dob, oldModel.dob)
				.eq(model.sex.id, oldModel.sex.id)
				.eq(model.nationalPassport, oldModel.nationalPassport)
				.eq(model.phone, oldModel.phone)
				.eq(model.address, oldModel.address);
		return !chain.result();
	}

	/**
	 * Queues one customers_groups row per group in a single batch and sends it with one insert
	 * call.
	 */
	private void insertGroups(List<Customer.Group> groups, int customerId, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("customers_groups", conn);
		groups.forEach(it -> {
			update.set("customer", customerId);
			update.set("group", it.group);
			update.addBatch();
		});
		update.insert();
	}

	/**
	 * Gathers the choices for the customer list filters: flat groups, managers who own customers,
	 * cities of the agency's country and the own-customers-only restriction.
	 */
	public Customer.FilterValues loadFilterValues(Conn conn) throws SQLException {
		List<CustomerGroup> groups = new CustomerGroupDao().loadFlat(conn);
		List<User> managers = loadCustomerManagers(conn);
		List<Location> cities = getHomelandCities(conn);
		boolean ownCustomersOnly = UserDao.isOwnCustomersOnly(conn);
		return new Customer.FilterValues(groups, managers, cities, ownCustomersOnly);
	}

	/**
	 * Lists each manager that owns at least one customer once, skipping customers with manager 0,
	 * sorted by name.
	 */
	private List<User> loadCustomerManagers(Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("customers", conn);
		select.distinct();
		select.select("manager");
		select.select("manager.name");
		select.not("manager", 0);
		select.orderBy("manager.name");
		return select.fetch(r -> new User(select.getInt("manager"), select.getString("manager.name")));
	}

	public List<User> loadManagers(Conn conn) throws SQLException {
		return loadCustomerManagers(conn);
	}

	/**
	 * Shared column list for tourist rows read as customer passports; callers add the passport
	 * type and customer conditions.
	 */
	public SqlSelect selectTourists(Conn conn) {
		SqlSelect select = new SqlSelect("tourists", conn);
		select.select("id");
		select.select("guid");
		select.select("name");
		select.select("full_name");
		select.select("date_of_birth");
		select.select("sex");
		select.select("nationality");
		select.select("nationality.name");
		select.select("passport");
		select.select("passport_issued_by");
		select.select("passport_issue_date");
		select.select("passport_valid_until");
		select.select("id_number");
		select.select("phone");
		select.select("address");
		select.select("secondary");
		return select;
	}

	/**
	 * The mapper reads from the passed select rather than from its row argument, so it must be
	 * used with the same select it was built from.
	 */
	public SqlSelect.Mapper<CustomerIntPassport> customerPassportMapper(SqlSelect select)
			throws SQLException {
		return r -> new CustomerIntPassport(select.getInt("id"), select.getString("guid"),
				select.getString("name"), select.getString("full_name"),
				select.getLocalDate("date_of_birth"), Sex.getById(select.getInt("sex")),
				new Country(select.getInt("nationality"), select.getString("nationality.name")),
				select.getString("passport"), select.getString("passport_issued_by"),
				select.getLocalDate("passport_issue_date"), select.getLocalDate("passport_valid_until"),
				select.getString("id_number"), select.getString("phone"), select.getString("address"),
				select.getBoolean("secondary"));
	}

	/**
	 * Returns at most two international passports, primary first and secondary second.
	 */
	public List<CustomerIntPassport> loadIntPassports(Customer customer, Conn conn) throws SQLException {
		return loadIntPassports(customer.id, conn);
	}

	public List<CustomerIntPassport> loadIntPassports(int customerId, Conn conn) throws SQLException {
		// A customer that is not yet saved has no passports.
		if (customerId == 0) return Collections.emptyList();
		SqlSelect select = selectTourists(conn);
		select.condition("passport_type", TouristPassportType.International);
		select.condition("customer", customerId);
		// Newest first, so on conflicts the most recently added passports win.
		select.orderByDesc("id");
		var passports = select.fetch(customerPassportMapper(select));
		List<CustomerIntPassport> res;
		// Only the two newest rows are considered. Example: ids 9 (secondary), 7 and 5 give [7,
		// 9]; ids 9, 7 (secondary) give [9, 7]; ids 9, 7 with neither secondary give only [9].
		if (passports.size() > 1) {
			if (passports.get(0).secondary) {
				res = ImmutableList.of(passports.get(1), passports.get(0));
			} else if (passports.get(1).secondary) {
				res = ImmutableList.of(passports.get(0), passports.get(1));
			} else {
				res = Collections.singletonList(passports.get(0));
			}
		} else {
			res = passports;
		}
		return res;
	}

	/**
	 * Loads one tourist row as a passport; id 0 returns empty without a query.
	 */
	public Optional<CustomerIntPassport> loadTourist(int touristId, Conn conn) throws SQLException {
		if (touristId == 0) return Optional.empty();
		SqlSelect select = selectTourists(conn).withId(touristId);
		return select.fetchFirst(customerPassportMapper(select));
	}

	/**
	 * Counts only the customer's orders whose state is in TravelerOrderState.activeStates(); an
	 * unsaved customer has 0.
	 */
	public int loadCustomerOrderCount(Customer customer, Conn conn) throws SQLException {
		if (customer.id == 0) return 0;
		SqlSelect select = new SqlSelect("traveler_order", conn);
		select.select(Aggregate.COUNT, "id");
		select.condition("customer", customer);
		select.condition("state", TravelerOrderState.activeStates());
		return select.getInt("id");
	}

	/**
	 * Returns the customer's communication log ordered by time, oldest first; an unsaved customer
	 * gets an empty list.
	 */
	public List<Customer.Record> loadRecords(Customer customer, Conn conn) throws SQLException {
		if (customer.id == 0) return Collections.emptyList();
		List<Customer.Record> res = Lists.newArrayList();
		SqlSelect select = selectCustomerLog(conn);
		select.condition("customer", customer);
		select.orderBy("datetime");
		while (select.next()) {
			res.add(recordModel(select));
		}
		return res;
	}

	/**
	 * Maps a customer_log row as selected by selectCustomerLog into a Record with its type and
	 * author.
	 */
	public static Customer.Record recordModel(SqlSelect select) throws SQLException {
		CommunicationType type = new CommunicationType(select.getInt("communication_type"),
				select.getString("communication_type.name"),
				CustomerCommunicationType.find(select.getInt("communication_type.intrinsic_type")));
		User author = new User(select.getInt("author"), select.getString("author.name"));
		return new Customer.Record(select.getInt("id"), select.getDatetime("datetime"), type, author,
				select.getString("summary"));
	}

	/**
	 * Shared column list for customer_log, used here and by the static recordModel mapper.
	 */
	public static SqlSelect selectCustomerLog(Conn conn) {
		SqlSelect select = new SqlSelect("customer_log", conn);
		select.select("id");
		select.select("datetime");
		select.select("author");
		select.select("author.name");
		select.select("communication_type");
		select.select("communication_type.name");
		select.select("communication_type.intrinsic_type");
		select.select("summary");
		return select;
	}

	/**
	 * Inserts a communication record and makes it the customer's last_communication; returns the
	 * record with its generated id.
	 */
	public Customer.Record insertRecord(Customer.Record record, int customerId, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("customer_log", conn);
		update.set("customer", customerId);
		update.set("datetime", record.datetime);
		update.set("author", record.author);
		update.set("communication_type", record.type);
		update.set("summary", record.summary);
		int id = update.inserted();
		SqlUpdate customersUpdate = new SqlUpdate("customers", conn);
		customersUpdate.set("last_communication", id);
		customersUpdate.updateWithId(customerId);
		return record.withId(id);
	}

	/**
	 * Writes only the changed time, type and summary; author and customer are not updated.
	 */
	public void updateRecord(Customer.Record record, Customer.Record oldRecord, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("customer_log", conn);
		update.setIfChanged("datetime", record.datetime, oldRecord.datetime);
		update.setIfChanged("communication_type", record.type, oldRecord.type);
		update.setIfChanged("summary", record.summary, oldRecord.summary);
		update.updateWithId(record.id);
	}

	public void removeRecord(int id, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("customer_log", conn);
		update.condition("id", id);
		update.delete();
	}

	/**
	 * Unlinks one tourist from any customer by setting customer to 0; the tourist row itself
	 * stays.
	 */
	public static void detachTourist(int touristId, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("tourists", conn);
		update.set("customer", 0);
		update.condition("id", touristId);
		update.update();
	}

	/**
	 * Unlinks all tourists of a customer; id 0 is skipped so that tourists already without a
	 * customer are not matched.
	 */
	public void detachTourists(int customerId, Conn conn) throws SQLException {
		if (customerId == 0) return;
		SqlUpdate update = new SqlUpdate("tourists", conn);
		update.set("customer", 0);
		update.condition("customer", customerId);
		update.update();
	}

	/**
	 * Updates the tourist row if the passport's id exists, otherwise inserts a new one; an id that
	 * is nonzero but not found also leads to an insert.
	 */
	public void storeTourist(CustomerIntPassport passport, int customerId,
			Conn conn) throws SQLException {
		Optional<CustomerIntPassport> registered = Optional.empty();
		if (passport.id != 0) {
			SqlSelect select = selectTourists(conn);
			select.condition("id", passport);
			registered = select.fetchFirst(customerPassportMapper(select));
		}
		if (registered.isPresent()) {
			updateTourist(passport, registered.get(), customerId, conn);
		} else {
			insertTourst(passport, customerId, conn);
		}
	}

	/**
	 * Inserts an international passport as an adult tourist linked to the customer.
	 */
	public void insertTourst(CustomerIntPassport passport, int customerId,
			Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("tourists", conn);
		update.set("guid", passport.guid);
		update.set("name", passport.name);
		update.set("full_name", passport.fullName);
		update.set("customer", customerId);
		update.setNewLocalDate("date_of_birth", passport.dob);
		update.set("sex", passport.sex);
		update.set("person_type", PersonType.Adult);
		update.set("nationality", passport.nationality);
		update.set("passport_type", TouristPassportType.International);
		update.set("passport", passport.number);
		update.set("passport_issued_by", passport.issuedBy);
		update.setNewLocalDate("passport_issue_date", passport.issueDate);
		update.setNewLocalDate("passport_valid_until", passport.validTill);
		update.set("id_number", passport.idNumber);
		update.set("phone", passport.phone);
		update.set("address", passport.address);
		update.set("secondary", passport.secondary);
		update.insert();
	}

	/**
	 * Writes only changed passport fields but always relinks the row to customerId.
	 */
	public void updateTourist(CustomerIntPassport passport,
			CustomerIntPassport oldPassport, int customerId, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("tourists", conn);
		update.setIfChanged("name", passport.name, oldPassport.name);
		update.setIfChanged("full_name", passport.fullName, oldPassport.fullName);
		update.setIfChangedLocalDate("date_of_birth", passport.dob, oldPassport.dob);
		update.setIfChanged("sex", passport.sex, oldPassport.sex);
		update.setIfChanged("nationality", passport.nationality, oldPassport.nationality);
		update.setIfChanged("passport", passport.number, oldPassport.number);
		update.setIfChanged("passport_issued_by", passport.issuedBy, oldPassport.issuedBy);
		update.setIfChangedLocalDate("passport_issue_date", passport.issueDate, oldPassport.issueDate);
		update.setIfChangedLocalDate("passport_valid_until", passport.validTill, oldPassport.validTill);
		update.setIfChanged("id_number", passport.idNumber, oldPassport.idNumber);
		update.setIfChanged("phone", passport.phone, oldPassport.phone);
		update.setIfChanged("address", passport.address, oldPassport.address);
		update.setIfChanged("secondary", passport.secondary, oldPassport.secondary);
		update.set("customer", customerId);
		update.condition("id", passport);
		update.update();
	}

	/**
	 * Batches one phone update per customer, each filtered by its id.
	 */
	public void updatePhones(Collection<BaseCustomer> customers, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("customers", conn);
		customers.forEach(customer -> {
			update.set("phone", customer.phone);
			update.condition("id", customer.id);
			update.addBatch();
		});
		update.update();
	}

	/**
	 * Batches one name update per customer, each filtered by its id.
	 */
	public void updateNames(List<BaseCustomer> customers, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("customers", conn);
		customers.forEach(customer -> {
			update.set("name", customer.name);
			update.condition("id", customer.id);
			update.addBatch();
		});
		update.update();
	}

	/**
	 * Returns empty when the customer row is missing or has no state (0); otherwise resolves the
	 * id through CustomerStates.getById.
	 */
	public Optional<CustomerState> getState(int customerId, Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("customers", conn);
		select.select("state");
		select.condition("id", customerId);
		if (select.next()) {
			int id = select.getInt("state");
			if (id != 0) return CustomerStates.getById(id);
		}
		return Optional.empty();
	}

	/**
	 * Communication types in descending priority order.
	 */
	public List<CommunicationType> loadCommunicationTypes(Conn conn) throws SQLException {
		List<CommunicationType> list = Lists.newArrayList();
		SqlSelect select = new SqlSelect("communication_types", conn);
		select.select("id");
		select.select("name");
		select.select("intrinsic_type");
		select.orderByDesc("priority");
		while (select.next()) {
			list.add(new CommunicationType(select.getInt("id"), select.getString("name"),
					CustomerCommunicationType.find(select.getInt("intrinsic_type"))));
		}
		return list;
	}

	/**
	 * Loads meal plans as plain id-name pairs.
	 */
	public List<IdName> loadMealPlans(Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("meal_plans", conn);
		select.select("id");
		select.select("name");
		return select.fetch(row -> new IdName(row.getInt("id"), row.getString("name")));
	}

	/**
	 * Returns the id to store in next_contact: a new task (id 0) is inserted and gets its
	 * generated id, an existing one is rewritten only when it differs from the old task, and an
	 * absent task returns 0.
	 */
	private int updateCustomerTask(Optional<Task> actualTask, Optional<Task> oldTask,
			int customerId, Conn conn) throws SQLException {
		if (actualTask.isPresent()) {
			Task task = actualTask.get();
			if (task.id == 0) return insertCustomerTask(task, customerId, conn);
			if (oldTask.isPresent()) {
				Task oldT = oldTask.get();
				if (!task.equalsTo(oldT)) {
					updateCustomerTask(task, oldT, conn);
				}
			}
			return task.id;
		}
		return 0;
	}

	/**
	 * Writes only changed text, time, communication type and responsible; state and author are
	 * left as they are.
	 */
	private void updateCustomerTask(Task task, Task oldTask, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("tasks", conn);
		update.setIfChanged("task", task.task, oldTask.task);
		update.setIfChanged("datetime", task.datetime, oldTask.datetime);
		update.setIfChanged("communication_type", task.communicationType, oldTask.communicationType);
		update.setIfChanged("responsible", task.responsible, oldTask.responsible);
		update.updateWithId(task.id);
	}

	/**
	 * New tasks start Active with the current user as author and the current time as input time.
	 */
	private int insertCustomerTask(Task task, int customerId, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("tasks", conn);
		update.set("task", task.task);
		update.set("datetime", task.datetime);
		update.set("state", TaskState.Active);
		update.set("author", AppCore.currentUserId());
		update.set("input_datetime", Datetime.now());
		update.set("customer", customerId);
		update.set("communication_type", task.communicationType);
		update.set("responsible", task.responsible);
		return update.inserted();
	}

	/**
	 * Marks the task done and clears the customer's next_contact in one transaction; on failure
	 * both are rolled back and the exception is rethrown, and auto-commit is restored in every
	 * case.
	 */
	public void makeTaskCompleted(int taskId, int customerId, Conn conn) throws SQLException {
		conn.begin();
		try {
			SqlUpdate update = new SqlUpdate("tasks", conn);
			update.set("state", TaskState.Done);
			update.set("done", Datetime.now());
			update.updateWithId(taskId);
			SqlUpdate customerUpdate = new SqlUpdate("customers", conn);
			customerUpdate.set("next_contact", 0);
			customerUpdate.updateWithId(customerId);
			conn.commit();
		} catch (SQLException ex) {
			conn.rollback();
			throw ex;
		} finally {
			conn.restoreAutoCommit();
		}
	}

	/**
	 * Holder pairing a manager list with whether the user may pick a manager.
	 */
	public static class Managers {
		public final List<User> managers;
		public final boolean canChooseManager;

		public Managers(List<User> managers, boolean canChooseManager) {
			this.managers = managers;
			this.canChooseManager = canChooseManager;
		}
	}

	/**
	 * Returns the customer's state changes oldest first, with the time already formatted as
	 * day.month.year and hours:minutes (two spaces between), or an empty string when no time is
	 * stored.
	 */
	public List<CustomerStateChange> loadStateLog(int customerId, Conn conn) throws SQLException {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy  HH:mm");
		SqlSelect select = new SqlSelect("customer_state_log", conn);
		select.select("id");
		select.select("datetime");
		select.select("user");
		select.select("user.name");
		select.select("previous_state");
		select.select("previous_state.name");
		select.select("previous_state.intrinsic_state");
		select.select("previous_state.stage");
		select.select("state");
		select.select("state.name");
		select.select("state.intrinsic_state");
		select.select("state.stage");
		select.select("refusal_reason");
		select.select("refusal_reason.name");
		select.select("refusal_reason.detail_required");
		select.select("refusal_detail.summary");
		select.condition("customer", customerId);
		select.orderBy("datetime");
		return select.fetch(row -> {
			int id = row.getInt("id");
			String datetime = row.getZonedDateTime("datetime")
					.map(dt -> dt.format(formatter)).orElse("");
			CustomerState state = stateModel("state", row);
			CustomerState previousState = stateModel("previous_state", row);
			User user = new User(row.getInt("user"), row.getString("user.name"));
			// Refusal reason and detail are read from the same row by CrmDao.getRefusal.
			Optional<Customer.Refusal> refusal = CrmDao.getRefusal(row);
			return new CustomerStateChange(id, datetime, user, state, previousState, refusal);
		});
	}

	/**
	 * Finds customers whose name starts with the text, case-insensitively, limited to the user's
	 * own customers when that restriction is set.
	 */
	public static List<SearchData> search(String text, Conn conn) throws SQLException {
		List<SearchData> res = Lists.newArrayList();
		String searchText = text.toLowerCase();
		Set<SearchData> present = Sets.newHashSet();
		SqlSelect select = new SqlSelect("customers", conn);
		select.select("id");
		select.select("name");
		select.select("date_of_birth");
		select.select("phone");
		select.select("email");
		select.select("manager.name");
		if (TourfxApp.userRestrictions().ownCustomersOnly) {
			select.condition("manager", AppCore.userId());
		}
		// The LIKE pattern is a prefix match; single quotes in the text are doubled before it is
		// placed into the SQL string.
		select.condition("[name] like '" + searchText.replace("'", "''") + "%'");
		select.orderBy("name");
		select.orderBy("date_of_birth");
		while (select.next()) {
			String name = select.getString("name");
			// The position is recomputed in Java on lowercased strings; rows the database matched
			// but Java does not (index -1) are dropped. Example: "iva" in "Ivanov" gives index 0,
			// length 3.
			int index = name.toLowerCase().indexOf(searchText);
			SearchData data = new SearchData(select.getInt("id"), name,
					select.getOptDate("date_of_birth"), select.getString("phone"), select.getString("email"),
					StringUtils.abbreviateInitials(select.getString("manager.name")),
					index, text.length());
			// Rows equal by SearchData.equals to an earlier hit, that is same name, birth date,
			// phone and email, are skipped so each person is listed once.
			if (present.contains(data)) continue;
			if (index != -1) {
				res.add(data);
				present.add(data);
			}
		}
		return res;
	}

	/**
	 * Matches customers by normalized phone; an empty input returns no hits without a query.
	 */
	public static List<SearchData> searchByPhone(String phone, Conn conn) throws SQLException {
		if (phone.isEmpty()) return Collections.emptyList();
		List<SearchData> res = Lists.newArrayList();
		Set<SearchData> present = Sets.newHashSet();
		SqlSelect select = new SqlSelect("customers", conn);
		select.select("id");
		select.select("name");
		select.select("date_of_birth");
		select.select("phone");
		select.select("email");
		select.select("manager.name");
		// Keeps only digits before comparing with normalized_phone. Example: "+7 (900) 123-45"
		// becomes "790012345".
		phone = CharUtils.digit().retainFrom(phone);
		select.condition("normalized_phone", phone);
		select.orderBy("name");
		select.orderBy("date_of_birth");
		while (select.next()) {
			SearchData data = new SearchData(select.getInt("id"), select.getString("name"),
					select.getOptDate("date_of_birth"), select.getString("phone"), select.getString("email"),
					StringUtils.abbreviateInitials(select.getString("manager.name")),
					-1, 0);
			if (present.contains(data)) continue;
			res.add(data);
			present.add(data);
		}
		return res;
	}

	/**
	 * Matches customers by exact email; an empty input returns no hits without a query, and
	 * duplicates are skipped as in search.
	 */
	public static List<SearchData> searchByEmail(String email, Conn conn) throws SQLException {
		if (email.isEmpty()) return Collections.emptyList();
		List<SearchData> res = Lists.newArrayList();
		Set<SearchData> present = Sets.newHashSet();
		SqlSelect select = new SqlSelect("customers", conn);
		select.select("id");
		select.select("name");
		select.select("date_of_birth");
		select.select("phone");
		select.select("email");
		select.select("manager.name");
		select.condition("email", email);
		select.orderBy("name");
		select.orderBy("date_of_birth");
		while (select.next()) {
			SearchData data = new SearchData(select.getInt("id"), select.getString("name"),
					select.getOptDate("date_of_birth"), select.getString("phone"), select.getString("email"),
					StringUtils.abbreviateInitials(select.getString("manager.name")),
					-1, 0);
			if (present.contains(data)) continue;
			res.add(data);
			present.add(data);
		}
		return res;
	}

	/**
	 * Creates a domestic-passport adult tourist from the saved customer's data and returns its id,
	 * or 0 when no customer has this id.
	 */
	public static int makeDomesticTourist(int customerId, Conn conn) throws SQLException {
		Optional<Customer> customer = new CustomerDao().load(customerId, conn);
		if (customer.isPresent()) {
			Customer c = customer.get();
			Passport passport = new Passport(c.nationalPassport.nationality, c.nationalPassport.number,
					c.nationalPassport.issuedBy, c.nationalPassport.issueDate,
					c.nationalPassport.subdivisionNumber, Optional.empty(), c.nationalPassport.idNumber);
			Tourist tourist = new Tourist(0, Util.genGUID(), c.name, "", c.dob, "",
					TouristPassportType.Domestic, passport, PersonType.Adult, c.sex,
					c.phone, c.address.isEmpty() ? c.regAddress : c.address,
					customerId, Birthday.nextBirthday(c.dob),
					TouristUtils.normalizePassport(passport.number));
			return new TouristDao().insert(tourist, conn);
		}
		return 0;
	}

	/**
	 * Total number of customer rows, without any filter.
	 */
	public static int getCustomerCount(Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("customers", conn);
		select.select(Aggregate.COUNT, "id");
		return select.getInt("id");
	}

	/**
	 * Reads only the national passport number of one customer.
	 */
	public static String loadPassportNumber(int customerId, Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("customers", conn);
		select.select("national_passport_number");
		select.condition("id", customerId);
		return select.getString("national_passport_number");
	}

	/**
	 * Recalculates each customer's state and writes the ones that differ; returns how many were
	 * changed.
	 */
	public int updateState(Collection<BaseCustomer> customers, Conn conn) throws SQLException {
		if (customers.isEmpty()) return 0;
		Map<BaseCustomer, CustomerState> update = Maps.newHashMap();
		for (BaseCustomer c : customers) {
			CustomerState cur = c.state;
			List<CustomerStateChange> changes = loadStateLog(c.getId(), conn);
			// The last logged state is the fallback; with an empty log it is the current state.
			CustomerState last = changes.isEmpty() ? cur : changes.get(changes.size() - 1).state;
			// The calculated state wins when the brief customer loads; otherwise the last logged
			// state is used.
			CustomerState res = new CrmDao().loadCustomerBrief(c.getId(), conn)
					.map(customer -> CustomerStates.get(
							CustomerStateCalc.calculateCustomerState(customer)))
					.orElse(last);
			// Only customers whose resulting state id differs from the current one are queued for
			// writing.
			boolean changed = res.getId() != cur.getId();
			if (changed) update.put(c, res);
			String text = changed ? "CHANGED " : "";
			Log.info("Updating " + text + "state " + c.name + ", current=" + cur +
					", last=" + last + ", res=" + res, getClass());
		}
		updateState(update, conn);
		return update.size();
	}

	/**
	 * Resets each customer to the state in its newest state-log entry when that differs from the
	 * current one; returns how many were changed.
	 */
	public int restoreState(Collection<BaseCustomer> customers, Conn conn) throws SQLException {
		if (customers.isEmpty()) return 0;
		Map<BaseCustomer, CustomerState> update = Maps.newHashMap();
		for (BaseCustomer c : customers) {
			CustomerState cur = c.state;
			List<CustomerStateChange> changes = loadStateLog(c.getId(), conn);
			CustomerState last = changes.isEmpty() ? cur : changes.get(changes.size() - 1).state;
			boolean changed = last.getId() != cur.getId();
			if (changed) update.put(c, last);
			String text = changed ? "CHANGED " : "";
			Log.info("Restoring " + text + "state " + c.name + ", current=" + cur + ", last=" + last,
					getClass());
		}
		updateState(update, conn);
		return update.size();
	}

	/**
	 * Writes all queued states in one batch, one row update per customer id; an empty map sends
	 * nothing.
	 */
	private void updateState(Map<BaseCustomer, CustomerState> customers, Conn conn) throws SQLException {
		if (customers.size() > 0) {
			SqlUpdate update = new SqlUpdate("customers", conn);
			for (Map.Entry<BaseCustomer, CustomerState> entry : customers.entrySet()) {
				BaseCustomer c = entry.getKey();
				update.set("state", entry.getValue());
				update.condition("id", c);
				update.addBatch();
			}
			update.update();
		}
	}

	/**
	 * Loads locations of the agency's country sorted by name; when no country is set (id 0), all
	 * locations are returned.
	 */
	public static List<Location> getHomelandCities(Conn conn) throws SQLException {
		AppConf conf = App.conf();
		DbObjectMeta meta = conf.getDbMeta(LocationMeta.LOCATION);
		int id = Agent.getCountry(conn).map(IdName::getId).orElse(0);
		Criteria criteria = (id == 0) ? Criteria.all() : Criteria.eq(LocationMeta.Field.Country, id, meta);
		return ObjectDao.<LocationMeta, Location>of(LocationMeta.LOCATION, conf)
				.loadAll(criteria, common.db.OrderBy.field(LocationMeta.Field.Name, LocationMeta.LOCATION), conn);
	}

}
