package bl;

import com.google.common.collect.Maps;

import common.base.Guid;
import common.db.Conn;
import common.db.SqlSelect;
import common.db.schema.ObjectSchema;
import common.swing.Resources;

import config.LocalConfiguration;
import config.Module;

import core.model.Role;
import core.model.User;

import forms.FormContext;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import util.Log;

/**
 * Слой бизнес-логики приложения
 */

public class BL {

	private BL() {
	}

	/**
	 * Volatile because getUserId and the static role checks read it without locking.
	 */
	private volatile User user = User.undefined();
	/**
	 * Values are either performer instances or class names created on each call.
	 */
	private Map<String, Object> actions = new HashMap<String, Object>();
	private Map<String, Object> processors = new HashMap<String, Object>();
	private static BL self = new BL();

	private Map<String, Module> modules = Maps.newLinkedHashMap();

	public static Logger log = Logger.getLogger(BL.class);

	public static BL self() {
		return self;
	}

	/**
	 * Возвращает идентификатор пользователя, выполнившего соединение с системой
	 * 
	 * @return идентификатор пользователя
	 */
	public synchronized int getUser() {
		return user.getId();
	}

	public int getUserId() {
		return user.getId();
	}

	public synchronized void setUser(int userId, Conn conn) throws SQLException {
		// If no users row matches, these defaults are kept: empty name, Manager role, unit 1.
		String name = "";
		Guid routeId = Guid.empty();
		Role defaultRole = Role.Manager;
		int initialUnitId = 1;
		SqlSelect query = new SqlSelect("users", conn);
		query.select("name");
		query.select("default_role");
		query.select("office");
		query.condition("id", userId);
		if (query.next()) {
			defaultRole = Role.getById(query.getInt("default_role"));
			name = query.getString("name");
			initialUnitId = query.getInt("office");
		}

		query = new SqlSelect("user_roles", conn);
		query.select("role");
		query.condition("user", userId);
		Set<Role> roles = Role.getById(query.getIntList("role"));

		setUser(new User(userId, name, routeId, defaultRole, roles,
				initialUnitId));
	}

	/**
	 * Устанавливает пользователя, выполнившего соединение с системой
	 * 
	 * @param user
	 *            пользователь, выполнивший соединение с системой
	 */
	public synchronized void setUser(User user) {
		this.user = user;
	}

	/**
	 * Инициирует действие
	 * 
	 * @param action
	 *            действие
	 * @param context
	 *            контекст действия
	 */
	public Object action(Action action, FormContext context) {
		Object result = null;
		// The key "object:action" is tried first, then the bare action name as a fallback.
		if (actions.containsKey(getActionKey(action))) {
			ActionPerformer actionPerformer = extractActionPerformer(actions
					.get(getActionKey(action)));
			if (actionPerformer != null) {
				result = actionPerformer.perform(action, context);
			}

		} else if (actions.containsKey(action.getName())) {
			ActionPerformer actionPerformer = extractActionPerformer(actions
					.get(action.getName()));
			if (actionPerformer != null) {
				result = actionPerformer.perform(action, context);
			}
		}
		return result;
	}

	/**
	 * Создает обработчик действия из его определения. Определение действия, то
	 * есть запись в текстовом файле, может представлять собой как непосредственно
	 * наследника {@link ActionPerformer}, так и имя класса, что реализует
	 * {@link ActionPerformer} и имеет конструктор без аргументов.
	 * 
	 * @param handler
	 *            объект или имя класса-обработчика. Ошибка загрузки класса
	 *            записывается в журнал. В таком случае метод возвращает
	 *            <code>null</code>
	 * 
	 * @return обработчик действия / {@link ActionPerformer}
	 */
	private ActionPerformer extractActionPerformer(Object handler) {
		ActionPerformer actionPerformer = null;

		if (handler instanceof ActionPerformer) {
			actionPerformer = (ActionPerformer) handler;

		} else if (handler instanceof String) {
			try {
				// Class names are instantiated anew on every call and never cached.
				actionPerformer = (ActionPerformer) Class.forName(
						(String) handler).newInstance();
			} catch (ClassNotFoundException | IllegalAccessException
					| InstantiationException ex) {
				Log.handleException(log, ex);
			}
		}

		return actionPerformer;
	}

	private String getActionKey(Action action) {
		return getActionKey(action.getObjectName() == null ? null : action
				.getObjectName(), action.getName());
	}

	public void addProcessor(String objectName, Pointcut pointcut,
			Processor processor) {
		processors.put(getPointcutKey(objectName, pointcut), processor);
	}

	public void registerProcessor(String objectName, Pointcut pointcut,
			String processorClassName) {
		processors.put(getPointcutKey(objectName, pointcut), processorClassName);
	}

	private String getPointcutKey(String objectName, Pointcut pointcut) {
		// A null object gives the bare pointcut name as a global key, e.g.
		// "NEW_DOCUMENT_CREATING".
		return (objectName == null ? "" : (objectName + ":")) + pointcut;
	}

	/**
	 * Регистрирует процессор, осуществляющий дополнительную логику, связанную с
	 * объектом, для всех его точек
	 * 
	 * @param processor обработчик, осуществляющий дополнительную логику, связанную с
	 *        объектом
	 */
	public void addProcessor(CustomProcessor processor) {
		String objectName;
		if (processor.getObject() != null) {
			objectName = processor.getObject().getName();
		} else {
			if (processor instanceof BroadcastProcessor) {
				// Broadcast processors are registered globally, under the bare pointcut key.
				objectName = null;
			} else {
				throw new RuntimeException("Not defined object in "
						+ processor.getClass().getName() + ".");
			}
		}
		for (Pointcut pointcut : processor.getPointcuts()) {
			addProcessor(objectName, pointcut, processor);
		}
	}

	/**
	 * Осуществляет обработку контекста
	 * 
	 * @param pointcut точка, активирующая обработку контекста
	 * @param context контекст
	 */
	public void process(String objectName, Pointcut pointcut,
			FormContext context) {
		// Object processor runs first, then the global one; both may run for one pointcut.
		Processor objectProcessor = getObjectProcessor(objectName, pointcut);
		if (objectProcessor != null) {
			objectProcessor.process(pointcut, context);
		}
		Processor globalProcessor = getGlobalProcessor(pointcut);
		if (globalProcessor != null) {
			globalProcessor.process(pointcut, context);
		}
	}

	private Processor getGlobalProcessor(Pointcut pointcut) {
		Processor processor = null;
		if (processors.containsKey(pointcut.toString())) {
			processor = extractProcessor(processors.get(pointcut.toString()));
		}
		return processor;
	}

	private Processor getObjectProcessor(String objectName, Pointcut pointcut) {
		Processor processor = null;
		// The empty name used by process(pointcut, context) skips the object lookup.
		if (!"".equals(objectName)
				&& processors.containsKey(objectName + ":" + pointcut)) {
			processor = extractProcessor(processors
					.get(objectName + ":" + pointcut));
		}
		return processor;
	}

	/**
	 * Создает обработчик из его определения.
	 * 
	 * @param processor
	 *            Определение обработчика, то есть запись в текстовом файле: может
	 *            представлять собой как непосредственно наследника
	 *            {@link Processor}, так и полное имя класса, что реализует
	 *            {@link Processor} и имеет конструктор без аргументов.
	 * 
	 * @return обработчик / {@link Processor}
	 */
	private Processor extractProcessor(Object processor) {
		Processor result = null;
		if (processor instanceof Processor) {
			result = (Processor) processor;

		} else if (processor instanceof String) {
			try {
				result = (Processor) Class.forName((String) processor)
						.newInstance();
			} catch (ClassNotFoundException | IllegalAccessException
					| InstantiationException ex) {
				Log.handleException(log, ex);
			}
		}
		return result;
	}

	/**
	 * Последовательно запускает процессор данного объекта и глобальный
	 * процессор для указанной вызываемой точки
	 * 
	 * @param object
	 *            объект
	 * @param pointcut
	 *            точка, активирующая процессор
	 * @param context
	 *            контекст
	 */
	public void process(ObjectSchema object, Pointcut pointcut,
			FormContext context) {
		process(object.getName(), pointcut, context);
	}

	public void process(Pointcut pointcut, FormContext context) {
		process("", pointcut, context);
	}

	public void addActionPerformer(CustomActionPerformer actionPerformer) {
		for (String action : actionPerformer.getActions()) {
			// Keys are bare action names, so a later performer for the same name replaces the
			// earlier one.
			actions.put(action, actionPerformer);
		}
	}

	/**
	 * Устанавливает идентификатор пользователя, выполнившего соединение с
	 * системой. Если сохраненный идентификатор пользователя отсутствует или
	 * невалиден, установка не производиться.
	 * 
	 * @return <code>true</code> если идентификатор пользователя был сохранен и
	 *         валиден
	 */
	public boolean setUserAndRoleFromConfig(Conn conn) {
		boolean result = false;
		String userId = LocalConfiguration.self
				.getValue("lastLogin." + conn.getConfigurationName());
		if (userId != null) {
			// Throws NumberFormatException if the stored value is not a number.
			int id = Integer.parseInt(userId);
			try {
				self.setUser(id, conn);
				result = true;
			} catch (SQLException e) {
				Log.write(e);
			}
		}
		return result;
	}

	public BLHandler getInstance(Class handlerClass) {
		BLHandler result = null;
		for (Object object : actions.values()) {
			// Exact class match only; a subclass instance is not found, and a new one is created.
			if (object.getClass() == handlerClass) {
				result = (BLHandler) object;
				break;
			}
		}
		if (result == null) {
			for (Object object : processors.values()) {
				if (object.getClass() == handlerClass) {
					result = (BLHandler) object;
					break;
				}
			}
		}
		if (result == null) {
			try {
				result = (BLHandler) handlerClass.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				Log.handleException(log, e);
			}
		}
		return result;
	}

	public void registerAction(String objectName, String name, String className) {
		actions.put(getActionKey(objectName, name), className);
	}

	private String getActionKey(String objectName, String actionName) {
		String result;
		if (objectName == null) {
			result = actionName;
		} else {
			result = objectName + ":" + actionName;
		}
		return result;
	}

	/**
	 * @return принадлежит ли пользователь к группе руководства:
	 *         администратор, бухгалтер или директор
	 */
	public static boolean isSupervisors() {
		Set<Role> roles = self.user.roles;
		return isAdministrator() || roles.contains(Role.Accountant)
				|| roles.contains(Role.Director);
	}

	public static boolean notSupervisors() {
		return !isSupervisors();
	}

	/**
	 * @return принадлежит ли пользователь к группе администраторов
	 */
	public static boolean isAdministrator() {
		return self.user.roles.contains(Role.Administrator);
	}

	public void addModule(Module m) {
		if (modules.containsKey(m.getName())) {
			// Module names must be unique; a duplicate throws.
			throw new RuntimeException("Module has been already registered.");
		}
		modules.put(m.getName(), m);
	}

	public Map<String, Module> getModules() {
		return modules;
	}

	public static javax.swing.Action getAction(String actionName, String objectName,
			Object data) {
		// Data must not be null; its class picks the resource handler.
		return getAction(actionName, objectName, data, data.getClass());
	}

	public static javax.swing.Action getAction(String actionName, String objectName,
			Object data, Class handlerClass) {
		javax.swing.Action result = Resources.getAction(actionName, handlerClass,
				data);
		if (result != null) {
			result.putValue("object", objectName);
		}
		return result;
	}

	public Module getModule(String moduleName) {
		return modules.get(moduleName);
	}

	/**
	 * True only for a plain Manager with none of the senior roles.
	 */
	public boolean isCurrentUserOrdinaryManager() {
		Set<Role> roles = user.roles;
		return roles.contains(Role.Manager)
				&& !roles.contains(Role.ManagerInChief)
				&& !roles.contains(Role.Accountant)
				&& !roles.contains(Role.Director)
				&& !roles.contains(Role.Administrator);
	}

	public User user() {
		return user;
	}

	public List<String> getRoleNames() {
		return user.roles.stream().map(role -> role.name).collect(Collectors.toList());
	}

}
