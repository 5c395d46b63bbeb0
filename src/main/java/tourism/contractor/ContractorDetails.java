/*
 * Reads one contractor's contact fields, plus its legal entity's name, inn, kpp and address, in a
 * single query through the legal_entity reference. create is the only way to build an instance,
 * and all fields are final.
 */
package tourism.contractor;

import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;

public class ContractorDetails {
	private ContractorDetails(int id,
	                          String name,
	                          String address,
	                          String phone,
	                          String fax,
	                          String legalName,
	                          String inn,
	                          String kpp,
	                          String legalAddress) {
		this.id = id;
		this.name = name;
		this.address = address;
		this.phone = phone;
		this.fax = fax;
		this.legalName = legalName;
		this.inn = inn;
		this.kpp = kpp;
		this.legalAddress = legalAddress;
	}

	public static ContractorDetails create(int contractorId, Conn c) throws SQLException {
		// A zero id or a missing connection gives null without running a query.
		if (contractorId == 0 || c == null) {
			return null;
		}
		ContractorDetails result = null;

		// Dotted names such as legal_entity.inn are selected here and read back later with the
		// same string.
		SqlSelect select = new SqlSelect("contractors", c);
		select.select("id");
		select.select("name");
		select.select("address");
		select.select("phone");
		select.select("fax");
		select.select("legal_entity.name");
		select.select("legal_entity.inn");
		select.select("legal_entity.kpp");
		select.select("legal_entity.address");
		select.select("legal_entity");
		select.select("legal_entity.name");
		select.select("legal_entity.inn");
		select.select("legal_entity.kpp");
		select.select("legal_entity.address");

		select.condition("id", contractorId);
		// Only the first row is read. When no contractor has this id, result stays null.
		if (select.next()) {
			result = new ContractorDetails(select.getInt("id"),
				select.getString("name"),
				select.getString("address"),
				select.getString("phone"),
				select.getString("fax"),
				select.getString("legal_entity.name"),
				select.getString("legal_entity.inn"),
				select.getString("legal_entity.kpp"),
				select.getString("legal_entity.address"));
		}
		// The select is closed after reading, whether or not a row was found.
		select.close();
		return result;
	}

	public final int id;
	public final String name;
	public final String address;
	public final String phone;
	public final String fax;
	public final String legalName;
	public final String inn;
	public final String kpp;
	public final String legalAddress;
}
