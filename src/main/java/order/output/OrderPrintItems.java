/*
 * Keeps the singleton cached list of order print menu items. getItems rebuilds it when it is empty
 * or the requested item ids change, and any system event empties it. A rebuild reads the
 * template_names table through getTemplateNames, filtering rows by the assigned ids and by whether
 * the template file is available, and adds custom template files the table lacks. loadPrintItems
 * then follows table order when any row has a positive priority, otherwise the built-in template
 * order with copies, and finally trims a trailing separator.
 */
package order.output;

import base.model.PrintTemplateType;
import base.templates.Template;
import base.templates.Templates;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.base.AppParams;
import common.base.HasId;
import common.base.util.CollectionUtils;
import common.db.Conn;
import common.db.SqlSelect;

import core.utils.SystemEventListener;

import java.io.File;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import order.dao.OrderTemplateDao;

import report.ReportUtils;

import util.Log;

public enum OrderPrintItems implements SystemEventListener {
	SELF;
	
	/**
	 * In prioritized mode a separator may be placed before this template.
	 */
	private static final String BOOKING_ORDER = "agent/order/ЗаявкаНаБронирование.xls";

	/**
	 * Insertion order sets the menu order in unprioritized mode. The "-" key marks a separator,
	 * and the values are the default labels.
	 */
	private static Map<String, String> baseTemplates = new LinkedHashMap<>() {
		{
			put("agent/order/Договор.docx", "Договор");
			put("agent/order/ОплатаПоQRКоду.docx", "Оплата по QR-коду");
			put("-", "-");
			put(BOOKING_ORDER, "Заявка на бронирование");
			put("agent/order/ГарантийноеПисьмо.docx", "Гарантийное письмо");
		}
	};
	/**
	 * getItems hands out this list itself, so holders see it cleared or refilled by later reloads.
	 */
	private List<OrderPrintItem> items = new CopyOnWriteArrayList<>();
	/**
	 * The ids the cached items were built for.
	 */
	private Collection<Integer> itemLanbevioIds;

	@Override
	public void systemEventReceived(String eventName) {
		// Any event name clears the cache.
		invalidate();
	}

	private static class TemplateNames {

		/**
		 * named holds accepted table rows in query order, unnamed holds custom files absent from
		 * the table, and names covers both.
		 */
		public final List<String> named;
		public final List<String> unnamed;
		public final Map<String, String> names;
		public final Map<String, String> docTitleTemplates;
		public final Set<String> hiddenTemplates;
		public final boolean prioritized;

		private TemplateNames(List<String> named, List<String> unnamed, Map<String, String> names,
				Map<String, String> docTitleTemplates, Set<String> hiddenTemplates, boolean prioritized) {
			this.named = named;
			this.unnamed = unnamed;
			this.names = names;
			this.docTitleTemplates = docTitleTemplates;
			this.hiddenTemplates = hiddenTemplates;
			this.prioritized = prioritized;
		}

		public String name(String templatePath) {
			return names.get(templatePath);
		}

		public String docTitleTemplate(String templatePath) {
			return docTitleTemplates.getOrDefault(templatePath, "");
		}

		/**
		 * Copies found by ReportUtils.getClones among both lists, sorted alphabetically.
		 */
		public Iterable<String> getCopies(String templatePath) {
			List<String> copies = Lists.newArrayList();
			copies.addAll(ReportUtils.getClones(templatePath, named));
			copies.addAll(ReportUtils.getClones(templatePath, unnamed));
			Collections.sort(copies);
			return copies;
		}

		public boolean notHidden(String templatePath) {
			return !hiddenTemplates.contains(templatePath);
		}
	}

	public List<OrderPrintItem> getItems(Collection<Integer> itemLanbevioIds, Conn conn) {
		// An empty cache also triggers a reload, so a load that yields nothing is repeated on
		// every call.
		if (items.isEmpty() || !CollectionUtils.equal(itemLanbevioIds, this.itemLanbevioIds)) {
			items.clear();
			items.addAll(loadPrintItems(itemLanbevioIds, conn));
			this.itemLanbevioIds = itemLanbevioIds;
		}
		return items;
	}

	public List<OrderPrintItem> loadPrintItems(Collection<Integer> itemLanbevioIds, Conn conn) {
		List<OrderPrintItem> existing = Lists.newArrayList();
		TemplateNames names = getTemplateNames(itemLanbevioIds, conn);
		if (names.prioritized) {
			boolean hasSeparators = hasSeparators(names.named);
			for (String templatePath : names.named) {
				if (!names.notHidden(templatePath))
					continue;
				// Inserts a separator before the booking order unless it would come first or the
				// table already places separators itself.
				if (BOOKING_ORDER.equals(templatePath) && !existing.isEmpty() && !hasSeparators)
					existing.add(new OrderPrintItem("", "-"));
				String name = names.name(templatePath);
				String docTitleTemplate = names.docTitleTemplate(templatePath);
				existing.add(new OrderPrintItem(templatePath, name, docTitleTemplate));
			}
			// Unnamed files have no table row, so they are never in the hidden set and carry no
			// doc title template.
			for (String templatePath : names.unnamed)
				existing.add(new OrderPrintItem(templatePath, names.name(templatePath)));
		} else {
			Set<String> added = Sets.newHashSet();
			for (String templatePath : baseTemplates.keySet()) {
				if (!names.notHidden(templatePath))
					continue;
				if ("-".equals(templatePath)) {
					existing.add(new OrderPrintItem("", "-"));
					continue;
				}
				String name = names.name(templatePath);
				String docTitleTemplate = names.docTitleTemplate(templatePath);
				// A base template missing from the table has no name and falls back to its
				// built-in label.
				String label = !Strings.isNullOrEmpty(name) ? name : baseTemplates.get(templatePath);
				// Templates labelled as obsolete are listed only if a customized file for them
				// exists in the data directory. Their copies are listed either way.
				if (!isObsoletedTemplate(label)
						|| new File(AppParams.dataDir(), ReportUtils.getCustomTemplatePath(templatePath)).exists()) {
					existing.add(new OrderPrintItem(templatePath, label, docTitleTemplate));
					added.add(templatePath);
				}
				for (String copy : names.getCopies(templatePath))
					if (names.notHidden(copy)) {
						String copyName = names.name(copy);
						String copyDocTitleTemplate = names.docTitleTemplate(copy);
						existing.add(new OrderPrintItem(copy, copyName, copyDocTitleTemplate));
						added.add(copy);
					}
			}
			// Whatever the base walk did not add follows, with table rows before unnamed files.
			for (String templatePath : Iterables.concat(names.named, names.unnamed))
				if (!added.contains(templatePath) && names.notHidden(templatePath)) {
					String name = names.name(templatePath);
					String docTitleTemplate = names.docTitleTemplate(templatePath);
					existing.add(new OrderPrintItem(templatePath, name, docTitleTemplate));
				}
		}
		return chompLastSeparator(existing);
	}

	/**
	 * Removes at most one trailing separator: [A, -] becomes a sublist view [A]. Separators
	 * elsewhere stay.
	 */
	public List<OrderPrintItem> chompLastSeparator(List<OrderPrintItem> existing) {
		if (existing.size() > 0 && "-".equals(existing.get(existing.size() - 1).label))
			existing = existing.subList(0, existing.size() - 1);
		return existing;
	}

	private boolean hasSeparators(List<String> named) {
		for (String name : named)
			if ("-".equals(name))
				return true;
		return false;
	}

	private TemplateNames getTemplateNames(Collection<Integer> itemLanbevioIds, Conn conn) {
		Set<String> hiddenTemplates = Sets.newHashSet();
		Set<String> rejectedTemplates = Sets.newHashSet();
		Map<String, String> names = Maps.newLinkedHashMap();
		Map<String, String> docTitleTemplates = Maps.newHashMap();
		List<String> named = Lists.newArrayList();
		List<String> unnamed = Lists.newArrayList();
		boolean prioritized = false;
		// Ids are wrapped as Template.Lanbevio with an empty second argument for matching against
		// each template's stored assignments.
		Set<Template.Lanbevio> touroperators = itemLanbevioIds.stream()
				.map(id -> new Template.Lanbevio(id, ""))
				.collect(Collectors.toSet());
		SqlSelect sql = new SqlSelect("template_names", conn);
		sql.select("template");
		sql.select("name");
		sql.select("hidden");
		sql.select("priority");
		sql.select("use_digital_signature");
		sql.select("doc_title_template");
		sql.condition("type", PrintTemplateType.Order);
		// Highest priority comes first, then ordering by path; this sets the order of named.
		sql.orderByDesc("priority");
		sql.orderBy("template");
		try {
			Set<String> downloadableTemplates = getDownloadableTemplates(conn);
			Map<String, List<Template.Lanbevio>> touroperatorsByTemplate = OrderTemplateDao.loadTemplateTouroperators(conn);
			while (sql.next()) {
				String templatePath = sql.getString("template");
				String name = sql.getString("name");
				boolean selected = true;
				// A template with assignments is kept only if one of them is among the given ids;
				// with no ids it is rejected.
				if (touroperatorsByTemplate.containsKey(templatePath))
					selected = !itemLanbevioIds.isEmpty() && touroperatorsByTemplate.get(templatePath).stream()
							.anyMatch(touroperators::contains);
				if (selected) {
					List<String> downloaded = Templates.customTemplatePaths(PrintTemplateType.Order);
					// Separators, downloaded custom files, built-in templates and templates listed
					// in the templates table with use_standard false count as available.
					selected = "-".equals(templatePath) || downloaded.contains(templatePath)
							|| baseTemplates.containsKey(templatePath)
							|| downloadableTemplates.contains(templatePath);
				}
				if (selected) {
					boolean hidden = sql.getBoolean("hidden");
					// Hidden rows are still recorded as named; loadPrintItems drops them later.
					if (hidden)
						hiddenTemplates.add(templatePath);
					if (name.isEmpty())
						if (baseTemplates.containsKey(templatePath))
							name = baseTemplates.get(templatePath);
						else
							name = Templates.extractName(templatePath);
					names.put(templatePath, name);
					named.add(templatePath);
					// One positive priority is enough to switch the whole menu to table order.
					if (sql.getInt("priority") > 0)
						prioritized = true;
					if (sql.getBoolean("use_digital_signature")) {
						String docTitleTemplate = sql.getString("doc_title_template");
						// A doc title template is kept only when digital signing is enabled for
						// the row and the title is non-empty.
						if (!docTitleTemplate.isEmpty())
							docTitleTemplates.put(templatePath, docTitleTemplate);
					}
				} else
					rejectedTemplates.add(templatePath);
			}
			// Custom files rejected above stay out. The rest, if not in the table, become unnamed
			// and are named from their path.
			Templates.customTemplatePaths(PrintTemplateType.Order).stream()
					.filter(templatePath -> !names.containsKey(templatePath) && !rejectedTemplates.contains(templatePath))
					.forEach(templatePath -> {
						names.put(templatePath, Templates.extractName(templatePath));
						unnamed.add(templatePath);
					});
		} catch (SQLException ex) {
			// On a database error the names collected so far are still returned, and the
			// custom-file pass is skipped.
			Log.write(ex);
		}
		return new TemplateNames(named, unnamed, names, docTitleTemplates, hiddenTemplates, prioritized);
	}

	private Set<String> getDownloadableTemplates(Conn conn) throws SQLException {
		SqlSelect templates = new SqlSelect("templates", conn);
		templates.select("filename");
		templates.condition("use_standard", false);
		return ImmutableSet.copyOf(templates.getStrings("filename"));
	}

	public static boolean isObsoletedTemplate(String name) {
		return name.contains("(стар")
				|| "Туристическая путевка".equals(name);
	}

	/**
	 * Clearing forces the next getItems call to reload.
	 */
	public void invalidate() {
		items.clear();
	}
}
