/*
 * Migrates contract data stored on corporate_customers into the corporate_customer_contracts
 * table. Customers with a non-empty contract_number become old contracts, and those already owning
 * a row in the new table are skipped. For every other customer a contract row is inserted,
 * num_contracts is set to 1, and the new contract id is written into that customer's orders,
 * invoices and, when camp features are on, camp bookings. Counts of created contracts and updated
 * documents are logged.
 */
package agent.patch;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.base.Money;
import common.date.OptDate;
import common.db.SqlSelect;

import core.AppCore;

import customer.corporate.model.CommissionType;
import customer.corporate.model.CorporateCustomerContract;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import patch.Patch;

import util.sql.SqlUpdate;

public class Patch190328_CorporateCustomerContracts extends Patch {

  @Override
  public void run() throws SQLException {
    createCorporateCustomerContracts();
  }

  public void createCorporateCustomerContracts() throws SQLException {
    if (!conn.hasColumn("corporate_customers", "contract_number")) {
      // нет информации о старых контрактах, не требуется мигрировать
      return;
    }

    log("Creating corporate customer contracts");
    Map<Integer, CorporateCustomerContract> oldContracts = loadOldContracts();
    Set<Integer> withNewContracts = loadCustomersWithNewContracts();
    if (Sets.difference(oldContracts.keySet(), withNewContracts).size() <= 0) {
      // нет старых контрактов, которых нет в новой таблице
      return;
    }

    int createdContracts = 0;
    int docsRefs = 0;

    // The per-customer membership check repeats the set difference. Customers that already have a
    // new contract keep it and their references untouched, so a second run creates no duplicates.
    for (int customerId : oldContracts.keySet()) {
      if (withNewContracts.contains(customerId)) {
        continue;
      }

      int contractId = createContract(customerId, oldContracts.get(customerId));
      docsRefs += setContractRefs(contractId, customerId);
      createdContracts++;
    }

    log("Created " + createdContracts+" corporate customer contracts");
    log("Set contract refs in "+docsRefs+" documents");
  }

  /**
   * Sums the rows updated in each document table. The camp table uses the agent and agent_contract
   * columns instead of the corporate customer pair, and it is only updated when
   * AppCore.featuresCamp() is true.
   */
  private int setContractRefs(int contractId, int customerId) throws SQLException {
    int affectedRecords = 0;
    affectedRecords += setContractRef(contractId, customerId, "traveler_order", "corporate_customer_contract", "corporate_customer");
    affectedRecords += setContractRef(contractId, customerId, "invoice", "corporate_customer_contract", "corporate_customer");
    if (AppCore.featuresCamp()) {
      affectedRecords += setContractRef(contractId, customerId, "camp_program_bookings", "agent_contract", "agent");
    }

    return affectedRecords;
  }

  /**
   * Sets contractColumn to contractId on every row of the table whose customerColumn equals
   * customerId, and returns the update count. All of that customer's documents end up pointing at
   * the one new contract.
   */
  private int setContractRef(int contractId, int customerId, String table, String contractColumn, String customerColumn) throws SQLException {
    SqlUpdate sql = new SqlUpdate(table, conn).disableChangelog();
    sql.set(contractColumn, contractId);
    sql.condition(customerColumn, customerId);
    return sql.update();
  }

  private int createContract(int customerId, CorporateCustomerContract contract) throws SQLException {
    SqlUpdate sqlContract = new SqlUpdate("corporate_customer_contracts", conn).disableChangelog();
    sqlContract.set("corporate_customer", customerId);
    sqlContract.set("number", contract.number);
    sqlContract.setNewInt("date", contract.date);
    sqlContract.set("commission", contract.commission);
    sqlContract.set("commission_type", contract.commissionType);
    // The id returned here is the one written into the document rows, so the contract row is
    // inserted before setContractRefs runs.
    int contractId = sqlContract.inserted();

    SqlUpdate sqlCustomer = new SqlUpdate("corporate_customers", conn);
    sqlCustomer.set("num_contracts", 1);
    sqlCustomer.updateWithId(customerId);
    return contractId;
  }

  public Set<Integer> loadCustomersWithNewContracts() throws SQLException {
    SqlSelect sqlContracts = new SqlSelect("corporate_customer_contracts", conn);
    sqlContracts.distinct();
    sqlContracts.select("corporate_customer");

    // Yields the distinct customer ids; an empty table gives an empty set, so every old contract
    // gets migrated.
    return Sets.newHashSet(sqlContracts.getIntList("corporate_customer"));
  }

  public Map<Integer, CorporateCustomerContract> loadOldContracts() throws SQLException {
    Map<Integer, CorporateCustomerContract> oldContracts = Maps.newHashMap();

    SqlSelect sqlCustomers = new SqlSelect("corporate_customers", conn);
    sqlCustomers.select("id");
    sqlCustomers.select("contract_number");
    sqlCustomers.select("contract_date");
    sqlCustomers.select("commission");
    sqlCustomers.not("contract_number", "");

    while (sqlCustomers.next()) {
      int customerId = sqlCustomers.getInt("id");
      String number = sqlCustomers.getString("contract_number");
      OptDate date = sqlCustomers.getOptDate("contract_date");
      Money commission = sqlCustomers.getMoney("commission");
      // The id passed is 0, and the type is fixed to AgentCommission for every migrated contract,
      // because the old columns hold only the number, date and commission.
      oldContracts.put(customerId, new CorporateCustomerContract(0, number, date, commission, CommissionType.AgentCommission));
    }

    return oldContracts;
  }
}
