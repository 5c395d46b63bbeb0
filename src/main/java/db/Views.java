/*
 * Keeps one shared list of views in the single enum constant and recreates those views in the
 * database. Views are collected through add. updateViews groups each non-obsolete view with every
 * other view whose select paths or condition texts contain its name. For each group it drops the
 * dependents, then the parent, then recreates the parent followed by the dependents.
 */
package db;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.db.Conn;
import common.db.DatabaseType;
import common.db.impl.SqlSelectBuilder;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import schema.View;

import util.sql.OldSQLSelectBuilder;

public enum Views {

	SELF;

	private Collection<View> views = Lists.newArrayList();

	public void updateViews(Conn conn) throws SQLException {
		for (Map.Entry<View, Collection<View>> entry : groupViewsByDependency().entrySet()) {
			updateView(entry.getKey(), entry.getValue(), conn);
		}
	}

	/**
	 * Переопределение вьюх происходит последовательно:
	 * 1. Удаляются сначала все зависимые вьюхи и только потом сама вьюха.
	 * 2. Создаётся сначала родительская вьюха, потом дочерние.
	 * @return вьюхи, сгруппированные с зависящими от них вьюхами
	 */
	private Map<View, Collection<View>> groupViewsByDependency() {
		Map<View, Collection<View>> maped = Maps.newHashMap();
		Set<View> processedViews = Sets.newHashSet();
		
		for (View view : views) {
			if (!view.isObsolete() && !processedViews.contains(view)) {
			
				String viewName = view.getName();
				List<View> dependendViews = Lists.newArrayList();
				for (View currentView : views) {
					if (currentView == view) {
						continue;
					}
					// A view counts as dependent if either a select path or a condition contains
					// the name; conditions are only scanned when no select matched.
					boolean currHasDependency = false;
					for (View.Select select : currentView.getSelects()) {
						// This is a plain substring test, so any path text that includes the name
						// counts as a reference.
						if (select.path.contains(viewName)) {
							currHasDependency = true;
							break;
						}
					}
					if (!currHasDependency) {
						for (View.Condition condition : currentView.getConditions()) {
							if (condition.condition.contains(viewName)) {
								currHasDependency = true;
								break;
							}
						}
					}
					if (currHasDependency) {
						dependendViews.add(currentView);
						// Marking the dependent as processed keeps it from later heading its own
						// group. Removing any group already keyed by it means it is recreated only
						// under this parent.
						processedViews.add(currentView);
						if (maped.containsKey(currentView)) {
							maped.remove(currentView);
						}
					}
				}
				// Obsolete views never head a group, but they can still appear as dependents of
				// another view.
				maped.put(view, dependendViews);
			
			}
		}
		
		return maped;
	}
	
	private void updateView(View parent, Collection<View> childs, Conn conn) throws SQLException {
		for (View child : childs) {
			dropView(child, conn);
		}
		dropView(parent, conn);
		// Dependents are created only after the parent exists again, so their select text can
		// refer to it.
		createView(parent, conn);
		for (View child : childs) {
			createView(child, conn);
		}
	}
	
	private void dropView(View view, Conn conn) throws SQLException {
		String dropViewSql = conn.getDropViewSql(view.getName());
		Statement statement = conn.getConnection().createStatement();
		statement.execute(dropViewSql);
	}

	private void createView(View view, Conn conn) throws SQLException {
		SqlSelectBuilder selectBuilder = new OldSQLSelectBuilder(view.getSource(),
				conn);
		for (View.Select select : view.getSelects()) {
			if (select.aggregate != null) {
				selectBuilder.select(select.aggregate, select.path);
			} else {
				selectBuilder.select(select.path);
			}
		}
		for (View.Condition cond : view.getConditions()) {
			if (cond.weak) {
				selectBuilder.weakCondition(cond.condition);
			} else {
				selectBuilder.condition(cond.condition);
			}
		}
		// On H2 the builder is forced to use outer joins.
		if (conn.conf().type() == DatabaseType.H2) {
			selectBuilder.forceOuterJoins();
		}
		String selectViewSql = selectBuilder.getStatement();
		// The create statement is the connection-specific prefix for the name and columns,
		// followed directly by the built select.
		String selectTableSql = conn.getCreateViewSqlPrefix(view.getName(), view.getColumns()) + selectViewSql;
		Statement s2 = conn.createStatement();
		s2.execute(selectTableSql);
	}

	public void add(View view) {
		views.add(view);
	}

}
