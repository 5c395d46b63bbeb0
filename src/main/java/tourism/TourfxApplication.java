/*
 * Sets up startup and shutdown for the agent application: static names, event listeners, default
 * database settings per database type, choice of update address, and first-run handling.
 * CachedCatalogs keeps catalog tables in memory and reloads a table when a form for it reports a
 * change; three seconds later it posts event 9 with the table name. cachedListProvider answers
 * lookups from that cache. The constructor subscribes the configuration, access control, print
 * items and order properties to numbered system events, including event 1, which the configuration
 * form posts after saving.
 */
package tourism;

import agent.Agent;
import agent.TourfxApp;
import agent.TourfxAppState;
import agent.conf.SupportedCountry;

import bl.BL;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import common.app.App;
import common.base.AppParams;
import common.base.Guid;
import common.base.dict.DictCore;
import common.base.util.FileUtils;
import common.base.util.Locales;
import common.base.util.SystemUtils;
import common.db.Conn;
import common.db.DatabaseType;
import common.db.DbParams;
import common.swing.util.Swing;

import config.ProgramInfo;

import core.AbstractApplication;
import core.AppCore;
import core.CachedList;
import core.CachedListProvider;
import core.CachedLists;
import core.KernelApplication;
import core.model.Role;
import core.model.User;
import core.utils.SystemEventListener;
import core.utils.SystemEvents;

import forms.FormContext;
import forms.FormManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import order.OrderProperties;
import order.output.OrderPrintItems;

import tourism.dao.UserDao;

import util.FileUtil;
import util.Log;

public class TourfxApplication extends AbstractApplication implements KernelApplication {

	private static final String TOURFX_UPDATE_URL_BASE = "https://updates.example/agent/update/";
	private static final String TOURFX_UPDATE_URL = "https://updates.example/agent/update/8u40/";
	private static final String TOURFX_PRO_UPDATE_URL = "https://updates.example/agent/update/pro/";
	private static final String TOURFX_MAC_UPDATE_URL = "https://updates.example/agent/update/mac/";
	
	private static class CachedCatalogs extends CachedLists implements SystemEventListener {
		
		public CachedCatalogs() {
			// Each form event that names a cached table reloads that table here, then posts event
			// 9 three seconds later on a new connection that closes after posting.
			FormManager.self().addFormListener(e -> {
				String tableName = e.getObjectName();
				if (isCached(tableName)) {
					reload(tableName);
					AppCore.scheduledService().executeInSeconds(() -> {
						try {
							try (Conn c = Conn.create()) {
								SystemEvents.post(9, tableName, c);
							}
						} catch (SQLException e1) {
							Log.write(e1);
						}
					}, 3);
				}
			});
		}
		
		@Override
		public void systemEventReceived(String tableName) {
			reload(tableName);
		}
	}
	
	private final CachedCatalogs cachedCatalogs = new CachedCatalogs();
	/**
	 * Maps a meta class to its table name; an uncached table yields an empty Optional.
	 */
	private final CachedListProvider cachedListProvider = (metaClass) -> {
		String tableName = App.dbMeta(metaClass).tableName();
		return cachedCatalogs.isCached(tableName) ? Optional.of(cachedCatalogs.get(tableName)) : Optional.empty();
	};
	
	@Override
	public CachedListProvider getCachedListProvider() {
		return cachedListProvider;
	}

	static {
		// Runs once when the class loads, setting the inherited static names before any instance
		// exists.
		appClass = TourfxApplication.class;
		appName = "tourfx-agent";
		BASE_CONF = "agent";
	}

	public static TourfxApplication getApplication() {
		return (TourfxApplication) AbstractApplication.getInstance();
	}

	public TourfxApplication() {
		systemEvents.addListener(1, configuration);
		systemEvents.addListener(4, c -> { loadAccessControl(); });
		systemEvents.addListener(6, OrderPrintItems.SELF);
		systemEvents.addListener(3, OrderProperties.SELF);
		DictCore.setCommonModules("tourism");
	}

	@Override
	protected ProgramInfo createProgramInfo() {
		return new ProgramInfo(
				"tourfx",
				"tourfx.jar",
				"tourfx.exe",
				"tourism.MainForm",
				"tourism.TourfxApplication");
	}

	@Override
	protected TourfxConfiguration createConfiguration() {
		return new TourfxConfiguration();
	}

	@Override
	protected void initialize(String[] args) {
		removeTempFiles();
		App.init(new TourfxApp());	
	}
	
	private void removeTempFiles() {
		ScheduledExecutorService s = Executors.newSingleThreadScheduledExecutor();
		// The temp folder is cleaned five seconds after startup; shutdown still lets that delayed
		// task run and then releases the thread.
		s.schedule(() -> FileUtils.cleanDirectory(new File(AppParams.dataDir(), "temp")), 5, TimeUnit.SECONDS);
		s.shutdown();
	}
	
	@Override
	protected void runFirstTime() {
		FormManager.open("first_run", new FormContext(this));
	}

	@Override
	public void setLocalUser(Conn c) {
		// Fallback user with id 1, an empty name, a fresh Guid and the Manager role, used when
		// user 1 is absent or loading it fails.
		Supplier<User> notLogged = () -> new User(1, "", Guid.gen(), Role.Manager, Collections.emptySet(), 1);
		User u;
		try {
			u = new UserDao().load(1, c).orElseGet(notLogged);
		} catch (SQLException e) {
			Log.write(e);
			u = notLogged.get();
		}
		// Whichever user is used, it is given the Administrator and Manager roles.
		BL.self().setUser(u.withRoles(ImmutableList.of(Role.Administrator, Role.Manager)));		
	}

	@Override
	protected void end() {
		deleteTempFiles();
		// Pending scheduled work is cancelled before the base shutdown is handed to Swing.runInSec
		// with a delay argument of 1.
		scheduledService.shutdownNow();
		Swing.runInSec(1, () -> {
			super.end();
		});
	}

	private void deleteTempFiles() {
		File dir = new File(getContext().getLocalStorage().getDirectory(), "temp");
		if (dir.exists()) {
			try {
				FileUtil.deleteDirectory(dir);
			} catch (IOException e) {}
		}
	}
	
	@Override
	public DbParams getDefaultDbParams(DatabaseType dbType) {
		// Only H2, MSSQL and MariaDB have defaults; any other type throws
		// IllegalArgumentException.
		switch(dbType) {		
		case H2: return new DbParams(dbType, "localhost", "agent", "agent", "<h2-password>");		
		case MSSQL: return new DbParams(dbType, "", "tourfx_agent", "tourfx_agent", "<db-password>");
		case MariaDB: return new DbParams(dbType, "", "tourfx_agent", "tourfx_agent", "<db-password>");
		default:
			throw new IllegalArgumentException("Default db conf is not implemented for " + dbType);
		}
	}
	
	@Override
	protected String getBaseUpdateUrl() {
		// Mac is checked first, so a Mac with a paid license still gets the Mac address.
		return SystemUtils.isMac() ? TOURFX_MAC_UPDATE_URL : (AppCore.hasPaidLicense() ? TOURFX_PRO_UPDATE_URL : TOURFX_UPDATE_URL);
	}

	@Override
	public void runApp() {
		if (isFirstTime()) {
			runFirstTime();
		} else {
			run();
		}
	}
	
	@Override
	protected void loadSettings(Conn c) {
		checkLocaleFile();
	}
	
	@Override
	protected void loadAppState(Conn c) throws SQLException {
		TourfxAppState appState = TourfxAppState.load(c);
		// The loaded state replaces the current one outright; the previous state is ignored.
		TourfxApp.updateState((TourfxAppState state) -> appState);
	}

	@Override
	protected void loadCachedLists(Conn c) throws SQLException {
		// Each cached catalog is filled from the given connection.
		for (CachedList cachedList : cachedCatalogs) {
			cachedList.preload(c);
		}
	}

	public void checkLocaleFile() {
		File file = Locales.localeFile();
		if (!file.exists()) {
			SupportedCountry country = Agent.country();
			// When no locale file exists and the country is not Russia, the country's locale
			// string is appended to a new file; for Russia no file is written.
			if (country != SupportedCountry.Russia) {
				try {
					Files.append(country.locale, file, Charsets.UTF_8);
					Log.info("Set locale " + country.locale, TourfxApplication.class);
				} catch(IOException e) {
					Log.write(e);
				}
			}
		}
	}
}
