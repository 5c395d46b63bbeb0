package report.output;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import report.engine.Parameters;
import report.model.Datasource;
import report.model.DatasourceMediator;
import report.model.OldSQLDatasource;

import util.Util;

/**
 * Объедение строк запроса.<br/>
 * Пример:
 * <pre>
    | [c]         | id       | idParent | nameUser |
    | [fold-by=id]| Проект 1 | Договор1 | User 1   |
    |             |          | Договор2 | User 2   |
    |             | Проект 2 | Договор3 | User 1   |
    |             |          | Договор4 | User 2   |
    | [tf]        | Итог: по проектам   | 2 договора | 2 сотрудника |
  </pre>
  Объединяет строки с одинаковым id, сцепляет записи для каждого нужного поля.
  При этом остальные поля берутся из первой записи идентификатора.
 */
public class FoldManager implements DatasourceMediator {
	
	/**
	 * Название полей, для которых будут собираться значения при совпадении уникального поля.
	 */
	private List<String> foldByPaths;
	
	/**
	 * The group-by paths only affect isActive. fold() never uses them.
	 */
	private Collection<String> groupByPaths;
	
	/**
	 * Starts at 0, so the first record with id 0 is treated as continuing a previous record and is
	 * merged into the empty state.
	 */
	private int lastID = 0;
	
	private Map<String, Object> lastValues = new HashMap<String, Object>();
	
	/**
	 * Значения для всех полей, по которым идет слияние.
	 */
	private Map<String, String> values = new HashMap<String, String>();
	
	public FoldManager(Parameters parameters) {
		foldByPaths = parameters.getOrNull("fold-by");
		groupByPaths = parameters.getOrNull("group-by");
	}

	public boolean isActive() {
		return foldByPaths != null || groupByPaths != null;
	}

	public boolean fold(Datasource datasource) {
		if (foldByPaths != null && !foldByPaths.isEmpty()) {
			boolean result = false;
			if (datasource.getValue("id") != null && !(datasource instanceof OldSQLDatasource)) {
				// Consecutive records with the same id are merged. Records with the same id that
				// are separated by another id start over. This assumes the id is an Integer, and
				// any other type throws ClassCastException.
				if ((Integer)datasource.getValue("id") == lastID) { // предыдущая строка обслуживается
					result = true;
					for (String foldByPath : foldByPaths)
						if (!Util.equal(datasource.getValue(foldByPath), lastValues.get(foldByPath))) {
							if (datasource.getValue(foldByPath) != null) {
								String str = values.containsKey(foldByPath) ? values.get(foldByPath) + ", " : "";
								str += datasource.getValue(foldByPath);
								values.put(foldByPath, str);
							}
						}				
				} else { // новая строка id
					// On a new id the collected values restart from this record's own values. Null
					// fields are left out, so getValue falls back to the record itself for them.
					if (values.size() > 0)
						values.clear();
					for (String foldByPath : foldByPaths)
						if (datasource.getValue(foldByPath) != null)
							values.put(foldByPath, datasource.getValue(foldByPath).toString());
				}
				// идентификатор новой строки сохраняется
				lastID = (Integer)datasource.getValue("id");
				// запоминаем текущие поля
				for (String foldByPath : foldByPaths)
						lastValues.put(foldByPath, datasource.getValue(foldByPath));
			}
			
			// Returns true when the record was merged into the previous one, so no separate output
			// row is needed for it.
			return result;
		}
		
		return false;
	}

	@Override
	public Object getValue(Datasource source, String field) {
		// Collected values take priority over the record's own value, and only for fold-by fields.
		if (values.containsKey(field))
			return values.get(field);
		return source.getValue(field);
	}

	@Override
	public Datasource getDatasource(Datasource source, String field) {
		return null;
	}
}
