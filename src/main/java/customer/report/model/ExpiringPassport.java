/*
 * Immutable row of the expiring-passport report, carrying contact data, the responsible manager
 * and whether a reminder has gone out; it is keyed by id through HasId.
 */
package customer.report.model;

import agent.order.Sex;

import common.base.HasId;

import core.model.User;

import java.time.LocalDate;

public class ExpiringPassport implements HasId {

    public final int id;
    public final String name;
    public final String passportNumber;
    public final LocalDate passportValidTill;
    public final Sex sex;
    public final String phone;
    public final String email;
    public final User manager;
    public final boolean reminderSent;

    public ExpiringPassport(int id, String name, String passportNumber, LocalDate passportValidTill, Sex sex,
            String phone, String email, User manager, boolean reminderSent) {
        this.id = id;
        this.name = name;
        this.passportNumber = passportNumber;
        this.passportValidTill = passportValidTill;
        this.sex = sex;
        this.phone = phone;
        this.email = email;
        this.manager = manager;
        this.reminderSent = reminderSent;
    }

    /**
     * Exposes id through HasId, so generic id-based code can index these rows.
     */
    @Override
    public int getId() {
        return id;
    }

    /**
     * Returns a copy with reminderSent set to true and every other field carried over; the
     * original row is left unchanged.
     */
    public ExpiringPassport remainderSent() {
        return new ExpiringPassport(id, name, passportNumber, passportValidTill, sex, phone, email, manager, true);
    }
}
