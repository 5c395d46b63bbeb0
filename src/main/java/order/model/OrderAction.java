/*
 * Rule for moving a traveler order between states. It is tied to a date relative to the order plus
 * an offset, to flight and visa conditions, and to an SMS template. equalsTo compares every field
 * except id, and compares the enum and template fields by id. hasSmsMessage decides whether the
 * rule sends a text for a given order.
 */
package order.model;

import common.base.EqChain;
import common.base.Equivalence;

import order.TravelerOrderState;

import common.base.IdName;

public class OrderAction extends IdName<OrderAction> implements Equivalence<OrderAction> {

    public final TravelerOrderState fromState;
    public final TravelerOrderState toState;
    public final OrderRelativeDate relativeDate;
    public final int relativeDateOffset;
    public final FlightPresence flightPresence;
    public final boolean withVisa;
    public final IdName smsTemplate;

    public OrderAction(int id, String name,
            TravelerOrderState fromState, TravelerOrderState toState, OrderRelativeDate relativeDate,
            int relativeDateOffset, FlightPresence flightPresence, boolean withVisa, IdName smsTemplate) {
        super(id, name);
        this.fromState = fromState;
        this.toState = toState;
        this.relativeDate = relativeDate;
        this.relativeDateOffset = relativeDateOffset;
        this.flightPresence = flightPresence;
        this.withVisa = withVisa;
        this.smsTemplate = smsTemplate;
    }

    @Override
    public boolean equalsTo(OrderAction o) {
        return EqChain.start()
                .eq(          name,               o.name)
                .eqId(        fromState,          o.fromState)
                .eqId(        toState,            o.toState)
                .eqId(        relativeDate,       o.relativeDate)
                .eq(          relativeDateOffset, o.relativeDateOffset)
                .eqId(        flightPresence,     o.flightPresence)
                .eq(          withVisa,           o.withVisa)
                .eqId(        smsTemplate,        o.smsTemplate)
                .result();
    }

    /**
     * A template id of 0 means no SMS. With a template, any flight setting other than NoFlight is
     * enough. Under NoFlight, the order still needs a departure flight on its tour start day, as
     * found by OrderSummary.departure.
     */
    public boolean hasSmsMessage(OrderSummary o) {
        return smsTemplate.id != 0 && (
                flightPresence != FlightPresence.NoFlight || o.departure().isPresent());
    }

}//-------------------------------------------------------------------------------------------------
