/*
 * Reads and writes corporate customers and their contracts. Base is a read-only query over the
 * listing columns plus city and country, ordered by name. The full DAO extends that same query and
 * model with legal, banking and director columns. Saving with id 0 inserts the customer and then
 * its contracts. Any other id reloads the stored customer, writes only the changed columns, and
 * then inserts, updates and deletes contracts by comparing the old and new lists.
 */
package customer.corporate;

import base.model.Country;
import base.model.Location;

import common.db.Conn;
import common.db.SqlSelect;

import customer.corporate.model.BankAccount;
import customer.corporate.model.BaseCorporateCustomer;
import customer.corporate.model.CommissionType;
import customer.corporate.model.CorporateCustomer;
import customer.corporate.model.CorporateCustomerContract;
import customer.corporate.model.LegalEntity;

import dao.Dao;
import dao.Mapper;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import tourism.model.Management;

import util.sql.SqlUpdate;

public class CorporateCustomerDao extends Dao<CorporateCustomer> {

	/**
	 * Read-only variant the catalog table uses, covering just the listed columns and the city with
	 * its country.
	 */
	public static class Base extends ReadOnly<BaseCorporateCustomer> {

		@Override
		public SqlSelect select(Conn conn) {
			SqlSelect q = new SqlSelect("corporate_customers", conn);
			q.select("id");
			q.select("name");
			q.select("phone");
			q.select("email");
			q.select("contact_person");
			q.select("num_contracts");
			q.select("city");
			q.select("city.guid");
			q.select("city.name");
			q.select("city.country");
			q.select("city.country.guid");
			q.select("city.country.name");
			q.orderBy("name");
			return q;
		}

		@Override
		public BaseCorporateCustomer model(SqlSelect q, int i) throws SQLException {
			int cityId = q.getInt("city");
			Location l;
			// A city id of 0 means no city, and Location.undefined() stands in so the city is not
			// left null.
			if (cityId == 0) l = Location.undefined();
			else {
				Country c = new Country(q.getInt("city.country"), q.getGuid("city.country.guid"), q.getString("city.country.name"), "");
				l = new Location(cityId, q.getGuid("city.guid"), q.getString("city.name"), c);
			}
			return new BaseCorporateCustomer(q.getInt("id"),
					q.getString("name"), q.getString("phone"), q.getString("email"),
					q.getString("contact_person"), q.getInt("num_contracts"), q.getBoolean("non_resident"), l);
		}
	}

	@Override
	public SqlSelect select(Conn conn) {
		// Starts from Base's query, so both share its columns and name ordering, and model() can
		// build on Base.model.
		SqlSelect q = new Base().select(conn);
		q.select("guid");
		q.select("normalized_phone");
		q.select("website");
		q.select("fax");
		q.select("legal_name");
		q.select("inn");
		q.select("kpp");
		q.select("ogrn");
		q.select("okpo");
		q.select("address");
		q.select("legal_address");
		q.select("simplified_taxation");
		q.select("non_resident");
		q.select("settlement_account");
		q.select("bank");
		q.select("correspondent_account");
		q.select("bik");
		q.select("director");
		q.select("director_in_genitive");
		q.select("acting_on_basis");
		return q;
	}

	@Override
	public int store(CorporateCustomer c, Conn conn) throws SQLException {
		// Id 0 marks a customer not yet stored. The insert returns the generated id; the update
		// returns the existing one.
		if (c.id == 0) {
			return insert(c, conn);
		} else {
			update(c, conn);
			return c.id;
		}
	}

	private int insert(CorporateCustomer c, Conn conn) throws SQLException {
		SqlUpdate q = new SqlUpdate("corporate_customers", conn);
		q.set("guid", c.guid);
		q.setNew("name", c.name);
		q.setNew("phone", c.phone);
		q.setNew("normalized_phone", c.normalizedPhone);
		q.setNew("fax", c.fax);
		q.setNew("email", c.email);
		q.setNew("website", c.website);
		q.setNew("city", c.city);
		q.setNew("address", c.address);
		q.setNew("contact_person", c.contactPerson);
		q.setNew("legal_name", c.legalEntity.legalName);
		q.setNew("inn", c.legalEntity.inn);
		q.setNew("kpp", c.legalEntity.kpp);
		q.setNew("ogrn", c.legalEntity.ogrn);
		q.setNew("okpo", c.legalEntity.okpo);
		q.setNew("legal_address", c.legalEntity.address);
		q.setNew("director", c.legalEntity.management.director);
		q.setNew("director_in_genitive", c.legalEntity.management.directorInGenitive);
		q.setNew("acting_on_basis", c.legalEntity.management.actingOnBasis);
		q.setNew("simplified_taxation", c.legalEntity.simplifiedTaxation);
		q.setNew("non_resident", c.nonResident);
		q.setNew("settlement_account", c.legalEntity.bankAccount.number);
		q.setNew("bank", c.legalEntity.bankAccount.bank);
		q.setNew("correspondent_account", c.legalEntity.bankAccount.correspondentAccount);
		q.setNew("bik", c.legalEntity.bankAccount.bik);
		// num_contracts holds the size of the contracts list, and the update path keeps it in
		// step.
		q.setNew("num_contracts", c.contracts.size());
		int id = q.inserted();
		// Contracts go in after the customer row because they need its generated id as
		// corporate_customer.
		insertContracts(c.contracts, id, conn);
		return id;
	}

	private void insertContracts(List<CorporateCustomerContract> contracts, int subId, Conn conn) throws SQLException {
		// Nothing is written for an empty list.
		if (contracts.isEmpty()) return;
		SqlUpdate q = new SqlUpdate("corporate_customer_contracts", conn);
		// One SqlUpdate is reused: each pass sets every column of one contract and queues it with
		// addBatch, and the single insert() writes all queued rows.
		for (CorporateCustomerContract contract : contracts) {
			q.set("corporate_customer", subId);
			q.setNew("number", contract.number);
			q.setNewInt("date", contract.date);
			q.setNew("commission", contract.commission);
			q.set("commission_type", contract.commissionType);
			q.addBatch();
		}
		q.insert();
	}

	private void update(CorporateCustomer newModel, Conn conn) throws SQLException {
		// The stored version is reloaded with its contracts so fields and contracts can be
		// compared. If the row no longer exists, the save throws an SQLException rather than
		// inserting.
		Optional<CorporateCustomer> oldModel = load(newModel.id, conn);
		if (oldModel.isPresent()) {
			update(newModel, oldModel.get(), conn);
		} else {
			throw new SQLException("Row deleted since last read");
		}
	}

	private void update(CorporateCustomer n, CorporateCustomer o, Conn conn) throws SQLException {
		SqlUpdate q = new SqlUpdate("corporate_customers", conn);
		q.setIfChanged("name", n.name, o.name);
		q.setIfChanged("phone", n.phone, o.phone);
		q.setIfChanged("normalized_phone", n.normalizedPhone, o.normalizedPhone);
		q.setIfChanged("fax", n.fax, o.fax);
		q.setIfChanged("email", n.email, o.email);
		q.setIfChanged("website", n.website, o.website);
		// City is compared by id, so only a change of the referenced city is written.
		q.setIfChanged("city", n.city.getId(), o.city.getId());
		q.setIfChanged("address", n.address, o.address);
		q.setIfChanged("contact_person", n.contactPerson, o.contactPerson);
		q.setIfChanged("legal_name", n.legalEntity.legalName, o.legalEntity.legalName);
		q.setIfChanged("inn", n.legalEntity.inn, o.legalEntity.inn);
		q.setIfChanged("kpp", n.legalEntity.kpp, o.legalEntity.kpp);
		q.setIfChanged("ogrn", n.legalEntity.ogrn, o.legalEntity.ogrn);
		q.setIfChanged("okpo", n.legalEntity.okpo, o.legalEntity.okpo);
		q.setIfChanged("legal_address", n.legalEntity.address, o.legalEntity.address);
		q.setIfChanged("director", n.legalEntity.management.director, o.legalEntity.management.director);
		q.setIfChanged("director_in_genitive", n.legalEntity.management.directorInGenitive, o.legalEntity.management.directorInGenitive);
		q.setIfChanged("acting_on_basis", n.legalEntity.management.actingOnBasis, o.legalEntity.management.actingOnBasis);
		q.setIfChanged("simplified_taxation", n.legalEntity.simplifiedTaxation, o.legalEntity.simplifiedTaxation);
		q.setIfChanged("non_resident", n.nonResident, o.nonResident);
		q.setIfChanged("settlement_account", n.legalEntity.bankAccount.number, o.legalEntity.bankAccount.number);
		q.setIfChanged("bank", n.legalEntity.bankAccount.bank, o.legalEntity.bankAccount.bank);
		q.setIfChanged("correspondent_account", n.legalEntity.bankAccount.correspondentAccount, o.legalEntity.bankAccount.correspondentAccount);
		q.setIfChanged("bik", n.legalEntity.bankAccount.bik, o.legalEntity.bankAccount.bik);
		q.setIfChanged("num_contracts", n.contracts.size(), o.contracts.size());
		q.updateWithId(o.id);
		// After the customer row is updated, splitToOps yields the toInsert, toUpdate and toDelete
		// contract lists, handled in that order. New contracts take n.id, which equals o.id
		// because o was loaded with it.
		Ops<CorporateCustomerContract> ops = this.splitToOps(n.contracts, o.contracts);
		insertContracts(ops.toInsert, n.id, conn);
		updateContracts(ops.toUpdate, o.contracts, conn);
		delete(ops.toDelete, "corporate_customer_contracts", conn);
	}

	private void updateContracts(List<CorporateCustomerContract> contracts, List<CorporateCustomerContract> oldContracts, Conn conn) throws SQLException {
		for (CorporateCustomerContract n : contracts) {
			// Each contract to update is matched by id against the stored list. One with no stored
			// match is skipped, and for the rest only changed columns are written.
			Optional<CorporateCustomerContract> cOLd = oldContracts.stream().filter(e -> e.getId() == n.getId()).findFirst();
			if (cOLd.isPresent()) {
				CorporateCustomerContract o = cOLd.get();
				SqlUpdate q = new SqlUpdate("corporate_customer_contracts", conn);
				q.setIfChanged("number", n.number, o.number);
				q.setIntIfChanged("date", n.date, o.date);
				q.setIfChanged("commission", n.commission, o.commission);
				q.setIfChanged("commission_type", n.commissionType, o.commissionType);
				q.updateWithId(n.getId());
			}
		}
	}

	@Override
	public CorporateCustomer model(SqlSelect q, int i) throws SQLException {
		// Wraps the Base model and adds the legal entity with its bank account and management.
		// Contracts start empty because this query does not read them; load attaches them.
		BaseCorporateCustomer basic = new Base().model(q, i);
		BankAccount bankAccount = new BankAccount(q.getString("settlement_account"),
				q.getString("bank"), q.getString("correspondent_account"),
				q.getString("bik"));
		Management company = new Management(q.getString("director"), q.getString("director_in_genitive"),
				q.getString("acting_on_basis"));
		LegalEntity l = new LegalEntity(q.getString("legal_name"), q.getString("inn"), q.getString("kpp"),
				q.getString("ogrn"), q.getString("okpo"), q.getString("legal_address"),
				q.getBoolean("simplified_taxation"), bankAccount, company);
		return new CorporateCustomer(basic, q.getString("guid"), q.getString("normalized_phone"), q.getString("website"), q.getString("fax"),
				q.getString("address"), l, Collections.emptyList());
	}

	/**
	 * Assigns contracts
	 */
	@Override
	public Optional<CorporateCustomer> load(int id, Conn conn) throws SQLException {
		// Contracts are read by id first and attached only if the customer row exists, so a
		// missing customer gives an empty Optional.
		List<CorporateCustomerContract> list = loadContracts(id, conn);
		return super.load(id, conn).map(c -> c.with(list));
	}

	public static List<CorporateCustomerContract> loadContracts(int customerId, Conn conn) throws SQLException {
		SqlSelect q = new SqlSelect("corporate_customer_contracts", conn);
		q.select("id");
		q.select("number");
		q.select("date");
		q.select("commission");
		q.select("commission_type");
		// Newest contract first.
		q.orderByDesc("date");
		return loadSub(q, "corporate_customer", customerId, contractMapper());
	}

	private static Mapper<CorporateCustomerContract> contractMapper() {
		// The date comes back as a LocalDate through getIntLocalDate, pairing with the integer
		// writes in setNewInt and setIntIfChanged. The stored commission_type number is turned
		// back into a CommissionType with getById.
		return (q, i) -> new CorporateCustomerContract(q.getInt("id"), q.getString("number"), q.getIntLocalDate("date"),
				q.getMoney("commission"), CommissionType.getById(q.getInt("commission_type")));
	}


}
