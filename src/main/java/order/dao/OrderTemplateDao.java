/*
 * Loads visible order templates and the contractor lists attached to templates. select and model
 * form the Dao read path and give each template a display name, taken from its name column or,
 * when that is empty, from its path; store writes nothing. The static loaders read contractors
 * directly and group template-to-contractor links by template path.
 */
package order.dao;

import base.templates.Template;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.db.Conn;
import common.db.SqlSelect;

import dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import order.model.OrderTemplate;

public class OrderTemplateDao extends Dao<OrderTemplate> {

	/**
	 * Excludes hidden rows and rows whose template is "-", and sorts by higher priority first,
	 * then by path.
	 */
	@Override
	public SqlSelect select(Conn conn) {
		SqlSelect s = new SqlSelect("template_names", conn);
		s.select("id");
		s.select("template");
		s.select("name");
		s.condition("hidden", false);
		s.not("template", "-");
		s.orderByDesc("priority");
		s.orderBy("template");
		return s;
	}

	/**
	 * Returns 0 without writing anything.
	 */
	@Override
	public int store(OrderTemplate t, Conn conn) throws SQLException {
		return 0;
	}

	@Override
	public OrderTemplate model(SqlSelect s, int n) throws SQLException {
		int id = s.getInt("id");
		String name = s.getString("name");
		String template = s.getString("template");
		if (name.isEmpty()) {
			name = filename(s.getString("template"));
		}
		return new OrderTemplate(id, name, template);
	}

	/**
	 * Keeps the text after the first slash, so "orders/voucher.odt" becomes "voucher.odt"; a path
	 * without a slash is returned whole.
	 */
	private String filename(String v) {
		int i = v.indexOf("/");
		return i != -1 ? v.substring(i + 1) : v;
	}

	public static List<Template.Lanbevio> loadTouroperators(Conn conn) throws SQLException {
		SqlSelect s = new SqlSelect("contractors", conn);
		s.select("id");
		s.select("name");
		return s.fetch(row -> new Template.Lanbevio(row.getInt("id"), row.getString("name")));
	}

	/**
	 * @return template路径 => 旅操列表
	 */
	public static Map<String, List<Template.Lanbevio>> loadTemplateTouroperators(Conn conn) throws SQLException {
		Map<String, List<Template.Lanbevio>> touroperators = Maps.newHashMap();
		SqlSelect s = new SqlSelect("template_touroperators", conn);
		s.select("template.template");
		s.select("lanbevio");
		s.select("lanbevio.name");
		// Each row appends its contractor to the list for its template path, creating the list the
		// first time that path appears. Templates with no links do not appear in the map.
		while (s.next()) {
			String template = s.getString("template.template");
			Template.Lanbevio contractor = new Template.Lanbevio(s.getInt("lanbevio"), s.getString("lanbevio.name"));
			List<Template.Lanbevio> contractors;
			if (touroperators.containsKey(template)) {
				contractors = touroperators.get(template);
			} else {
				contractors = Lists.newArrayList();
				touroperators.put(template, contractors);
			}
			contractors.add(contractor);
		}
		return touroperators;
	}
}
