/*
 * Adds readers on top of SqlSelect that turn result rows into IdName pairs.
 */
package util.sql;

import com.google.common.collect.Lists;

import common.db.Conn;
import common.db.SqlSelect;
import common.db.schema.DataSchema;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import common.base.IdName;

public class OldSqlSelect extends SqlSelect {

	public OldSqlSelect(String sql, Conn conn, DataSchema dataSchema) {
		super(sql, conn, dataSchema);
	}

	public OldSqlSelect(String sql, Conn conn) {
		super(sql, conn);
	}

	public Collection<IdName> getIdNames() throws SQLException {
		return getIdNames("id", "name");
	}
	
	/**
	 * Calls next() until the rows run out, reading the named int and string columns of each row;
	 * an empty result gives an empty list.
	 */
	public Collection<IdName> getIdNames(String idName, String nameName)
			throws SQLException {
		List<IdName> idNames = Lists.newArrayList();
		while (next()) {
			idNames.add(new IdName(rs.getInt(idName), rs.getString(nameName)));
		}
		return idNames;
	}

	/**
	 * Reads the current row without calling next().
	 */
	public IdName getIdName(String idName, String nameName) throws SQLException {
		return new IdName(getInt(idName), getString(nameName));
	}
	
}
