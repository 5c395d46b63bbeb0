/*
 * Persists order actions, each a rule tied to a from and to order state, a relative date with a
 * day offset, flight presence, a visa flag and an SMS template. Rows are listed highest priority
 * first. `model` maps the stored ids to their types through `getById` and pairs the SMS template
 * id with its name. `insert` and `update` write the same eight columns, `update` writing only the
 * changed ones; `priority` is read and sorted on but written by neither.
 */
package order.dao;

import common.db.Conn;
import common.db.SqlSelect;

import dao.Dao;

import java.sql.SQLException;

import order.TravelerOrderState;
import order.model.FlightPresence;
import order.model.OrderAction;
import order.model.OrderRelativeDate;

import common.base.IdName;
import util.sql.SqlUpdate;

public class OrderActionDao extends Dao.Persisted<OrderAction> {

	@Override
	public SqlSelect select(Conn conn) {
		SqlSelect qs = new SqlSelect("order_actions", conn);
		qs.select("id");
		qs.select("name");
		qs.select("from_state");
		qs.select("to_state");
		qs.select("relative_date");
		qs.select("relative_date_offset");
		qs.select("flight_presence");
		qs.select("with_visa");
		qs.select("priority");
		qs.select("sms_message");
		qs.select("sms_message.name");
		// Sorting by descending priority puts the highest-priority action first.
		qs.orderByDesc("priority");
		return qs;
	}

	@Override
	public OrderAction model(SqlSelect qs, int index) throws SQLException {
		return new OrderAction(
				qs.getInt("id"),
				qs.getString("name"),
				TravelerOrderState.getById(qs.getInt("from_state")),
				TravelerOrderState.getById(qs.getInt("to_state")),
				OrderRelativeDate.getById(qs.getInt("relative_date")),
				qs.getInt("relative_date_offset"),
				FlightPresence.getById(qs.getInt("flight_presence")),
				qs.getBoolean("with_visa"),
				new IdName(
						qs.getInt("sms_message"),
						qs.getString("sms_message.name"))
		);
	}

	@Override
	protected int insert(OrderAction action, Conn conn) throws SQLException {
		SqlUpdate qu = new SqlUpdate("order_actions", conn);
		qu.set("name", action.name);
		qu.set("from_state", action.fromState);
		qu.set("to_state", action.toState);
		qu.set("relative_date", action.relativeDate);
		qu.set("relative_date_offset", action.relativeDateOffset);
		qu.set("flight_presence", action.flightPresence);
		qu.set("with_visa", action.withVisa);
		qu.set("sms_message", action.smsTemplate);
		// The generated row id is returned as the new action's id.
		int orderActionId = qu.inserted();
		return orderActionId;
	}

	@Override
	protected void update(OrderAction action, OrderAction oldAction, Conn conn) throws SQLException {
		SqlUpdate qu = new SqlUpdate("order_actions", conn);
		qu.setIfChanged("name", action.name, oldAction.name);
		qu.setIfChanged("from_state", action.fromState, oldAction.fromState);
		qu.setIfChanged("to_state", action.toState, oldAction.toState);
		qu.setIfChanged("relative_date", action.relativeDate, oldAction.relativeDate);
		qu.setIfChanged("relative_date_offset", action.relativeDateOffset, oldAction.relativeDateOffset);
		qu.setIfChanged("flight_presence", action.flightPresence, oldAction.flightPresence);
		qu.setIfChanged("with_visa", action.withVisa, oldAction.withVisa);
		qu.setIfChanged("sms_message", action.smsTemplate, oldAction.smsTemplate);
		// The row is matched by the old action's id.
		qu.updateWithId(oldAction.id);
	}

	/**
	 * This deletes one action row by id without loading it first.
	 */
	public static void delete(int orderActionId, Conn conn) throws SQLException {
		SqlUpdate qu = new SqlUpdate("order_actions", conn);
		qu.condition("id", orderActionId);
		qu.delete();
	}
}
