/*
 * Swing dialog that lets the user choose a backup folder, start a backup and see when the newest
 * archive in that folder was made. init and open rescan the folder in a background worker and pick
 * the newest file named after the database with six-digit date and time groups. The timestamp of
 * that file is shown in relative or absolute form. runBackup hands a BackupConfiguration to a
 * BackupProcess, shows progress in the glass pane and refreshes the label from the returned file.
 * The folder is read from LocalConfiguration on init and written back, or removed, in beforeClose.
 */
package base.backup;

import base.Dict;

import common.base.date.DateUtils;
import common.base.date.Datetime;
import common.base.util.SystemUtils;
import common.db.Conn;
import common.swing.component.MyButton;
import common.swing.component.pathchooser.DirectoryChooser;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import config.LocalConfiguration;

import core.forms.Form;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

import util.Messenger;

import static base.Dict.$;
import static common.base.util.FileUtils.listFiles;
import static common.swing.form.FormBuilder.GLUE;
import static common.swing.form.FormBuilder.UNRELATED_GAP;
import static common.swing.util.MySwingWorker.exec;
import static java.util.regex.Pattern.quote;
import static util.Log.write;

public class BackupForm extends Form {

	/**
	 * Key under which the chosen folder is kept in LocalConfiguration between sessions.
	 */
	private static final String BACKUP_DIRECTORY = "backup-directory";
	/**
	 * Absolute format, used when the archive is more than one day away from now.
	 */
	private static final FastDateFormat df = FastDateFormat.getInstance("dd.MM.yyyy HH:mm");
	DirectoryChooser backupDirectory = new DirectoryChooser();
	private JLabel lastBackupDatetime = new JLabel("нет");
	private JButton showLastBackupButton = Swing.linkButton(Dict.$("show"), this::showLastBackup);
	private JButton checkLastBackupButton = Swing.linkButton(Dict.$("check"), this::checkLastBackup);
	/**
	 * Set after a backup fails with NonLocalhost; it makes beforeClose drop the stored folder
	 * instead of saving it.
	 */
	private boolean notLocalhost;

	@Override
	public JComponent build() {
		setTitle(Dict.$("backup"));
		MyButton button = buttonDict("backup.run", this::backup);
		FormBuilder builder = new FormBuilder("$label, $lcgap, $field");
		builder.field(label("backup.folder"), backupDirectory);
		builder.gapRow();
		builder.complexField(label("backup.last"),
				Swing.bold(lastBackupDatetime),
				UNRELATED_GAP,
				Swing.clipMinMargin(showLastBackupButton)
		);
		builder.separator();
		builder.panel(messenger.getLabel(), GLUE, button, UNRELATED_GAP, createCloseButton());
		return builder.getPanel();
	}

	/**
	 * Restores the saved folder as an absolute path, then registers the change listener so that
	 * every later edit rescans the folder. The first fill happens before the listener exists, so
	 * init rescans once itself.
	 */
	private void initBackupDirectory() {
		String dir = LocalConfiguration.getStringOpt(BACKUP_DIRECTORY).orElse("");
		if (!dir.isEmpty()) {
			File file = new File(dir);
			backupDirectory.setText(file.getAbsolutePath());
		}
		backupDirectory.onChange(s -> updateLastBackupInfo());
	}

	@Override
	public int getMinWidth() {
		return 450;
	}

	@Override
	public int getMinHeight() {
		return super.getMinHeight() + 3;
	}

	@Override
	public void init() {
		initBackupDirectory();
		updateLastBackupInfo();
	}

	/**
	 * Shows a placeholder and hides the show link, and reads the folder text on the calling
	 * thread. It then lists the files and parses the newest name in a background task, and the
	 * result arrives through the overload below.
	 */
	private void updateLastBackupInfo() {
		lastBackupDatetime.setText(Dict.$("backup.calculatingLast"));
		showLastBackupButton.setVisible(false);
		BackupConfiguration configuration = createConf();
		exec(() -> getLastBackupDatetime(getLastBackup(configuration), configuration))
				.onSuccess(this::updateLastBackupInfo);
	}

	/**
	 * An empty result, from a missing folder or no matching file, shows the absent text and keeps
	 * the show link hidden.
	 */
	private void updateLastBackupInfo(Optional<Datetime> dateTime) {
		String text = dateTime.map(this::getHumanReadableTime).orElse(Dict.$("backup.absent"));
		lastBackupDatetime.setText(text);
		showLastBackupButton.setVisible(dateTime.isPresent());
	}

	/**
	 * DateUtils.delta between the archive time and now picks a localized pattern: -1, 0 and 1 use
	 * the yesterday, today and tomorrow formats from Dict, and any other delta uses df.
	 */
	private String getHumanReadableTime(Date datetime) {
		switch (DateUtils.delta(datetime, Calendar.getInstance().getTime())) {
		case -1:
			return FastDateFormat.getInstance($("format.yesterday")).format(datetime);
		case 0:
			return FastDateFormat.getInstance($("format.today")).format(datetime);
		case 1:
			return FastDateFormat.getInstance($("format.tomorrow")).format(datetime);
		default:
			return df.format(datetime);
		}
	}

	private BackupConfiguration createConf() {
		// The folder text is trimmed, so a folder of only spaces counts as empty and getLastBackup
		// returns nothing.
		return BackupConfiguration.create(Conn.getConfiguration(), backupDirectory.getText().trim());
	}

	public void showLastBackup() {
		try {
			// Rescans on the calling thread, so it opens the newest file present now rather than
			// the one shown in the label.
			Optional<File> lastBackup = getLastBackup(createConf());
			if (lastBackup.isPresent())
				SystemUtils.openExplorer(lastBackup.get());
			else
				Messenger.error($("error.fileNotFound", ""), this);
		} catch (IOException e) {
			showErrorText($("error.cantOpenExplorer"));
		}
	}

	public void open() {
		updateLastBackupInfo();
		setVisible(true);
	}

	public void backup() {
		runBackup(createConf());
	}

	public void runBackup(BackupConfiguration configuration) {
		JButton button = new JButton($("cancel"));
		JLabel label = new JLabel($("backup.checkingConnection") + "...");
		Component component = Swing.showProgressPanelInGlassPane(
				new ComponentBar(GLUE, label, button, GLUE), getRootPane());
		// Stage events from the worker become label text: backup and zip each have their own text,
		// and any other value leaves only the dots.
		BackupProcess process = (BackupProcess) new BackupProcess(configuration)
				.onPropertyChange((name, o, n) -> {
					if ("stage".equals(name)) {
						String text = "";
						if ("backup".equals(n))
							text = $("backup.running");
						else if ("zip".equals(n))
							text = $("zipping");
						label.setText(text + "...");
					}
				})
				.onSuccess(file -> {
					// The returned Optional is parsed directly instead of rescanning the folder;
					// an empty result, as when the H2 backup reports failure, shows the absent
					// text.
					hideProgressPanel(component);
					updateLastBackupInfo(getLastBackupDatetime(file, configuration));
				})
				.onFailure(e -> {
					hideProgressPanel(component);
					// NonLocalhost gets its own message and is remembered for beforeClose; every
					// failure is also written to the log.
					if (e instanceof BackupException.NonLocalhost) {
						Messenger.error($("backup.notLocalhost"), this);
						notLocalhost = true;
					}
					else
						Messenger.error($("backup.error") + ":\n" + e.getMessage(), this);
					write(e);
				});
		button.addActionListener(e -> {
			// Cancel flags the worker, which checks the flag between database backups and before
			// zipping, and removes the progress panel at once.
			process.cancel(true);
			hideProgressPanel(component);
		});
		process.execute();
	}

	/**
	 * Puts the progress component back as the glass pane and hides it.
	 */
	private void hideProgressPanel(Component component) {
		this.getRootPane().setGlassPane(component);
		this.getRootPane().getGlassPane().setVisible(false);
	}

	@Override
	protected void beforeClose() {
		// An empty folder, or a server found not to be local, removes the saved key, so the next
		// session starts with no folder.
		String dir = backupDirectory.getText().trim();
		if (notLocalhost || dir.isEmpty())
			LocalConfiguration.delete(BACKUP_DIRECTORY);
		else
			LocalConfiguration.storeValue(BACKUP_DIRECTORY, dir);
	}

	/**
	 * Re-matches the file name and joins the two six-digit groups into a twelve-digit yyMMddHHmmss
	 * string. A parse error is logged and gives an empty result, as does a name that does not
	 * match.
	 */
	private Optional<Datetime> getLastBackupDatetime(Optional<File> lastBackup, BackupConfiguration conf) {
		return lastBackup.flatMap(file -> {
			Pattern p = createBackupFileRegex(conf);
			Matcher m = p.matcher(file.getName());
			if (m.find()) {
				String date = m.group(1);
				String time = m.group(2);
				SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
				try {
					return Optional.of(new Datetime(format.parse(date + time)));
				} catch (ParseException e) {
					Logger.getLogger(BackupForm.class).error("Datetime parsing error", e);
				}
			}
			return Optional.empty();
		});
	}

	/**
	 * Returns the matching file with the greatest date group, with ties broken by the time group.
	 * An empty folder text, a missing path or a path that is not a directory gives an empty
	 * result.
	 */
	private Optional<File> getLastBackup(BackupConfiguration conf) {
		if (conf.backupDir.isEmpty())
			return Optional.empty();
		Optional<File> lastBackup = Optional.empty();
		File backupDir = new File(conf.backupDir);
		if (backupDir.exists() && backupDir.isDirectory()) {
			String last = "";
			String lastTime = "";
			Pattern p = createBackupFileRegex(conf);
			for (File backup : listFiles(backupDir, (f -> !f.isDirectory() && p.matcher(f.getName()).matches()))) {
				Matcher m = p.matcher(backup.getName());
				if (m.find()) {
					String date = m.group(1);
					String time = m.group(2);
					// Six-digit groups compare as strings in numeric order, so for equal date
					// groups a time of 101500 beats 093000. Because of >=, a later-listed file
					// with an equal stamp replaces the earlier one.
					int cresult = date.compareTo(last);
					if (cresult >= 0) {
						if (cresult == 0)
							cresult = time.compareTo(lastTime);
						if (cresult >= 0) {
							last = date;
							lastTime = time;
							lastBackup = Optional.of(backup);
						}
					}

				}
			}
		}
		return lastBackup;
	}

	private Pattern createBackupFileRegex(BackupConfiguration conf) {
		// The database name is quoted so characters such as dots match literally; groups 1 and 2
		// are the date and time written by BackupProcess.getZipFile.
		return Pattern.compile(quote(conf.database) + "_(\\d{6})_(\\d{6})\\.zip");
	}

	public void checkLastBackup() {
		Optional<File> lastBackup = getLastBackup(createConf());
		if (lastBackup.isPresent())
			checkBackup(lastBackup.get());
		else
			Messenger.error($("error.fileNotFound", ""), this);
	}

	private void checkBackup(File lastBackup) {

	}

}
