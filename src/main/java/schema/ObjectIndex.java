package schema;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;

/**
 * Two-way map between object names and ids, loaded once from the objects table.
 */
public class ObjectIndex {
	
	/**
	 * A BiMap rejects a second name with an id already present, so ids in the table must be
	 * unique.
	 */
	BiMap<String, Integer> index = HashBiMap.create();
	
	private ObjectIndex() {}
	
	public static ObjectIndex create(Conn conn) throws SQLException {
		ObjectIndex index = new ObjectIndex();
		SqlSelect select = new SqlSelect("objects", conn);
		select.select("id");
		select.select("name");
		while (select.next()) {
			index.index.put(select.getString("name"), select.getInt("id"));
		}
		return index;
	}
	
	/*
	 * Возвращает id объекта, либо 0, если объект не существует
	 */
	public int getId(String name) {
		return index.containsKey(name) ? index.get(name) : 0;
	}
	
	/*
	 * Возвращает имя объекта, либо пустую строку, если id не существует
	 */
	public String getName(int id) {
		// Looks the id up in the inverse view, so names must be unique too.
		return index.inverse().containsKey(id) ? index.inverse().get(id) : "";
	}

}
