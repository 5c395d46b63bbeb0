package config;

import com.google.common.collect.Maps;

import common.db.schema.ObjectSchema;

import filter.model.ObjectFilter;
import filter.model.ObjectFilterCreator;
import filter.schema.ObjectFilterSchema;

import java.util.Map;

/**
 * Глобальные настройки фильтров, содержит описания настроек фильтров объектов
 * {@linkplain ObjectFilterSchema}.
 */
public class Filters extends AbstractSchema {

    // глобальные настройки фильтров
    Map<String, ObjectFilterSchema> objectFilters;

    /**
     * Stores filter descriptions; a new filter instance is created on every get call.
     */
    Filters() {
        objectFilters = Maps.newHashMap();
    }

    /**
     * Добавляет настройку фильтров.
     *
     * @param _objectFilters настройка фильтров объекта
     */
    protected void add(ObjectFilterSchema _objectFilters) {
        add(objectFilters, _objectFilters);
    }

    /**
     * First description wins; later ones with the same name are ignored.
     */
    private void add(Map<String, ObjectFilterSchema> map, ObjectFilterSchema _objectFilters) {
        if (!map.containsKey(_objectFilters.getName())) {
            map.put(_objectFilters.getName(), _objectFilters);
        }
    }

    /**
     * Возвращает фильтр по имени.
     * @param name имя фильтра
     * @return фильтр
     */
    public ObjectFilter get(String name) {
        // Returns null when no filter is registered under the name.
        return objectFilters.containsKey(name) ? create(objectFilters.get(name)) : null;
    }

    /**
     * Создает новый фильтр.
     *
     * @param _objectFilters описание фильтра объекта
     * @return фильтр
     */
    private ObjectFilter create(ObjectFilterSchema _objectFilters) {
        ObjectFilterCreator mfc = new ObjectFilterCreator(_objectFilters);
        return mfc.create();
    }

    /**
     * Возвращает фильтр по объекту.
     * @param o объект
     * @return фильтр
     */
    public ObjectFilter get(ObjectSchema o) {
        return get(o.getName());
    }

    /**
     * Определяет, существуют ли фильтры для объекта.
     * @param o объект
     * @return true, если фильтры существуют
     */
    public boolean hasFilterForObject(ObjectSchema o) {
        return objectFilters.containsKey(o.getName());
    }

    protected void cleanUp() {
        objectFilters.clear();
    }
}
