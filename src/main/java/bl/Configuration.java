/*
 * Shared application settings read from row 1 of the configuration table, with static shortcuts
 * for the currency settings and a debug flag. The instance comes from the running
 * KernelApplication. Any system event it receives reloads the whole row and replaces the cached
 * values.
 */
package bl;

import common.base.Currency;
import common.db.Conn;

import core.KernelApplication;
import core.utils.SystemEventListener;

import org.jdesktop.application.Application;

/**
 * Конфигурационные парметры приложения, разделяемые всеми рабочими местами,
 * обеспечивающие возможность настройки системы
 */
public class Configuration extends AbstractConfiguration
        implements SystemEventListener {

    /**
     * Guarded by the class lock through dev and setDebugMode.
     */
    private static boolean dev = false;
    protected static String name;

    public static synchronized boolean dev() {
        return dev;
    }

    @Override
    protected String getCondition() {
        return "[id] = 1";
    }

    @Override
    protected String getTableName() {
        return "configuration";
    }

    public static Configuration self() {
        // Throws ClassCastException if the running Application is not a KernelApplication.
        return ((KernelApplication) Application.getInstance())
                .getConfiguration();
    }

    @Override
    public void systemEventReceived(String event) {
        reloadConfiguration();
    }

    public void reloadConfiguration() {
        Conn conn = Conn.create();
        try {
            load(conn);
        } finally {
            Conn.close(conn);
        }
    }

	public boolean changelogEnabled() {
		return true;
	}
	
	public static int getMainCurrencyId() {
		return self().getInt("main_currency");
	}
	
	public static int getNationalCurrencyId() {
		return self().getInt("national_currency");
	}
	
	public static String getNationalCurrencyCode() {
		return self().getString("national_currency.name");
	}
	
	public static Currency getNationalCurrency() {
		return Currency.get(getNationalCurrencyCode(), getNationalCurrencyId());
	}

    public static synchronized void setDebugMode(boolean enabled) {
        dev = enabled;
    }

}
