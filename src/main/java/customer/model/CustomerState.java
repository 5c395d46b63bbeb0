/*
 * Describes a configurable customer state: an id and display name, an optional link to a built-in
 * CustomerIntrinsicState, a coarse stage and optional colours. Static helpers look states up in a
 * list or index a list by intrinsic state, returning NO_STATE when nothing matches. Display
 * methods choose a female name variant and fall back through several colour sources. equalsTo
 * compares the name, the intrinsic link and the colours, but not the id or the stage.
 */
package customer.model;

import agent.order.Sex;

import common.base.EqChain;
import common.base.Equivalence;
import common.swing.util.Colors;

import java.awt.Color;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import common.base.IdName;

public class CustomerState extends IdName<CustomerState> implements Equivalence<CustomerState> {

    /**
     * A shared placeholder with id 0, an empty name, no intrinsic state and the NonActive stage;
     * absent and a failed find both return this same instance.
     */
    public static final CustomerState NO_STATE = new CustomerState(0, "", Optional.empty(), CustomerStage.NonActive);
    public final Optional<CustomerIntrinsicState> intrinsicState;
    public final CustomerStage stage;
    public final Optional<Color> foreground;
    public final Optional<Color> background;

    public CustomerState(int id, String name, Optional<CustomerIntrinsicState> intrinsicState, CustomerStage stage) {
        this(id, name, intrinsicState, stage, Optional.empty(), Optional.empty());
    }

    public CustomerState(int id, String name, Optional<CustomerIntrinsicState> intrinsicState, CustomerStage stage, Optional<Color> foreground, Optional<Color> background) {
        super(id, name);
        this.intrinsicState = intrinsicState;
        this.stage = stage;
        this.foreground = foreground;
        this.background = background;
    }

    public static CustomerState absent() {
        return NO_STATE;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Returns the first list entry linked to the given intrinsic state, or NO_STATE when there is
     * none, including when the list is empty.
     */
    public static CustomerState find(CustomerIntrinsicState intrinsicState, List<CustomerState> stateList) {
        return stateList.stream().filter(s -> s.intrinsicState.isPresent() && s.intrinsicState.get() == intrinsicState).findFirst().orElseGet(CustomerState::absent);
    }

    /**
     * Entries without an intrinsic state are skipped. Two entries linked to the same intrinsic
     * state make Collectors.toMap throw IllegalStateException.
     */
    public static Map<CustomerIntrinsicState, CustomerState> mappedIntrisic(List<CustomerState> stateList) {
        return stateList.stream().filter(cs -> cs.intrinsicState.isPresent()).collect(Collectors.toMap(cs -> cs.intrinsicState.get(), cs -> cs));
    }

    public static Comparator<CustomerState> comparator() {
        return comparator;
    }

    /**
     * True when the intrinsic state is present and equals any of the arguments; with no arguments
     * it is false.
     */
    public boolean is(CustomerIntrinsicState...intrinsicStates) {
        return intrinsicState.isPresent() && Stream.of(intrinsicStates).anyMatch(s -> s == intrinsicState.get());
    }

    /**
     * Also true when no intrinsic state is set at all.
     */
    public boolean isNot(CustomerIntrinsicState intrinsicState) {
        return ! this.intrinsicState.isPresent() || this.intrinsicState.get() != intrinsicState;
    }

    /**
     * Orders by intrinsic state in enum declaration order. States without one sort before any
     * state that has one, and two such states compare equal.
     */
    private static final Comparator<CustomerState> comparator = (cs1, cs2) -> {
        if (cs1.intrinsicState.isPresent()) {
            if (cs2.intrinsicState.isPresent()) {
                return ((Integer) cs1.intrinsicState.get().compareTo(cs2.intrinsicState.get()));
            }
            return 1; //Present are greater than absent
        } else {
            if (cs2.intrinsicState.isPresent()) {
                return -1;
            }
            return 0;
        }
    };

    /**
     * Only Female looks for a female variant of the intrinsic state's name, and it keeps the
     * configured name when no variant is found.
     */
    public String name(Sex sex) {
        if (sex == Sex.Female) {
            return CustomerIntrinsicState.nameForFemale(intrinsicState).orElse(name);
        }
        return name;
    }

    /**
     * Decided by the stored stage field. It is always true in Presale and TourSearch, true in
     * Order only while the intrinsic state is OrderCreated or Booked, and false in every other
     * stage.
     */
    public boolean canCustomerRefuse() {
        if (stage == CustomerStage.Presale || stage == CustomerStage.TourSearch)
            return true;
        if (stage == CustomerStage.Order) {
            return intrinsicState.filter(s -> s == CustomerIntrinsicState.OrderCreated || s == CustomerIntrinsicState.Booked).isPresent();
        }
        return false;
    }

    public boolean isPassive() {
        return is(CustomerIntrinsicState.ProspectiveCustomer, CustomerIntrinsicState.RegularCustomer);
    }

    /**
     * Falls back from the explicit colour to the intrinsic state's own colour, then to
     * MILD_BLUE_DARKER.
     */
    public Color foreground() {
        if (foreground.isPresent())
            return foreground.get();
        if (intrinsicState.isPresent())
            return intrinsicState.get().foreground();
        return Colors.MILD_BLUE_DARKER;
    }

    public Optional<Color> background() {
        return background;
    }

    /**
     * Missing colours count as a black foreground and a white background, so an empty foreground
     * equals an explicit Color.BLACK.
     */
    @Override
    public boolean equalsTo(CustomerState other) {
        return
                EqChain.start()
                .eq(name, other.name)
                .eqOptId(intrinsicState, other.intrinsicState)
                .check(foreground.orElse(Color.BLACK).equals(other.foreground.orElse(Color.BLACK)))
                .check(background.orElse(Color.WHITE).equals(other.background.orElse(Color.WHITE)))
                .result();
    }

    public CustomerState withName(String name) {
        return new CustomerState(id, name,intrinsicState, stage, foreground, background);
    }

}
