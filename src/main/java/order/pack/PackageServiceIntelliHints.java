/*
 * Supplies autocomplete suggestions for a text field from the distinct names of package services
 * of one service type. The query can be restricted to orders in given countries and, for every
 * type except hotels, to orders starting within the last year. updateHints receives the typed
 * text, calls lookup and fills the popup list with the result. The showAll flag, switched by
 * showAll and restoreLookupByPattern, turns off the minimum length, the name filter and the item
 * cap.
 */
package order.pack;

import com.google.common.collect.Lists;

import common.base.HasId;
import common.base.util.Option;
import common.date.Date;
import common.db.Conn;
import common.db.SqlSelect;
import common.db.SqlUtils;
import common.swing.component.MyAbstractListIntelliHints;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.text.JTextComponent;

import order.service.OrderServiceType;

import util.Log;

/**
 * Автоподбор значений для полей (отели, авиаперевозчики)
 * 
 */
public class PackageServiceIntelliHints extends MyAbstractListIntelliHints {
	final private Conn conn;
	final private OrderServiceType serviceType;
	final private static int MIN_LETTERS = 3;
	final private static int MAX_ITEMS = 50;
	private boolean showAll;
	private Collection<Integer> countries;
	
	public PackageServiceIntelliHints(final JTextComponent textComponent, OrderServiceType serviceType, Conn conn) {
		super(textComponent);
		this.conn = conn;
		this.serviceType = serviceType;
	}
	
	
	@Override
	public boolean updateHints(String partialKeyword) {
		// With fewer than three typed characters no query is run unless showAll is set.
		if (!showAll && partialKeyword.length() < MIN_LETTERS) return false;
		List<String> items = null;
		try {
			items = lookup(partialKeyword);
		} catch (SQLException e) {
			// A database failure is logged and treated as no suggestions, so the popup stays
			// hidden.
			Log.write(e);
		}
		if (items != null && items.size() > 0) {
			getList().setVisibleRowCount(15);
			setListData(items.toArray(new String[items.size()]));
			return true;
		}
		else return false;
	}
	
	public List<String> lookup(String pattern) throws SQLException {
		StringBuilder sb = new StringBuilder();
		String likePattern = "";
		// For flights the pattern matches anywhere in the name, e.g. "abc" becomes "%abc%"; other
		// types match only names starting with it, e.g. "abc%". An empty pattern leaves
		// likePattern empty, so the name condition below is skipped.
		if (pattern.length() > 0) {
			if (serviceType == OrderServiceType.Flight) sb.append("%");
			sb.append(pattern);
			sb.append("%");
			likePattern = SqlUtils.escapeString(sb.toString());
		}
		
		SqlSelect ss = new SqlSelect("traveler_order_package_services", conn);
		ss.distinct();
		ss.select("name");
		ss.condition("type", new HasId[]{serviceType});
		if (countries != null && !countries.isEmpty()) {
			ss.condition("service.traveler_order.traveler_order_countries.country", countries);
		}
		if (!showAll && !"".equals(likePattern)) {
			ss.condition("[name] like '" + likePattern + "'");
		}
		if (serviceType != OrderServiceType.Hotel) {
			ss.condition("service.traveler_order.from_date", Option.of(Date.today().add(-365)), Option.undef());
		}
		ss.orderBy("name");
		
		List<String> result = Lists.newArrayList();
		try {
			int count = 0;
			// The cap is checked before each row is added, so with showAll off up to MAX_ITEMS + 1
			// (51) names are returned. Empty names are skipped and do not count toward the cap.
			while (ss.next() && (count <= MAX_ITEMS || showAll)) {
				String s = ss.getString(1);
				if (!"".equals(s)) {
					result.add(s);
					count++;
				}
			}
		} finally {
			ss.close();
		}
		// A single hit equal to the typed text, ignoring case, is dropped so the popup does not
		// just repeat what is already entered.
		if (result.size() == 1 && result.get(0).equalsIgnoreCase(pattern)) {
			result = Collections.emptyList();
		}
		return result;
	}


	/**
	 * Отключает поиск по первым буквам, выводит весь список услуг
	 */
	public void showAll() {
		showAll = true;
	}


	public void restoreLookupByPattern() {
		showAll = false;
	}


	public void hidePopup() {
		hideHintsPopup();
	}


	public void setCountries(Collection<Integer> countries) {
		this.countries = countries;
	}
}
