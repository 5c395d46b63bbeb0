/*
 * Plugs the agent module into the application and exposes helpers for the configured company
 * country. Activation registers one AgentOrderPaymentUpdater as a balance-change listener and
 * installs a form-opening interceptor, and deactivation removes the listener again. The static
 * helpers read settings from Configuration, and getCountry turns the configured country into a row
 * from the countries table by matching its name.
 */
package agent;

import agent.conf.SupportedCountry;
import agent.order.payment.AgentOrderPaymentUpdater;

import bl.Configuration;

import common.db.Conn;
import common.db.SqlSelect;

import config.IModule;

import core.AppCore;

import financial.RegAccountsTransactions;

import forms.FormManager;
import forms.FormOpenParams;
import forms.OpenFormInterceptor;

import java.sql.SQLException;
import java.util.Optional;

import tourism.model.Country;

public class Agent implements IModule {
    /**
     * One instance is kept so that deactivate removes the same listener object that activate
     * added.
     */
    private AgentOrderPaymentUpdater orderPaymentUpdater = new AgentOrderPaymentUpdater();

    @Override
    public void activate() {
        RegAccountsTransactions.SELF.addBalanceChangeListener(orderPaymentUpdater);
        FormManager.self().setOpenFormInterceptor(new FormOpeningInterceptor());
    }

    @Override
    public void deactivate() {
        RegAccountsTransactions.SELF.removeBalanceChangeListener(orderPaymentUpdater);
        // Only a non-lanbevio build clears the interceptor, so a lanbevio build keeps
        // whatever interceptor is set at deactivation.
        if (!AppCore.lanbevio()) {
            FormManager.self().setOpenFormInterceptor(null);
        }
    }

    public static SupportedCountry country() {
        // The stored company_country integer is mapped to an enum constant through
        // SupportedCountry.getById.
        return SupportedCountry.getById(Configuration.self().getInt("company_country"));
    }

    public static String dbInstanceGuid() {
        return Configuration.self().getString("guid");
    }

    /**
     * Настраивает параметры открываемых форм:<br/>
     * <ul>
     *     <li>Заказы туристов</li>
     *     <li>Контрагенты</li>
     *     <li>Валюты и курсы туроператоров (открываются в режиме sdi)</li>
     * </ul>
     */
    private static class FormOpeningInterceptor implements OpenFormInterceptor {
        @Override
        public FormOpenParams handleFormOpenParams(FormOpenParams params) {
            FormOpenParams specialParams;
            if ("traveler_order".equals(params.objName) || "contractors".equals(params.objName)) {
                specialParams = new FormOpenParams(
                        params.objName,
                        params.mode,
                        params.id,
                        params.context
                );
            } else if ("currencies".equals(params.objName) || "ext_lanbevio_rates".equals(params.objName)) {
                params.context.setParam("frame-mode", "sdi");
                specialParams = params;
            } else specialParams = params;
            return specialParams;
        }
    }

    public static Optional<Country> getCountry(Conn conn) throws SQLException {
        return getCountry(country(), conn);
    }

    /**
     * Selects id and name from countries with the name condition for the given country and wraps
     * the first matching row in a Country. It returns empty when no row matches.
     */
    public static Optional<Country> getCountry(SupportedCountry country, Conn conn) throws SQLException {
        Optional<Country> result = Optional.empty();

        SqlSelect select = new SqlSelect("countries", conn);

        select.select("id");
        select.select("name");
        select.condition(countryCondition(country));

        if (select.next()) {
            result = Optional.of(new Country(select.getInt("id"), select.getString("name")));

            select.close();
        }

        return result;
    }

    /**
     * Builds a raw SQL fragment with bracketed column names that matches one or more spellings of
     * each country's name. The default 1 = 2 is never true, so an unlisted country finds no row
     * and getCountry returns empty.
     */
    private static String countryCondition(SupportedCountry country) {
        switch (country) {
            case Ukraine:
                return "[name] = 'Україна' or [name] = 'Украина'";
            case Russia:
                return "[name] = 'Россия' or [name] = 'Российская Федерация'";
            case Belarus:
                return "[name] = 'Беларусь'";
            case Kazakhstan:
                return "[name] = 'Казахстан'";
            case Moldova:
                return "[name] = 'Молдова' or [name] = 'Молдавия' or [name] = 'Moldova'";
            default:
                return "1 = 2";
        }
    }
}
