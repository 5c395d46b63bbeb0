/*
 * An immutable record of a move between two intrinsic states at a zoned moment, with an optional
 * refusal. Unlike CustomerStateChange, it carries no id and no user.
 */
package customer.model;

import java.time.ZonedDateTime;
import java.util.Optional;

public class StateChange {
    public final ZonedDateTime datetime;
    public final CustomerIntrinsicState state;
    public final CustomerIntrinsicState previousState;
    public final Optional<Customer.Refusal> refusal;

    public StateChange(ZonedDateTime datetime, CustomerIntrinsicState state, CustomerIntrinsicState previousState, Optional<Customer.Refusal> refusal) {
        this.datetime = datetime;
        this.state = state;
        this.previousState = previousState;
        this.refusal = refusal;
    }
}
