/*
 * A single startup in @BeforeAll serves both tests. It runs the application's main on a fresh
 * temporary data directory and polls until the first-run form opens. It then drives that form on
 * the event dispatch thread and waits for the main form. Both tests then rely on the database and
 * configuration this setup leaves behind.
 */
package core.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import base.backup.BackupConfiguration;
import base.backup.BackupProcess;
import common.db.Conn;
import common.db.SqlSelect;
import db.DBConfigurations;
import forms.FormManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start-up path on an empty data dir: the program opens its first-run form; single-user setup
 * builds the embedded database through the program's own installer, and the main window opens.
 * The backup then runs on that database.
 */
class FirstRunTest {

	static Path dataDir;

	@BeforeAll
	static void firstRunIntoAnEmptyDataDir() throws Exception {
		dataDir = Files.createTempDirectory("first-run");
		// Loads and initialises the application class before main is called.
		Class.forName("tourism.TourfxApplication");
		tourism.TourfxApplication.main(new String[] {"--data-dir=" + dataDir});

		// The form opens some time after main returns, so it is found by polling the open forms
		// for the first AbstractFirstRunForm.
		AbstractFirstRunForm firstRun = waitFor(() -> FormManager.self().getOpenedForms().stream()
				.filter(AbstractFirstRunForm.class::isInstance).map(AbstractFirstRunForm.class::cast).findFirst());
		// invokeAndWait runs these Swing calls on the event dispatch thread and blocks until they
		// finish; single-user mode is chosen before the fields are filled and the database is
		// created.
		SwingUtilities.invokeAndWait(() -> {
			firstRun.singleUser();
			firstRun.user.setText("Иванов");
			firstRun.company.setText("Агентство");
			firstRun.createLocalDatabase();
		});
		// The result is discarded; the call only waits until the main window exists, so the tests
		// start after setup has finished.
		waitFor(() -> Optional.ofNullable(FormManager.self().getMainForm()));
	}

	@Test
	void singleUserSetupCreatesTheDatabaseWithTheAgencyAndItsAdministrator() throws Exception {
		assertTrue(dataDir.resolve("config/db.properties").toFile().exists());
		try (Conn conn = Conn.create()) {
			SqlSelect configuration = new SqlSelect("configuration", conn);
			configuration.select("company_name");
			assertTrue(configuration.next());
			assertEquals("Агентство", configuration.getString("company_name"));

			SqlSelect users = new SqlSelect("users", conn);
			users.select("name");
			// The user with id 1 must carry the name typed into the first-run form.
			users.condition("id", 1);
			assertTrue(users.next());
			assertEquals("Иванов", users.getString("name"));

			SqlSelect roles = new SqlSelect("roles", conn);
			roles.condition("name", "Администратор");
			assertTrue(roles.notEmpty());
		}
	}

	@Test
	void backupZipsTheEmbeddedDatabase() throws Exception {
		String backupDir = dataDir.resolve("my-backups").toString();
		new File(backupDir).mkdirs();
		// The backup is written into a fresh directory under the data dir, so the path-prefix
		// check proves the configured target was used.
		File zip = new BackupProcess(BackupConfiguration.create(DBConfigurations.getCurrent(), backupDir)).backup().get();
		assertTrue(zip.getPath().startsWith(backupDir));
		try (ZipFile entries = new ZipFile(zip)) {
			assertTrue(entries.size() > 0);
		}
	}

	/**
	 * Polls at most 240 times, sleeping 250 ms between tries, so it waits about 60 seconds before
	 * the AssertionError fails the setup.
	 */
	private static <T> T waitFor(Supplier<Optional<T>> probe) throws InterruptedException {
		for (int i = 0; i < 240; i++) {
			Optional<T> value = probe.get();
			if (value.isPresent()) {
				return value.get();
			}
			Thread.sleep(250);
		}
		throw new AssertionError("timed out");
	}
}
