package tourism;

import bl.BL;

import com.google.common.collect.Maps;

import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import common.base.util.StringUtils;
import util.datetime.DateFormat;
import util.sql.OldSQLSelectBuilder;
import util.sql.SQL;
import util.sql.SqlUpdate;

/**
 * UserParams
 * Параметры конкретного пользователя. Хранятся в базе
 */
public class UserParams {

    // Кэш параметров. Использование - в случае, когда поддерживать актуальность
    // значений не требуется (не критично)
    private Map<String, String> values = Maps.newHashMap();

    /**
     * Удаляет параметр
     *
     * @param name - имя параметра
     * @throws SQLException
     */
    public static void removeParam(String name, Conn conn) throws SQLException {
        // Deletes only the current user's row with this name; other users' params are untouched.
        SqlUpdate u = new SqlUpdate("user_params", conn);
        u.condition("user", BL.self().getUser());
        u.condition("name", name);
        u.delete();
    }

    /**
     * Возвращает целочисленный параметр пользователя
     *
     * @param name - имя параметра
     * @return значение параметра (если не установлен, то 0)
     * @throws SQLException
     */
    public static int getInt(String name, Conn conn) throws SQLException {
        // A missing value, an empty value or a non-numeric value all give 0, so 0 cannot be told
        // apart from unset.
        String v = getString(name, conn);
        int value = 0;
        if (StringUtils.notEmpty(v)) {
            try {
                value = Integer.parseInt(v);
            } catch (NumberFormatException e) {
                value = 0;
            }
        }
        return value;
    }

    /**
     * Возвращает значение-дату из параметров пользователя. Чтение из БД производится всегда
     *
     * @param name - имя параметра
     * @return дата
     * @throws SQLException
     */
    public static Date getDate(String name, Conn conn) throws SQLException {
        // Always queries the database; the value is expected in the format written by
        // convertToString for Date.
        return DateFormat.parseDatetime(getString(name, conn));
    }

    /**
     * Возвращает параметр пользователя как строку из БД
     *
     * @param name - имя параметра
     * @return строковое значение параметра
     * @throws SQLException
     */
    public static String getString(String name, Conn conn) throws SQLException {
        OldSQLSelectBuilder s = new OldSQLSelectBuilder("user_params", conn);
        s.select("value");
        s.condition("user", BL.self().getUser());
        s.condition("name", name);
        return SQL.getString(s);
    }

    /**
     * Возвращает значение параметра пользователя из закэшированных значений
     *
     * @param name - имя параметра
     * @return значение параметра или null (если в кэше такой параметр отсутствует)
     */
    public String getString(String name) {
        // Returns only what get() loaded; names not requested there return null even if stored.
        return values.get(name);
    }

    /**
     * Загружает параметры пользователя из базы
     *
     * @param names - имена параметров
     * @return объект со списком параметров
     * @throws SQLException
     */
    public static UserParams get(Conn conn, String... names) throws SQLException {
        UserParams params = new UserParams();
        SqlSelect select = new SqlSelect("user_params", conn);
        select.select("name");
        select.select("value");
        select.condition("user", BL.self().getUser());
        // Only the listed names are loaded; rows absent in the database simply stay out of the
        // map.
        select.conditionWithStrings("name", Arrays.asList(names));
        while (select.next()) {
            params.values.put(select.getString("name"), select.getString("value"));
        }
        return params;
    }

    /**
     * Устанавливает параметр пользователю
     *
     * @param name   - имя параметра
     * @param values - значение
     * @throws SQLException
     */
    public static void setParam(String name, Object values, Conn conn) throws SQLException {
        // Changelog is disabled for these writes; sync keyed on user and name keeps at most one
        // row per pair.
        SqlUpdate u = new SqlUpdate("user_params", conn).disableChangelog();
        u.set("user", BL.self().getUser());
        u.set("name", name);
        u.set("value", convertToString(values));
        u.condition("user", BL.self().getUser());
        u.condition("name", name);
        u.sync();
    }

    /**
     * Конвертирует параметр в строку для последующей записи в БД
     *
     * @param p - параметр (может быть Date или boolean, в противном случае конвертим в строку)
     * @return строковое представление параметра
     */
    private static String convertToString(Object p) {
        // Date and Boolean are written in the forms getDate and getBoolean read back; null becomes
        // the string "null".
        if (p instanceof Date) {
            return DateFormat.formatDatetime((Date) p);
        }
        if (p instanceof Boolean) {
            return ((Boolean) p) ? "true" : "false";
        }
        return String.valueOf(p);
    }

    /**
     * @return равно ли значение параметра "true"
     */
    public static boolean getBoolean(String name, Conn conn) throws SQLException {
        // Any value other than exactly "true", including a missing one, gives false.
        return "true".equals(getString(name, conn));
    }

}
