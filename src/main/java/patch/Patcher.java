/*
 * Applies database patches declared by active modules in version order and records the highest one
 * applied. Each run rebuilds the registry from every active module's patches XML, reads the stored
 * patch version, creates each registered class by reflection, and executes only those newer than
 * the stored version on one shared connection. It stops at the first failure, then writes the last
 * successful version and the current time back as configuration parameters.
 */
package patch;

import bl.BL;
import bl.Version;

import com.google.common.collect.Lists;

import common.base.date.DateUtils;
import common.db.Conn;
import common.swing.Resources;

import config.Module;
import config.Schema;

import core.StateMessageConsumer;

import db.DBConfigurationUtils;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom2.Element;

import util.Log;
import util.xml.XmlUtils;

public class Patcher {

	/**
	 * Maps version to patch class name; null until the first register call and reset to null by
	 * unregisterAll.
	 */
	private Map<Version, String> patches;

	public static Patcher self = new Patcher();
	
	private static final Logger log = Logger.getLogger(Patcher.class);
	private static final String ERROR_MSG = "Ошибка при загрузке патча.";

	/**
	 * Добавение патча
	 * 
	 * @param version номер версии патча
	 * @param patchClass класс патча
	 */
	public void register(String version, String patchClass) {
		createPatches();
		// Registering an equal version again replaces the class given earlier.
		patches.put(new Version(version), patchClass);
	}
	
	private void createPatches() {
		if (patches == null) {
			patches = new HashMap<>();
		}
	}

	/**
	 * Удаление патчей
	 */
	public void unregisterAll() {
		patches = null;
	}
	
	private void loadPatches() {
		
		self.unregisterAll();
				
		for (Module module : BL.self().getModules().values()) {
			if (!module.isActive()) continue;
			
			InputStream modulePatches = Schema.class.getResourceAsStream(module.getSchemaPath("patches", "xml"));
			if (modulePatches != null) {
				for (Element patch : XmlUtils.rootChildren("patch", modulePatches)) {
					String patchVersion = patch.getAttributeValue("version");
					String patchClass = patch.getAttributeValue("class");
					self.register(patchVersion, patchClass);
				}
			}
		}
		
	}
	
	/**
	 * Выполнение патчей
	 */
	public void run(StateMessageConsumer stateConsumer) {
				
		loadPatches();
		
		// Stays null when no active module supplies a patch file with entries.
		if (patches == null) {
			return;
		}
		
		Conn conn = Conn.create();
		Version patchVersion = getPatchVersion(conn);
		List<Version> versions = Lists.newArrayList(patches.keySet());
		Collections.sort(versions);

		Version maxVersion = null;
		try {
			for (Version version : versions) {
				String patchClassName = patches.get(version);
				Patch patch = null;
				try {
					patch = (Patch) Class.forName(patchClassName).newInstance();
					patch.setVersion(version);
				} catch (InstantiationException ex) {
					Log.handleException(log, ex, ERROR_MSG);
				} catch (IllegalAccessException | ClassNotFoundException ex) {
					Log.handleException(log, ex);
				}
				// A class that cannot be loaded or created is logged and skipped; later patches
				// still run.
				if (patch == null) {
					continue;
				}
				// Example: stored 1.2 with patches 1.1, 1.3 and 1.4; 1.1 is skipped, 1.3 runs, and
				// if 1.4 fails the loop stops and 1.3 is saved, so 1.4 is tried again on the next
				// run.
				if (version.compareTo(patchVersion) > 0) {
					stateConsumer.updateMessage(Resources.getText("label.patching", Patcher.class, version.toString()));
					boolean success = runPatch(conn, patch);
					if (success) {
						maxVersion = version;
					} else {
						break;
					}
				}
			}
			// Nothing is written when no patch succeeded, so the stored version only moves
			// forward.
			if (maxVersion != null) {
				DBConfigurationUtils.setConfigParam(conn, "patch_version", maxVersion.toString());
				DBConfigurationUtils.setConfigParam(conn, "patch_datetime", DateUtils.now());
			}			
		} finally {
			Conn.close(conn);
		}
	}
	
	private boolean runPatch(Conn conn, Patch patch) {
		// Patch.execute uses this connection, so it must be assigned before execute is called.
		patch.conn = conn;
		System.out.println("Applying patch " + patch.getVersion() + " (" + patch.getClass().getName() + ")");
		boolean success = patch.execute();
		if (success) {
			System.out.println("...DONE");
		} else {
			System.out.println("...FAILED");
		}
		return success;
	}
	
	private Version getPatchVersion(Conn conn) {
		String version = DBConfigurationUtils.getStringParam(conn, "patch_version");
		return new Version(version);
	} 
}
