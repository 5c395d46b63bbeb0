/*
 * Holds the single running application in a static field so code anywhere can reach its
 * configuration, database metadata, data access objects and compat view. init must run first,
 * because every static accessor reads APP and throws NullPointerException while it is null.
 */
package common.app;

import common.app.model.AppConf;
import common.app.model.AppState;
import common.app.model.Compat;
import common.base.model.Entity;
import common.base.model.ObjectMeta;
import common.db.ObjectDao;
import common.db.model.DbObjectMeta;

public abstract class App<S extends AppState> {
    protected static volatile App APP;

    public abstract AppConf getConf();

    public abstract S getState();

    public static void init(App app) {
        APP = app;
    }

    public static <M extends ObjectMeta<?>> DbObjectMeta<M> dbMeta(M ometa) {
        return conf().getDbMeta(ometa);
    }

    public static <M extends ObjectMeta<?>, T extends Entity> ObjectDao<M, T> dao(M ometa) {
        return ObjectDao.of(ometa, conf());
    }

    public static AppConf conf() {
        return APP.getConf();
    }

    public static <A extends Compat> A compat() {
        return (A) APP;
    }
}
