/*
 * Manages print templates for one template type at a time. It merges bundled standard templates,
 * custom files under the data directory and two database tables into an ordered list of Template
 * rows for a TemplateTable. The templates table holds published file bytes, dates and an MD5;
 * template_names holds display names, flags, priorities and "-" separator rows. Editing works on
 * the local custom file, or on a draft copy of it when ReportUtils.shouldUseDraft is on;
 * publishing stores the file in the database. Changes to template_names are usually followed by
 * fireTemplateChanged, and static download and check methods bring a local copy in line with the
 * published one using a sidecar md5 file.
 */
package base.templates;

import static base.Dict.$;
import static base.templates.Templates.TEMPLATE_EXTS;
import static base.templates.Templates.customTemplateFile;
import static base.templates.Templates.customTemplatePath;
import static base.templates.Templates.extractName;
import static base.templates.Templates.templateArchiveDir;
import static base.templates.Templates.templatePattern;
import static base.templates.Templates.typePathPrefix;
import static com.google.common.base.Charsets.ISO_8859_1;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.io.Files.copy;
import static com.google.common.io.Files.createParentDirs;
import static com.google.common.io.Files.getFileExtension;
import static report.ReportUtils.cloneTemplatePattern;
import static report.ReportUtils.shouldUseDraft;
import static util.OfficeApplication.EXCEL;
import static util.OfficeApplication.WORD;

import base.model.PrintTemplateType;
import base.templates.Template.Separator;
import base.templates.Template.Lanbevio;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import common.base.AppParams;
import common.base.HasId;
import common.base.date.Datetime;
import common.base.util.FileUtils;
import common.base.util.Log;
import common.db.Conn;
import common.db.SqlSelect;
import common.forms.InfoLabel;
import common.swing.component.table.OrderingTableDropListener;
import common.swing.component.table.TableUtils;
import common.swing.util.FileDrop;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import core.utils.SystemEvents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;

import report.ReportUtils;

import util.AppStarter;
import util.FileUtil;
import util.Messenger;
import util.sql.SqlUpdate;

/**
 * Holds no template state of its own: each operation reads files and tables afresh and reports
 * errors through infoLabel.
 */
public class TemplateOps {
	private final InfoLabel infoLabel;
	/**
	 * Called again for each database step instead of being kept as one connection, so every query
	 * goes through whatever the supplier returns at that moment.
	 */
	private Supplier<Conn> connProvider;

	public TemplateOps(Supplier<Conn> connProvider, InfoLabel infoLabel) {
		this.connProvider = connProvider;
		this.infoLabel = infoLabel;
	}

	public JButton editButton(Runnable action) {
		return Swing.button($("change"), action);
	}

	public JButton publishButton(Runnable action) {
		return Swing.button($("publish"), action);
	}

	public JButton renameButton(Runnable action) {
		return Swing.button($("rename"), action);
	}

	public List<Template> getTemplates(PrintTemplateType type) throws SQLException {
		return getTemplates(type, true);
	}

	/**
	 * Builds the list in four groups: standard templates, local custom files that are not
	 * standard, and templates known only to the database. It then sorts by priority and inserts
	 * separators. When reorder is false, every database-only template is kept. When reorder is
	 * true, only those that also have a row in the templates table are kept.
	 */
	public List<Template> getTemplates(PrintTemplateType type, boolean reorder) throws SQLException {
		List<String> customPaths = Templates.customTemplatePaths(type);
		Map<String, TemplateAttrs> attrs = getTemplateAttrs(type, connProvider.get());
		List<TemplateInfo> infos = getTemplateInfo(type, connProvider.get());
		Map<String, TemplateInfo> infosByTemp = mapByTemplate(infos);
		Map<String, Integer> separators = getSeparators(infos);

		// A standard template is marked custom when a local custom file with the same path exists,
		// so edits to it go to that file.
		List<Template> listStandardTemplates = Templates.SELF.standardTemplates(type).stream()
				.map(e -> template(true, customPaths.contains(e.path), e, attrs, infosByTemp))
				.collect(Collectors.toList());
		Set<String> standardNames = listStandardTemplates.stream().map(e -> e.file.path).collect(Collectors.toSet());

		// These are custom files found locally whose path matches no standard template.
		List<String> extraTemps = customPaths.stream().filter(e -> !standardNames.contains(e))
				.collect(Collectors.toList());

		// templates known to the database but missing locally
		List<String> strange;
		// With no template_names rows for this type, the database-only list is taken from
		// templates rows that do not use the standard file. Otherwise it is taken from
		// template_names, skipping "-" separator rows.
		if (infos.isEmpty()) {
			strange = attrs.keySet().stream().filter(
					e -> !attrs.get(e).useStandard && !standardNames.contains(e) && !extraTemps.contains(e))
					.collect(Collectors.toList());
		} else {
			strange = infos.stream().map(e -> e.template).filter(
					e -> !"-".equals(e) && !standardNames.contains(e) && !extraTemps.contains(e))
					.collect(Collectors.toList());
			// Each template found only in the database is fetched to disk so the rows built below
			// can see its local file; a failed download is logged and the row is still listed.
			for (String name : strange) {
				try {
					downloadTemplate(name, connProvider.get());
				} catch (IOException ex) {
					Log.write("Couldn't download template " + name, ex);
				}
			}
		}

		List<Template> extraTemplates = customTemplates(extraTemps, type, infosByTemp, attrs);
		List<Template> strangeTemps = customTemplates(strange, type, infosByTemp, attrs);
		List<Template> ordered = Lists.newArrayList();

		ordered.addAll(listStandardTemplates);
		ordered.addAll(extraTemplates);
		if (!reorder) {
			ordered.addAll(strangeTemps);
		} else {
			for (Template e : strangeTemps) {
				if (attrs.containsKey(e.file.path)) {
					ordered.add(e);
				}
			}
		}
		order(ordered, infosByTemp, separators);
		return ordered;
	}

	private Map<String, TemplateInfo> mapByTemplate(List<TemplateInfo> list) {
		Map<String, TemplateInfo> result = Maps.newLinkedHashMap();
		for (TemplateInfo ti : list) {
			result.put(ti.template, ti);
		}
		return result;
	}

	private List<Template> customTemplates(List<String> templates, PrintTemplateType type,
			Map<String, TemplateInfo> infos, Map<String, TemplateAttrs> attrs) {
		return templates.stream()
				.map(path -> template(false, true, new TemplateFile(path, extractName(path), type), attrs, infos))
				.collect(Collectors.toList());
	}

	/**
	 * Starts from the file's own name and empty or false defaults, then overlays data in two
	 * steps. For a custom template, the local file's modification time becomes lastUpdate. If
	 * attrs has the path, its publishedOn is used, and if infos has the path, the stored name,
	 * hidden flag, name and title templates, signature flag and id replace the defaults. A
	 * standard file with no rows in either map therefore comes back with id 0, not hidden and
	 * unpublished.
	 */
	public Template template(boolean standard, boolean custom, TemplateFile file, Map<String, TemplateAttrs> attrs,
			Map<String, TemplateInfo> infos) {
		String path = file.path;
		String name = file.name;
		boolean hidden = false;
		Datetime lastUpdate = null;
		Datetime published = null;
		String nameTemplate = "";
		String docTitleTemplate = "";
		boolean useDigitalSignature = false;
		int id = 0;

		if (custom) {
			// The path is resolved against the data directory, so the same relative path can be
			// checked on any machine.
			File customFile = new File(AppParams.dataDir(), ReportUtils.getCustomTemplatePath(path));
			if (customFile.exists()) {
				lastUpdate = new Datetime(customFile.lastModified());
			}
		}

		if (attrs.containsKey(path)) {
			published = attrs.get(path).publishedOn;
		}
		if (infos.containsKey(path)) {
			TemplateInfo info = infos.get(path);
			name = info.name;
			hidden = info.hidden;
			nameTemplate = info.nameTemplate;
			docTitleTemplate = info.docTitleTemplate;
			useDigitalSignature = info.useDigitalSignature;
			id = info.id;
		}
		return new Template(id, new TemplateFile(path, name, file.type, file.obsoleted), standard, custom, hidden,
				lastUpdate, published, nameTemplate, docTitleTemplate, useDigitalSignature);
	}

	/**
	 * Sorting runs only if at least one template_names row has a priority above zero; otherwise
	 * the list keeps its grouping order.
	 */
	private void order(List<Template> templates, Map<String, TemplateInfo> infos, Map<String, Integer> separators) {
		boolean hasPriority = false;
		for (TemplateInfo i : infos.values()) {
			if (i.priority > 0) {
				hasPriority = true;
				break;
			}
		}
		if (hasPriority) {
			try {
				// Sorts by descending priority, and a template without a template_names row counts
				// as priority 0. For example, priorities 5, 0 and 3 come out in the order 5, 3, 0.
				templates.sort((a, b) -> {
					int priorityA = 0;
					int priorityB = 0;
					if (infos.containsKey(a.file.path)) {
						priorityA = infos.get(a.file.path).priority;
					}
					if (infos.containsKey(b.file.path)) {
						priorityB = infos.get(b.file.path).priority;
					}
					return priorityB - priorityA;
				});
			} catch (IllegalArgumentException e) {
				Log.write(e);
			}
			// Iterates over a copy because separators are added to the live list while looping.
			// indexOf is looked up again for each template, so earlier insertions shifting
			// positions do not misplace later separators.
			Lists.newArrayList(templates).stream().filter(t -> separators.containsKey(t.file.path))
					.forEach(t -> templates.add(templates.indexOf(t) + 1,
							new Separator(separators.get(t.file.path), t.file.type)));
		}
	}

	// maps each visible template to the id of the separator that follows it
	private Map<String, Integer> getSeparators(Collection<TemplateInfo> infos) {
		Map<String, Integer> separators = Maps.newHashMap();
		String lastMatched = null;
		// Depends on infos arriving in descending priority order, as getTemplateInfo returns them.
		// For rows A, hidden B and then "-" with id 7, A maps to 7. A separator before any visible
		// template is dropped, and a second separator after the same template replaces the first.
		for (TemplateInfo info : infos) {
			if ("-".equals(info.template)) {
				if (lastMatched != null) {
					separators.put(lastMatched, info.id);
				}
				continue;
			}
			if (!info.hidden) {
				lastMatched = info.template;
			}
		}
		return separators;
	}

	/**
	 * Reads every templates row and keeps only file names starting with this type's path prefix,
	 * keyed by file name.
	 */
	private Map<String, TemplateAttrs> getTemplateAttrs(PrintTemplateType type, Conn conn) throws SQLException {
		Map<String, TemplateAttrs> result = Maps.newHashMap();
		String pathPrefix = typePathPrefix(type);
		SqlSelect q = new SqlSelect("templates", conn);
		q.select("filename");
		q.select("use_standard");
		q.select("last_update");
		q.select("published_on");
		while (q.next()) {
			String filename = q.getString("filename");
			if (filename.startsWith(pathPrefix)) {
				boolean useStandard = q.getBoolean("use_standard");
				Datetime lastUpdate = q.getDatetime("last_update");
				Datetime publishedOn = q.getDatetime("published_on");
				// A row with no publication date counts as published at its last update, so the
				// published column still shows a date.
				if (publishedOn == null) {
					publishedOn = lastUpdate;
				}
				result.put(filename, new TemplateAttrs(useStandard, lastUpdate, publishedOn));
			}
		}
		return result;
	}

	/**
	 * The descending priority order set here is what getSeparators relies on to place each
	 * separator after its neighbour.
	 */
	private List<TemplateInfo> getTemplateInfo(PrintTemplateType type, Conn conn) throws SQLException {
		List<TemplateInfo> result = Lists.newArrayList();
		SqlSelect q = new SqlSelect("template_names", conn);
		q.select("id");
		q.select("template");
		q.select("name");
		q.select("name_template");
		q.select("doc_title_template");
		q.select("use_digital_signature");
		q.select("hidden");
		q.select("priority");
		q.condition("type", new HasId[]{type});
		q.orderByDesc("priority");
		while (q.next()) {
			String template = q.getString("template");
			int priority = q.getInt("priority");
			int id = q.getInt("id");
			String name = q.getString("name");
			String nameTemplate = q.getString("name_template");
			String docTitleTemplate = q.getString("doc_title_template");
			boolean useDigitalSignature = q.getBoolean("use_digital_signature");
			boolean hidden = q.getBoolean("hidden");
			result.add(new TemplateInfo(id, template, name, nameTemplate, docTitleTemplate, useDigitalSignature,
					hidden, priority));
		}
		return result;
	}

	/**
	 * In draft mode, the draft is created on first open and the table row is replaced with one
	 * built by the eleven-argument constructor, which passes true for the draft. The application
	 * is chosen by extension: .xls opens in Excel, and .rtf or .docx opens in Word. Any other
	 * extension only shows an error.
	 */
	public void openFile(Template template, TemplateTable table) {
		String path;
		if (ReportUtils.shouldUseDraft()) {
			path = template.getDraftPath();
			try {
				if (createDraftFile(template)) {
					table.replaceRow(template,
							new Template(template.id, template.file, template.standard, template.custom, template.hidden,
									template.lastUpdate, template.publishedOn, template.nameTemplate,
									template.docTitleTemplate, template.useDigitalSignature, true));
				}
			} catch (IOException e) {
				Dialogs.error($("error.copy"));
				return;
			}
		} else {
			path = template.getCustomPath();
		}
		if (path.endsWith(".xls")) {
			AppStarter.openWith(EXCEL, path, null);
		} else if (path.endsWith(".rtf") || path.endsWith(".docx")) {
			AppStarter.openWith(WORD, path, null);
		} else {
			infoLabel.showError($("error.unsupportedFormat", getFileExtension(path)));
		}
	}

	/**
	 * Places the backup next to the file with a leading underscore, so templates/a.docx gets
	 * templates/_a.docx.
	 */
	public File getBackupFile(File file) {
		return new File(file.getParentFile(), "_" + file.getName());
	}

	/**
	 * If a backup of the custom file exists, it is moved back into place instead of copying the
	 * standard template again. The result has id 0, custom set, no publication date and the new
	 * file's modification time as lastUpdate. It comes back empty when the standard template is
	 * missing or the copy fails.
	 */
	public Optional<Template> createCustomTemplateFile(Template template) {
		InputStream templateInput = ReportUtils.getStandardTemplateInputStream(template.getPath());
		if (templateInput == null) {
			infoLabel.showError("Стандартный шаблон не найден: " + template.getPath());
			return Optional.empty();
		}
		try {
			File customTemplateFile = template.customFile();
			createParentDirs(customTemplateFile);
			File bakFile = getBackupFile(customTemplateFile);
			if (bakFile.exists()) {
				Files.move(bakFile, customTemplateFile);
			} else {
				FileUtils.writeStreamToFile(templateInput, customTemplateFile);
			}
			// Runs after the custom file exists, because the draft is copied from it.
			boolean draft = createDraftFile(template);
			if (customTemplateFile.exists()) {
				return Optional.of(new Template(0, template.file, template.standard, true, template.hidden,
						new Datetime(customTemplateFile.lastModified()), null, template.nameTemplate,
						template.docTitleTemplate, template.useDigitalSignature, draft));
			} else {
				infoLabel.showError($("error.copy"));
			}
		} catch (IOException e) {
			Log.write(e);
			infoLabel.showError($("error.copy"));
		}
		return Optional.empty();
	}

	/**
	 * Returns true only when drafts are enabled and no draft existed yet, so callers know a new
	 * draft file appeared. An existing draft is never overwritten.
	 */
	public boolean createDraftFile(Template template) throws IOException {
		if (ReportUtils.shouldUseDraft()) {
			File draftFile = template.draftFile();
			if (!draftFile.exists()) {
				createParentDirs(draftFile);
				copy(template.customFile(), draftFile);
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives the rows priorities from the list size down to 1, top to bottom, so three rows get 3,
	 * 2 and 1. The type of the first row is used for the whole list.
	 */
	public void reorder(List<Template> sortedRows) throws SQLException {
		if (sortedRows.isEmpty()) {
			return;
		}
		PrintTemplateType type = sortedRows.get(0).file.type;
		int n = sortedRows.size();
		Map<Template, Integer> priorities = Maps.newHashMap();
		for (Template t : sortedRows) {
			priorities.put(t, n--);
		}

		SqlSelect q = new SqlSelect("template_names", connProvider.get());
		q.select("template");
		q.condition("type", new HasId[]{type});
		// Names already stored for this type decide whether a row is updated or newly inserted
		// with its name, path and type.
		ImmutableSet<String> existingNames = ImmutableSet.copyOf(q.getStrings("template"));

		List<Template> inserted = Lists.newArrayList();
		List<Template> updated = Lists.newArrayList();
		List<Separator> separators = Lists.newArrayList();
		// Map order does not matter here because each row carries its own priority from the map.
		for (Template t : priorities.keySet()) {
			if (t instanceof Separator) {
				separators.add((Separator) t);
			} else if (existingNames.contains(t.file.path)) {
				updated.add(t);
			} else {
				inserted.add(t);
			}
		}

		if (updated.size() > 0) {
			SqlUpdate upd = new SqlUpdate("template_names", connProvider.get());
			upd.disableChangelog();
			for (Template t : updated) {
				upd.set("priority", priorities.get(t));
				upd.condition("template", t.file.path);
				upd.addBatch();
			}
			upd.update();
		}

		if (inserted.size() > 0) {
			SqlUpdate ins = new SqlUpdate("template_names", connProvider.get());
			ins.disableChangelog();
			for (Template t : inserted) {
				ins.set("name", t.file.name);
				ins.set("template", t.file.path);
				ins.set("priority", priorities.get(t));
				ins.set("type", t.file.type);
				ins.addBatch();
			}
			ins.insert();
		}

		// All separator rows of this type are deleted and then inserted again with their new
		// priorities, so separators get new ids after every reorder.
		SqlUpdate upd = new SqlUpdate("template_names", connProvider.get());
		upd.disableChangelog();
		upd.condition("template", "-");
		upd.condition("type", type);
		upd.delete();

		if (separators.size() > 0) {
			SqlUpdate ins = new SqlUpdate("template_names", connProvider.get());
			ins.disableChangelog();
			for (Separator sep : separators) {
				ins.set("template", "-");
				ins.set("priority", priorities.get(sep));
				ins.set("type", type);
				ins.addBatch();
			}
			ins.insert();
		}
	}

	/**
	 * Adds a template_names row with only name, path and type. saveTemplateTouroperators uses the
	 * result as the template's id.
	 */
	public int insert(Template template) throws SQLException {
		final SqlUpdate upd = new SqlUpdate("template_names", connProvider.get());
		upd.set("name", template.file.name);
		upd.set("template", template.file.path);
		upd.set("type", template.file.type);
		return upd.inserted();
	}

	/**
	 * Writes every editable field to the template_names row matched by path through sync.
	 */
	public void save(Template template) throws SQLException {
		final SqlUpdate upd = new SqlUpdate("template_names", connProvider.get());
		upd.set("hidden", template.hidden);
		upd.set("name", template.file.name);
		upd.set("template", template.file.path);
		upd.set("type", template.file.type);
		upd.set("name_template", template.nameTemplate);
		upd.set("doc_title_template", template.docTitleTemplate);
		upd.set("use_digital_signature", template.useDigitalSignature);
		upd.condition("template", template.file.path);
		upd.sync();
	}

	/**
	 * If the custom file is missing, it is first created from the standard template and the row is
	 * replaced before the file is opened; if that creation fails, nothing is opened.
	 */
	public void edit(Template template, TemplateTable table) {
		if (template.existsCustomTemplateFile()) {
			openFile(template, table);
		} else {
			createCustomTemplateFile(template).ifPresent(t -> {
				table.replaceRow(template, t);
				openFile(template, table);
			});
		}
	}

	/**
	 * In draft mode, the draft is first copied over the custom file and then deleted. If the
	 * delete fails, the user is asked to close the file and null is returned, with the custom file
	 * already overwritten. The file bytes, their MD5, the file time and the current time are then
	 * written to templates. The template_names entry is written in the same transaction. On a
	 * database or file error, the error is shown and the unchanged template is returned.
	 */
	public Template publish(Template template) {
		try {
			File file = template.customFile();
			if (ReportUtils.shouldUseDraft() && template.draftFile().exists()) {
				copy(template.draftFile(), file);
				if (!template.draftFile().delete()) {
					Dialogs.message("Перед публикацией закройте отредактированный файл шаблона", null);
					return null;
				}
			}
			byte[] f = Files.toByteArray(file);
			String md5 = md5(f);
			Timestamp last = new Timestamp(file.lastModified());
			Datetime publishedOn = Datetime.now();
			Conn conn = connProvider.get();
			try {
				conn.begin();
				int id = getTemplateId(template, conn);

				SqlUpdate templates = new SqlUpdate("templates", conn);
				templates.disableChangelog();
				templates.set("file", f);
				templates.set("filename", template.file.path);
				templates.set("last_update", last);
				templates.set("published_on", publishedOn);
				templates.set("md5", md5);
				// getTemplateId finds any existing templates row for this path, so republishing
				// updates that row instead of adding a second one.
				if (id > 0) {
					templates.condition("id", id);
					templates.update();
				} else {
					templates.insert();
				}

				SqlUpdate templateNames = new SqlUpdate("template_names", conn);
				templateNames.disableChangelog();
				templateNames.set("name", template.file.name);
				templateNames.set("template", template.file.path);
				templateNames.set("type", template.file.type);
				templateNames.condition("template", template.file.path);
				templateNames.upsert();
				conn.commit();
				return new Template(template.id, template.file, template.standard, template.custom, template.hidden,
						template.lastUpdate, publishedOn, template.nameTemplate, template.docTitleTemplate,
						template.useDigitalSignature);
			} finally {
				// Runs on success and on failure, so the connection leaves this method with
				// auto-commit restored.
				conn.restoreAutoCommit();
			}

		} catch (SQLException | IOException e) {
			Log.write(e);
			infoLabel.showError("Ошибка при публикации шаблона: " + e.getMessage());
		}
		return template;
	}

	/**
	 * publish treats a result above zero as an existing row.
	 */
	private int getTemplateId(Template template, Conn conn) throws SQLException {
		SqlSelect q = new SqlSelect("templates", conn);
		q.select("id");
		q.condition("filename", template.file.path);
		return q.getInt("id");
	}

	/**
	 * Produces lowercase hex, two characters per byte, which gives 32 characters for MD5. Masking
	 * with 0xff turns a byte of -1 into 255, which becomes "ff". A byte of 10 gives "a", which is
	 * padded to "0a".
	 */
	private static String md5(byte[] buffer) {
		byte[] digest;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			digest = md.digest(buffer);
		} catch (NoSuchAlgorithmException e) {
			util.Log.write(e);
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			String st2 = Integer.toHexString(b & 0xff);
			if (st2.length() == 1) {
				sb.append('0');
			}
			sb.append(st2);
		}
		return sb.toString();
	}

	/**
	 * Does nothing when no custom file exists. Otherwise it opens Windows Explorer with the draft
	 * selected if one exists, or else the custom file.
	 */
	public void openDirWithTemplate(Template template) {
		if (!template.existsCustomTemplateFile()) {
			return;
		}
		final String path;
		if (ReportUtils.shouldUseDraft() && template.draftFile().exists()) {
			path = template.getDraftPath();
		} else {
			path = template.getCustomPath();
		}
		String filename = new File(AppParams.dataDir(), path).getAbsolutePath();
		try {
			new ProcessBuilder("explorer.exe", "/n,/select,", "\"" + filename + "\"").start();
		} catch (IOException e) {
			Log.write(e);
			infoLabel.showError("Ошибка при запуске программы Проводник");
		}
	}

	public void fireTemplateChanged() throws SQLException {
		SystemEvents.post(6, connProvider.get());
	}

	/**
	 * Builds a candidate path from group 1, the version, a dot and the extension group. It uses
	 * cloneTemplatePattern when the path already matches it, and templatePattern otherwise. If a
	 * local custom file exists at that candidate path, it recurses with the candidate and version
	 * plus one. The first free version is returned. A path matching neither pattern returns the
	 * version unchanged.
	 */
	public int findCloneVersion(String path, int version) {
		Matcher m = cloneTemplatePattern.matcher(path);
		if (m.matches()) {
			String newPath = m.group(1) + version + "." + m.group(3);
			File newFile = new File(AppParams.dataDir(), ReportUtils.getCustomTemplatePath(newPath));
			if (newFile.exists()) {
				return findCloneVersion(newPath, version + 1);
			}
		} else {
			m = templatePattern.matcher(path);
			if (m.matches()) {
				String newPath = m.group(1) + version + "." + m.group(2);
				File newFile = new File(AppParams.dataDir(), ReportUtils.getCustomTemplatePath(newPath));
				if (newFile.exists()) {
					return findCloneVersion(newPath, version + 1);
				}
			}
		}
		return version;
	}

	/**
	 * Replaces everything after the last '#' with the version, or appends " #" and the version.
	 * For example, "Act" with 3 gives "Act #3", and "Act #2" with 3 also gives "Act #3".
	 */
	public String getCloneName(String name, int version) {
		if (name.contains("#")) {
			return name.substring(0, name.lastIndexOf("#") + 1) + version;
		} else {
			return name + " #" + version;
		}
	}

	/**
	 * An empty name cancels. With a positive version, the current custom file is copied to the
	 * clone, or the standard template is copied when the version is 2 and no custom file exists.
	 * In every other case where the custom file is missing, nothing is created. With version 0 or
	 * below, the clone is only saved and then edited, which creates its file from the standard
	 * template.
	 */
	public void makeCloneWithName(Template template, String newName, int version, TemplateTable table) {
		if ("".equals(newName)) {
			return;
		}
		try {
			Template newTemplate = template.createClone(newName, version);

			if (version > 0) {
				File customFile = new File(AppParams.dataDir(), template.getCustomPath());
				boolean copyStandard = version == 2 && !customFile.exists();
				if (copyStandard || customFile.exists()) {
					File newFile = newTemplate.customFile();
					createParentDirs(newFile);
					if (copyStandard) {
						FileUtils.writeStreamToFile(ReportUtils.getStandardTemplateInputStream(template.getPath()),
								newFile);
					} else if (customFile.exists()) {
						copy(customFile, newFile);
					}
					// The row is saved, added and opened only if the copy actually produced the
					// file.
					if (newFile.exists()) {
						save(newTemplate);
						table.addAndSelectRow(newTemplate);
						openFile(newTemplate, table);
					}
				}
			} else {
				save(newTemplate);
				edit(newTemplate, table);
			}
		} catch (IOException e) {
			Log.write(e);
			infoLabel.showError($("error.copy"));
		} catch (SQLException e) {
			Log.write(e);
			infoLabel.showError($("error.save"));
		}
	}

	/**
	 * An id of 0 means the separator was never stored, so there is no row to delete.
	 */
	private void removeSeparator(Separator separator) throws SQLException {
		if (separator.id != 0) {
			SqlUpdate upd = new SqlUpdate("template_names", connProvider.get());
			upd.condition("id", separator.id);
			upd.delete();
		}
	}

	private void removeTemplateName(Template template) throws SQLException {
		SqlUpdate upd = new SqlUpdate("template_names", connProvider.get());
		upd.condition("template", template.file.path);
		upd.delete();
	}

	/**
	 * Shows the error to the user and still rethrows it, so removeTemplate stops and reports
	 * failure.
	 */
	private void removeCustomTemplateFromDB(String path) throws SQLException {
		try {
			SqlUpdate upd = new SqlUpdate("templates", connProvider.get());
			upd.condition("filename", path);
			upd.delete();
		} catch (SQLException e1) {
			infoLabel.showError("Ошибка при удалении опубликованного шаблона: " + e1.getMessage());
			throw e1;
		}
	}

	/**
	 * For a real template, the steps run in order: the local files are archived, then the
	 * template_names row is deleted, then the published row is deleted. The table row is removed
	 * and true is returned only if every step succeeds.
	 */
	public boolean removeTemplate(Template template, TemplateTable table) {

		try {
			if (template instanceof Separator) {
				removeSeparator((Separator) template);
			} else {
				archiveTemplateFile(template);
				removeTemplateName(template);
				removeCustomTemplateFromDB(template.file.path);
			}
			table.removeRowAndAdjustSelection(template);
			fireTemplateChanged();
			return true;
		} catch (IOException e) {
			Log.write(e);
			infoLabel.showError("Не удалось удалить файл: " + e.getMessage());
		} catch (SQLException e) {
			Log.write(e);
		}
		return false;
	}

	/**
	 * Moves the custom file into the archive directory under the same file name. The md5 sidecar
	 * and any draft are deleted without being archived. The sidecar path is computed even when the
	 * custom file is absent.
	 */
	public void archiveTemplateFile(Template template) throws IOException {
		File file = template.customFile();
		if (file.exists()) {
			File archived = new File(templateArchiveDir(), file.getName());
			createParentDirs(archived);
			Files.move(file, archived);
		}
		File md5File = md5File(file);
		if (md5File.exists()) {
			md5File.delete();
		}
		File draftFile = template.draftFile();
		if (draftFile.exists()) {
			draftFile.delete();
		}
	}

	/**
	 * Copies a chosen file into the custom template folder for the type. Picking the file already
	 * in place is ignored; the path comparison is case-insensitive. When a file with that name
	 * exists, the user chooses to replace it, to create a numbered copy, or to cancel. A plain new
	 * file is added to the table without a template_names row.
	 */
	public void addTemplate(File selectedFile, PrintTemplateType type, TemplateTable table, Runnable reselect) {
		String baseName = selectedFile.getName();
		String path = customTemplatePath(type, baseName);
		File destinationFile = new File(AppParams.dataDir(), ReportUtils.getCustomTemplatePath(path));
		if (selectedFile.getAbsolutePath().toLowerCase().equals(destinationFile.getAbsolutePath().toLowerCase())) {
			return;
		}
		try {
			createParentDirs(destinationFile);
			if (destinationFile.exists()) {
				String replace = "Заменить";
				String copy = "Создать копию";
				String answer = Messenger.ask(
						"Файл шаблона с название" + "м " + baseName + " уже существует.", replace,
								copy, "Отмена", table);
				if (replace.equals(answer)) {
					TemplateFile file = new TemplateFile(path, baseName, type);
					// A Template is built for the path so that archiveTemplateFile moves the old
					// file away and removes its sidecar and draft before the new copy lands.
					Template fake = new Template(0, file, false, true, false, Datetime.now(), null, "", "", false);
					archiveTemplateFile(fake);
					copy(selectedFile, destinationFile);
					findAndUpdateRow(type, destinationFile, table);
				} else if (copy.equals(answer)) {
					// Version numbering starts at 2. For act.docx, if act2.docx is free, the copy
					// is act2.docx and its display name gets " #2".
					int ver = findCloneVersion(customTemplatePath(type, baseName), 2);
					String newFileName = FileUtils.getFileNameNoExt(baseName) + ver + "." + FileUtils.getExt(baseName);
					String newPath = customTemplatePath(type, newFileName);
					File newFile = new File(destinationFile.getParentFile(), newFileName);
					copy(selectedFile, newFile);
					String name = getCloneName(extractName(baseName), ver);
					Datetime lastUpdate = new Datetime(newFile.lastModified());
					Template t = new Template(0, new TemplateFile(newPath, name, type), false, true, false, lastUpdate,
							null, "", "", false);
					table.addAndSelectRow(t);
					save(t);
				}
			} else {
				copy(selectedFile, destinationFile);
				String newPath = customTemplatePath(type, baseName);
				Datetime lastUpdate = new Datetime(destinationFile.lastModified());
				table.addAndSelectRow(new Template(0, new TemplateFile(newPath, extractName(newPath), type), false, true,
						false, lastUpdate, null, "", "", false));
				reselect.run();
			}

		} catch (IOException e) {
			infoLabel.showError($("error.copy"));
			Log.write(e);
		} catch (SQLException e) {
			Log.write(e);
		}
	}

	private Optional<Template> findTemplateRow(String path, TemplateTable table) {
		for (Template t : table) {
			if (t.file.path.equals(path)) {
				return Optional.of(t);
			}
		}
		return Optional.empty();
	}

	/**
	 * Only the row's lastUpdate changes, to the new file's modification time; a path with no row
	 * in the table is ignored.
	 */
	private void findAndUpdateRow(PrintTemplateType type, File file, TemplateTable table) {
		String path = customTemplatePath(type, file.getName());
		findTemplateRow(path, table).ifPresent(old -> {
			Template updated = new Template(old.id, old.file, old.standard, old.custom, old.hidden,
					new Datetime(file.lastModified()), old.publishedOn, old.nameTemplate, old.docTitleTemplate,
					old.useDigitalSignature);
			table.replaceRow(old, updated);
			table.selectRow(updated);
		});
	}

	/**
	 * Matches the end of the file name against each entry in TEMPLATE_EXTS, ignoring case.
	 */
	private boolean isTemplateFile(File file) {
		return TEMPLATE_EXTS.stream().anyMatch(e -> file.getName().toLowerCase().endsWith(e));
	}

	public void addTemplate(PrintTemplateType type, TemplateTable table, Runnable reselect) {
		// The filter only limits what the chooser lists, so the existence and extension checks
		// below still run on the returned file.
		final Optional<File> mayBeFile = FileUtil.selectFile("Выберите файл шаблона", "last-template-dir", table,
				new FileFilter() {
					@Override
					public boolean accept(File f) {
						return f.isDirectory() || isTemplateFile(f);
					}

					@Override
					public String getDescription() {
						return "Файлы шаблонов (DOCX, XLS)";
					}
				});
		if (mayBeFile.isPresent()) {
			File selectedFile = mayBeFile.get();
			if (selectedFile.exists()) {
				if (isTemplateFile(selectedFile)) {
					addTemplate(selectedFile, type, table, reselect);
				} else {
					infoLabel.showError("Выбранный файл не является файлом шаблона (XLS или DOCX)");
				}
			} else {
				infoLabel.showError("Файл не найден");
			}
		}
	}

	/**
	 * Dropped files are added one by one through addTemplate. A row drag computes the new order,
	 * stores it with reorder and only then swaps the rows in the table. If the database write
	 * fails, the table keeps its old order.
	 */
	public void installFileDropAndOrdering(PrintTemplateType type, TemplateTable table, Runnable reselect) {
		Border originalBorder = Swing.installDropTargetBorder(table);
		OrderingTableDropListener.install(table,
				new FileDrop(table.getScrollPane(), originalBorder, TEMPLATE_EXTS, false, list -> {
					list.forEach(file -> addTemplate(file, type, table, reselect));
				}).getDropListener(), (from, to) -> {
					List<Template> newRows = Lists.newArrayList(table.getRows());
					Template moved = newRows.remove(from);
					newRows.add(to, moved);
					try {
						reorder(newRows);
						reselect.run();
						fireTemplateChanged();
						TableUtils.swap(from, to, table);
					} catch (SQLException e) {
						Log.write(e);
						infoLabel.showError("Ошибка при переупорядочивании: " + e.getMessage());
					}
				});
	}

	public void rename(Template template, TemplateTable table, Runnable reselect) {
		Dialogs.inputString("Введите новое название шаблона", template.file.name, table, newName -> {
			rename(template, newName, table, reselect);
		});
	}

	/**
	 * An empty name cancels. Only the display name changes; the path, and so the file on disk,
	 * stays the same.
	 */
	private void rename(Template template, String newName, TemplateTable table, Runnable reselect) {
		if (newName.isEmpty()) {
			return;
		}
		saveTemplate(
				new Template(template.id, new TemplateFile(template.file.path, newName, template.file.type),
						template.standard, template.custom, template.hidden, template.lastUpdate, template.publishedOn,
						template.nameTemplate, template.docTitleTemplate, template.useDigitalSignature),
				template, table, reselect);
	}

	/**
	 * The table is changed only after the database save succeeds.
	 */
	public void saveTemplate(Template updated, Template old, TemplateTable table, Runnable reselect) {
		try {
			save(updated);
			table.replaceRow(old, updated);
			reselect.run();
			fireTemplateChanged();
		} catch (SQLException e) {
			Log.write(e);
			infoLabel.showError("error.save");
		}
	}

	public void hide(Template template) {
		setHidden(true, template);
	}

	public void unhide(Template template) {
		setHidden(false, template);
	}

	/**
	 * Only the database row is updated; replacing the table row is left to the caller.
	 */
	private void setHidden(boolean hidden, Template template) {
		Template newTemplate = template.updateHidden(hidden);
		try {
			save(newTemplate);
			fireTemplateChanged();
		} catch (SQLException e) {
			Log.write(e);
			infoLabel.showError("error.save");
		}

	}

	/**
	 * Reads the lanbevio ids linked to the template through its path. If the requested list and
	 * the stored set are both empty, nothing is written. Otherwise the template_names row is
	 * looked up and inserted if missing. The links are then brought in line with the requested
	 * set.
	 */
	public void saveTemplateTouroperators(Template template, List<Lanbevio> touroperators, Conn conn)
			throws SQLException {
		SqlSelect q = new SqlSelect("template_touroperators", conn);
		q.select("lanbevio");
		q.condition("template.template", template.file.path);
		Set<Integer> existing = ImmutableSet.copyOf(q.getIntList("lanbevio"));
		if (!touroperators.isEmpty() || !existing.isEmpty()) {
			q = new SqlSelect("template_names", conn);
			q.select("id");
			q.condition("template", template.file.path);
			int templateId = q.getInt("id");
			if (templateId == 0) {
				templateId = insert(template);
			}
			checkArgument(templateId != 0);
			syncTemplateTouroperators(templateId,
					touroperators.stream().map(Lanbevio::getId).collect(Collectors.toSet()), existing, conn);
			fireTemplateChanged();
		}
	}

	private void syncTemplateTouroperators(int templateId, Set<Integer> toOperatorIds, Set<Integer> existing,
			Conn conn) throws SQLException {
		// diff holds ids to add and diff2 ids to remove. For example, requested {1, 2} against
		// stored {2, 3} inserts 1 and deletes 3, leaving 2 untouched.
		Set<Integer> diff = Sets.difference(toOperatorIds, existing);
		Set<Integer> diff2 = Sets.difference(existing, toOperatorIds);
		if (!diff.isEmpty()) {
			SqlUpdate ins = new SqlUpdate("template_touroperators", conn);
			for (int to : diff) {
				ins.set("template", templateId);
				ins.set("lanbevio", to);
				ins.addBatch();
			}
			ins.insert();
		}
		if (!diff2.isEmpty()) {
			SqlUpdate del = new SqlUpdate("template_touroperators", conn);
			for (int to : diff2) {
				del.condition("template", templateId);
				del.condition("lanbevio", to);
				del.addBatch();
			}
			del.delete();
		}
	}

	/**
	 * Does nothing when no published row exists for the path. Otherwise it writes the stored bytes
	 * to the local custom file. If the row has no MD5, one is computed from the written file and
	 * stored back. It then writes a sidecar holding the MD5 and the file length on two lines with
	 * no trailing newline, which is the shape crcMatches expects.
	 */
	public static void downloadTemplate(String path, Conn conn) throws SQLException, IOException {
		SqlSelect q = new SqlSelect("templates", conn);
		q.select("file");
		q.select("md5");
		q.condition("filename", path);

		if (q.next()) {
			String md5 = q.getString("md5");
			File localFile = customTemplateFile(path);
			downloadTemplate(localFile, q);
			if (md5.isEmpty()) {
				md5 = md5(Files.toByteArray(localFile));
				updateTemplateMd5InDb(path, md5, conn);
			}
			File md5FileName = md5File(localFile);
			createParentDirs(md5FileName);
			Files.write(md5 + "\n" + localFile.length(), md5FileName, ISO_8859_1);
		}
	}

	/**
	 * The caller must already have moved q onto a row with next(); the file column of that row is
	 * streamed to disk.
	 */
	public static void downloadTemplate(File file, SqlSelect q) throws IOException, SQLException {
		createParentDirs(file);
		try (InputStream input = q.getInputStream("file")) {
			try (FileOutputStream out = new FileOutputStream(file)) {
				ByteStreams.copy(input, out);
			}
		}
	}

	public static void removeLocalTemplateFile(String path) {
		File file = customTemplateFile(path);
		if (file.exists()) {
			file.delete();
		}
		removeMd5(file);
	}

	private static void removeMd5(File file) {
		File md5File = md5File(file);
		if (md5File.exists()) {
			md5File.delete();
		}
	}

	// holds the md5 and the size of the local copy, one per line
	private static File md5File(File file) {
		File parent = file.getParentFile();
		return new File(parent, "md5/" + file.getName() + ".md5");
	}

	/**
	 * Holds the hash and size parsed from a sidecar, for comparison in crcMatches.
	 */
	private static class FileCrc {

		public final String md5;
		public final long size;

		public FileCrc(String md5, long size) {
			this.md5 = md5;
			this.size = size;
		}
	}

	/**
	 * Runs only when drafts are enabled and a published row exists. A row that uses the standard
	 * template removes the local copy. Otherwise the template is downloaded again when the stored
	 * MD5 is empty, the local file is missing or the sidecar no longer matches.
	 */
	public static void check(String path, Conn conn) throws SQLException, IOException {

		if (!shouldUseDraft()) {
			return;
		}

		SqlSelect q = new SqlSelect("templates", conn);
		q.select("md5");
		q.select("use_standard");
		q.condition("filename", path);
		if (q.next()) {
			boolean useStandard = q.getBoolean("use_standard");
			if (useStandard) {
				removeLocalTemplateFile(path);
			} else {
				String md5 = q.getString("md5");
				if (md5.isEmpty()) {
					downloadTemplate(path, conn);
				} else {
					File file = customTemplateFile(path);
					if (!file.exists() || !crcMatches(file, md5)) {
						downloadTemplate(path, conn);
					}
				}
			}
		}
	}

	/**
	 * Compares the sidecar's hash with the database hash and the sidecar's size with the current
	 * file length; the file itself is not hashed.
	 */
	private static boolean crcMatches(File file, String md5) throws IOException {
		Optional<FileCrc> stored = Optional.empty();
		File md5File = md5File(file);
		if (md5File.exists()) {
			String s = Files.toString(md5File, ISO_8859_1);
			if (!s.isEmpty()) {
				List<String> splitted = Splitter.on('\n').splitToList(s);
				// The sidecar must be exactly two lines with a digits-only second line. A trailing
				// newline would make three parts and count as a mismatch, forcing a new download.
				if (splitted.size() == 2 && CharMatcher.digit().matchesAllOf(splitted.get(1))) {
					String md5Stored = splitted.get(0);
					long size = Long.parseLong(splitted.get(1));
					stored = Optional.of(new FileCrc(md5Stored, size));
				}
			}
		}
		return stored.map(e -> e.md5.equals(md5) && e.size == file.length()).orElse(false);
	}

	private static void updateTemplateMd5InDb(String path, String md5, Conn conn) throws SQLException {
		// The MD5 is written back only when the local file exists.
		if (customTemplateFile(path).exists()) {
			SqlUpdate q = new SqlUpdate("templates", conn);
			q.disableChangelog();
			q.set("md5", md5);
			q.condition("filename", path);
			q.update();
		}
	}
}
