/*
 * Back-fills and seeds data in a fixed order: it recomputes next birthdays via NextBirthdaySetter,
 * sets flight_presence on order actions that have with_flight, links default order actions to SMS
 * templates by intrinsic message, and inserts default airports for the configured country. The two
 * seeding steps act only on empty state: order actions with no SMS message at all, and an empty
 * airports table. Rerunning them leaves earlier results in place.
 */
package agent.patch;

import agent.Agent;
import agent.conf.SupportedCountry;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import common.db.SqlSelect;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;

import customer.NextBirthdaySetter;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import mailing.model.IntrinsicMessage;

import order.dao.AirportDao;
import order.model.Airport;

import patch.Patch;

import tourism.dao.CountryDao;
import tourism.model.Country;

import util.sql.SqlUpdate;

public class Patch160413_NextBirthday_OrderActionMessage_Airports extends Patch {

    public void run() throws SQLException {
        NextBirthdaySetter.run(conn);
        setFlightPresence();
        setOrderActionMessages();
        addDefaultAirports();
    }

    private void setFlightPresence() throws SQLException {
        ObjectSchema order_actions = DataSchema.get("order_actions");
        // Skips the update when the schema has no with_flight field or marks the table obsolete,
        // because the condition below filters on that column.
        if (!order_actions.hasField("with_flight") || order_actions.isObsolete())
            return;
        // Sets flight_presence to 1 on every row whose with_flight is true, in one statement, with
        // changelog recording turned off for this update.
        SqlUpdate upd = new SqlUpdate("order_actions", conn).disableChangelog();
        upd.set("flight_presence", 1);
        upd.condition("with_flight", true);
        upd.update();
    }

    private void setOrderActionMessages() throws SQLException {
        SqlSelect sel = new SqlSelect("order_actions", conn);
        sel.select("id");
        sel.not("sms_message", 0);
        // notEmpty() is true if any action already has a nonzero sms_message. Defaults are applied
        // only when none does, so existing links are never overwritten.
        if (!sel.notEmpty()) {
            // Default action names mapped to the intrinsic message each should send. Actions are
            // matched by exact name, so a renamed action gets nothing.
            Map<String,IntrinsicMessage> actionMessages = ImmutableMap.<String,IntrinsicMessage>builder()
                    .put("Сообщить о подтверждении тура", IntrinsicMessage.TourConfirmation)
                    .put("Напомнить об оплате", IntrinsicMessage.PaymentReminder)
                    .put("Напомнить о документах на визу", IntrinsicMessage.VisaDocsReminder)
                    .put("Сообщить о готовности документов", IntrinsicMessage.TourDocsReady)
                    .put("Напомнить о вылете", IntrinsicMessage.FlightInfo).build();
            // Template id for each intrinsic message. If several templates share a message, the
            // one read last wins, since put overwrites.
            Map<IntrinsicMessage,Integer> messageTemplates = Maps.newHashMap();
            SqlSelect getTemplates = new SqlSelect("sms_templates", conn);
            getTemplates.select("id");
            getTemplates.select("intrinsic_message");
            getTemplates.not("intrinsic_message", 0);
            while (getTemplates.next()) {
                int template = getTemplates.getInt("id");
                IntrinsicMessage msg = IntrinsicMessage.getById(getTemplates.getInt("intrinsic_message"));
                if (msg != IntrinsicMessage.Undef)
                    messageTemplates.put(msg, template);
            }
            SqlUpdate upd = new SqlUpdate("order_actions", conn).disableChangelog();
            for (Map.Entry<String,IntrinsicMessage> entry : actionMessages.entrySet()) {
                String actionName = entry.getKey();
                IntrinsicMessage msg = entry.getValue();
                // An action whose message has no template is left without an SMS message.
                if (messageTemplates.containsKey(msg)) {
                    upd.set("sms_message", messageTemplates.get(msg).intValue());
                    upd.condition("name", actionName);
                    upd.addBatch();
                }
            }
            upd.update();
        }
    }

    private void addDefaultAirports() throws SQLException {
        SqlSelect sel = new SqlSelect("airports", conn);
        sel.select("id");
        // Airports are seeded only into an empty table.
        if (sel.notEmpty())
            return;
        SupportedCountry country = Agent.country();
        // Countries without a case here add no airports.
        switch (country) {
            case Russia:
                addAirport("SVO", "Шереметьево", country, "D,E,F");
                addAirport("DMO", "Домодедово", country, "");
                addAirport("VKO", "Внуково", country, "");
                break;
            case Ukraine:
                addAirport("KBP", "Бориспіль", country, "");
                addAirport("IEV", "Жуляни", country, "");
                break;
            case Belarus:
                addAirport("MSQ", "Мінск", country, "");
                break;
            case Kazakhstan:
                addAirport("ALA", "Алматы", country, "");
                addAirport("TSE", "Астана", country, "");
                break;
        }
    }

    private void addAirport(String code, String name, SupportedCountry country, String terminals) throws SQLException {
        // Looks up the country row for this SupportedCountry, creating it from its name and code
        // when it is missing and using the id returned by store.
        Optional<Country> opt = Agent.getCountry(country, conn);
        if (!opt.isPresent()) {
            Country c = new Country(0, country.name, country.code, 0);
            int id = new CountryDao().store(c, conn);
            opt = Optional.of(new Country(id, country.name, country.code, 0));
        }
        if (!opt.isPresent())
            return;
        List<Airport.Terminal> trms = Collections.emptyList();
        // The empty-string check matters because Guava's Splitter yields one empty element for
        // empty input. With the check, "" gives no terminals, while "D,E,F" gives three terminals
        // D, E and F, each with id 0.
        if (!terminals.isEmpty())
            trms = Splitter.on(",").trimResults().splitToList(terminals).stream()
                    .map(trm -> new Airport.Terminal(0, trm)).collect(Collectors.toList());
        Airport airport = new Airport(0, code, name, opt.get(), trms);
        new AirportDao().insert(airport, conn);
    }
}
