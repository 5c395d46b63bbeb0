package bl;

import common.db.schema.ObjectSchema;

import java.util.HashMap;
import java.util.Map;

/**
 * Named action, optionally bound to an object, with optional data, journal label, states and extra
 * parameters.
 */
public class Action {

	private String name;
	private String description;
	private String objectName;
	private String label;
	private Object data;

	/**
	 * Начальное состояние, если действие пошагового жизненного цикла
	 */
	private String initialState = null;
	/**
	 * Конечное состояние, если действие пошагового жизненного цикла
	 */
	private String finalState = null;

	/**
	 * Created on the first setParam call; stays null until then.
	 */
	private Map<String, Object> params;
	/**
	 * Если имя объекта не задано, то предполагается, что действие выполняется
	 * над активным документом
	 * 
	 * @param name
	 *            Имя действия
	 * @param object
	 *            Имя объекта или null
	 * @param description
	 *            Описание действия
	 */
	public Action(String name, String object, String description) {
		this.name = name;
		this.description = description;
		this.objectName = object;
	}

	/**
	 * @param name
	 *            Имя действия
	 * @param object
	 *            Имя объекта или null, если действие выполняется над активным
	 *            документом
	 * @param description
	 *            Описание действия
	 * @param data
	 *            Данные, используемые при выполнении действия. Параметр зависит
	 *            от конкретного действия, может и отсутствовать
	 */
	public Action(String name, String object, String description, Object data) {
		// The data argument may be null.
		this(name, object, description);
		this.data = data;
	}

	/**
	 * Если имя объекта не задано, то предполагается, что действие выполняется
	 * над активным документом
	 * 
	 * @param name
	 *            Имя действия
	 * @param object
	 *            Имя объекта или null
	 * @param description
	 *            Описание действия
	 * @param data
	 *            Данные, используемые при выполнении действия. Параметр зависит
	 *            от конкретного действия, может и отсутствовать
	 * @param initialState
	 *            Начальное состояние, если действие пошагового жизненного цикла
	 * @param finalState
	 *            Конечное состояние, если действие пошагового жизненного цикла
	 */
	public Action(String name, String object, String description, Object data,
			String initialState, String finalState) {
		this(name, object, description, data);
		this.initialState = initialState;
		this.finalState = finalState;
	}

	/**
	 * Если имя объекта не задано, то предполагается, что действие выполняется
	 * над активным документом
	 * 
	 * @param name
	 *            Имя действия
	 * @param object
	 *            Имя объекта или null
	 * @param description
	 *            Описание действия
	 * @param data
	 *            Данные, используемые при выполнении действия. Параметр зависит
	 *            от конкретного действия, может и отсутствовать
	 * @param initialState
	 *            Начальное состояние, если действие пошагового жизненного цикла
	 * @param finalState
	 *            Конечное состояние, если действие пошагового жизненного цикла
	 */
	public Action(String name, String object, String label, String description, Object data,
			String initialState, String finalState) {
		// Note the argument order: label comes before description.
		this(name, object, description, data, initialState, finalState);
		this.label = label;
	}

	/**
	 * @param name
	 *            Имя действия
	 * @param object
	 *            Объект
	 * @param description
	 *            Описание действия
	 */
	public Action(String name, ObjectSchema object, String description) {
		// Object must not be null here, since its name is read at once.
		this(name, object.getName(), description);
	}

	/**
	 * @param name
	 *            Имя действия
	 * @param object
	 *            Объект
	 * @param description
	 *            Описание действия
	 * @param data
	 *            Данные, используемые при выполнении действия. Параметр зависит
	 *            от конкретного действия, может и отсутствовать
	 */
	public Action(String name, ObjectSchema object, String description,
			Object data) {
		this(name, object.getName(), description, data);
	}

	/**
	 * @param name
	 *            Имя действия
	 * @param object
	 *            Объект
	 * @param description
	 *            Описание действия
	 * @param data
	 *            Данные, используемые при выполнении действия. Параметр зависит
	 *            от конкретного действия, может и отсутствовать
	 * @param initialState
	 *            Начальное состояние, если действие пошагового жизненного цикла
	 * @param finalState
	 *            Конечное состояние, если действие пошагового жизненного цикла
	 */
	public Action(String name, ObjectSchema object, String description,
			Object data, String initialState, String finalState) {
		this(name, object.getName(), description, data, initialState, finalState);
	}

	/**
	 * @param name
	 *            Имя действия
	 * @param object
	 *            Объект
	 * @param description
	 *            Описание действия
	 * @param data
	 *            Данные, используемые при выполнении действия. Параметр зависит
	 *            от конкретного действия, может и отсутствовать
	 * @param initialState
	 *            Начальное состояние, если действие пошагового жизненного цикла
	 * @param finalState
	 *            Конечное состояние, если действие пошагового жизненного цикла
	 */
	public Action(String name, ObjectSchema object, String label, String description,
			Object data, String initialState, String finalState) {
		this(name, object.getName(), label, description, data, initialState, finalState);
	}

	public String getName() {
		return name;
	}

	/**
	 * Возвращает имя объекта. Если действие выполняется над активным
	 * документом, то возвращается null
	 * 
	 * @return имя объекта / {@link String}
	 */
	public String getObjectName() {
		return objectName;
	}

	/**
	 * Возвращает данные, используемые при выполнении действия
	 * 
	 * @return данные / {@link Object}
	 */
	public Object getData() {
		return data;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Определяет, является ли действие действием пошагового жизненного цикла
	 * 
	 * @return <code>true</code> если действие пошагового жизненного цикла
	 */
	public boolean isStateful() {
		// Stateful means an initial state is set; a final state alone does not count.
		return initialState != null;
	}

	/**
	 * Определяет, выполняет ли переход объекта из одного состояния в другое
	 * 
	 * @return <code>true</code> если действие выполняет переход
	 */
	public boolean performsTransition() {
		// Needs both states set.
		return isStateful() && finalState != null;
	}

	/**
	 * Возвращает начальное состояние объекта для пошагового жизненного цикла
	 * 
	 * @return начальное состояние / {@link String}
	 */
	public String getInitialState() {
		return initialState;
	}

	/**
	 * Возвращает конечное состояние объекта для пошагового жизненного цикла
	 * 
	 * @return конечное состояние / {@link String}
	 */
	public String getFinalState() {
		return finalState;
	}

	/**
	 * Используется, например, в журнале для корректировки начального состояния
	 * на оригинальное значение
	 * 
	 * @param state
	 *            начальное состояние
	 */
	public void setInitialState(String state) {
		initialState = state;
	}

	/**
	 * Используется, например, в журнале для корректировки конечного состояния
	 * на оригинальное значение
	 * 
	 * @param state
	 *            конечное состояние
	 */
	public void setFinalState(String state) {
		finalState = state;
	}

	/**
	 * Возвращает описание действия
	 * 
	 * @return описание действия / {@link String}
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Устанавливает данные, используемые при выполнении действия. Это не
	 * желательно - в журнале данные будут потеряны
	 * 
	 * @param data
	 *            данные / {@link Object}
	 */
	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * Возвращает метку, используемую при сохранении в журнале или
	 * <code>null</code>
	 * 
	 * @return метка / {@link String}
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Устанавливает метку для журнала
	 * 
	 * @param label
	 *            метка
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Регистрирует значение дополнительного параметра действия. Данный метод
	 * можно использовать для подготовки к выполнению действия
	 * 
	 * @param name
	 *            имя параметра
	 * @param value
	 *            значение
	 */
	public void setParam(String name, Object value) {
		// Lazy map keeps actions without parameters from allocating one.
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		params.put(name, value);
	}

	/**
	 * Возвращает ранее зарегистрированное значение дополнительного параметра с
	 * указанным именем или <code>null</code> если такой параметр отсутствует
	 * 
	 * @param name
	 *            имя параметра
	 * @return значение параметра или <code>null</code> если такой параметр
	 *         отсутствует
	 */
	public Object getParam(String name) {
		if (params != null) {
			return params.get(name);
		}
		return null;
	}

	public boolean hasParam(String name) {
		// Tells a parameter stored as null apart from an absent one.
		return params != null && params.containsKey(name);
	}

}
