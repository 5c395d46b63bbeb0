/*
 * Runs one SQL aggregate query for a sum or count token and serves its rows as ids are requested.
 * The constructor selects id and the aggregate over the first argument's path and reads the first
 * row. getValue only moves forward, so ids must be asked for in the order the query returns them.
 */
package report.calc;

import bl.calc.tokens.FunctionToken;
import bl.calc.tokens.Token;

import common.db.Aggregate;
import common.db.Conn;
import common.db.SimpleResultSet;
import common.db.schema.util.PathUtils;

import filter.model.OldFilter;

import java.util.Collection;

import org.apache.log4j.Logger;

import util.sql.OldSQLSelectBuilder;

public class OldAggregateFunction {

	private static Logger log = Logger.getLogger(OldAggregateFunction.class);

	private SimpleResultSet rs;
	private FunctionToken token;
	private int last_id;
	private Object last_value;

	public OldAggregateFunction(FunctionToken token, Conn c, String dataset, Collection<OldFilter> filters, Collection<String> order) {
		this.token = token;

		Aggregate aggr = null;
		if ("sum".equals(token.getName()) || "сумма".equals(token.getName())) {
			aggr = Aggregate.SUM;
		} else if ("count".equals(token.getName()) || "количество".equals(token.getName())) {
			aggr = Aggregate.COUNT;
		}

		if (aggr != null && (token.argc() == 1 || token.argc() == 2)) {
			String path = (String) token.getArg(0).get(0).getValue();

			// A count over a single-node path counts its id, so path p becomes p.id.
			String p = PathUtils.isSingleNode(path) && aggr == Aggregate.COUNT ? path + ".id" : path;

			OldSQLSelectBuilder sql = new OldSQLSelectBuilder(dataset, c);
			sql.select("id");
			sql.select(aggr, p);
			sql.filter(filters);
			sql.orderBy(order);
			if (token.argc() == 2) {
				String dest = null;
				if (PathUtils.isMultiNode(path)) {
					dest = PathUtils.subpathWithoutLast(path);
				} else {
					dest = path;
				}
				// Each '[' gets the destination path prefixed: with dest x, [amount] > 0 becomes
				// [x.amount] > 0.
				sql.condition(((String) token.getArg(1).get(0).getValue()).replaceAll("\\[", "[" + dest + "."));
			}

			rs = new SimpleResultSet(sql, log);
			next();
		}
	}

	/**
	 * The last matched id returns the cached value. An id that differs from the current row's
	 * returns null without advancing, and once the result set is gone every new id gives null.
	 */
	public Object getValue(int id) {
		Object o = null;
		if (id == last_id) {
			o = last_value;
		} else if (rs != null && !rs.isAfterLast()) {
			if (rs.getInt("id") == id) {
				o = rs.getObject(2);
				last_id = id;
				last_value = o;
				next();
			}
		}
		return o;
	}

	/**
	 * Drops the exhausted result set, which getValue's null check relies on.
	 */
	private void next() {
		if (!rs.next()) {
			rs.close();
			rs = null;
		}
	}

	public FunctionToken getFunctionToken() {
		return token;
	}

}
