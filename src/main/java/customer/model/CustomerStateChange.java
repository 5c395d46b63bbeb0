/*
 * An immutable record of one customer state change: its id, when it happened as a text datetime,
 * the user who made it, the new and previous CustomerState, and an optional Customer.Refusal.
 */
package customer.model;

import core.model.User;

import java.util.Optional;

public class CustomerStateChange {
    public final int id;
    public final String datetime;
    public final User user;
    public final CustomerState state;
    public final CustomerState previousState;
    public final Optional<Customer.Refusal> refusal;

    public CustomerStateChange(int id, String datetime, User user, CustomerState state, CustomerState previousState, Optional<Customer.Refusal> refusal) {
        this.id = id;
        this.datetime = datetime;
        this.user = user;
        this.state = state;
        this.previousState = previousState;
        this.refusal = refusal;
    }

}
