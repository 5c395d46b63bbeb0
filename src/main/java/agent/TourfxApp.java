/*
 * The application object for this program: it holds the TourfxAppConf and keeps the current
 * TourfxAppState in an AtomicReference, which static helpers read and replace.
 */
package agent;

import common.app.App;
import common.app.model.AppConf;

import core.TourfxAppCompat;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

import tourism.user.model.UserRestrictions;

public class TourfxApp extends App<TourfxAppState> implements TourfxAppCompat {

    private final TourfxAppConf conf = new TourfxAppConf();
    private final AtomicReference<TourfxAppState> state =
            new AtomicReference<>(TourfxAppState.empty());

    @Override
    public AppConf getConf() {
        return conf;
    }

    @Override
    public TourfxAppState getState() {
        return state.get();
    }

    public static void updateState(UnaryOperator<TourfxAppState> fn) {
        // getAndUpdate may call fn more than once when updates contend, so fn should only compute
        // the new state.
        tourfxApp().state.getAndUpdate(fn);
    }

    public static TourfxApp tourfxApp() {
        // Casts the shared APP instance, so this method works only when the running App is a
        // TourfxApp.
        return (TourfxApp) APP;
    }

    public static UserRestrictions userRestrictions() {
        return tourfxApp().getState().userRestrictions();
    }

}
