/*
 * Groups the fine-grained CustomerIntrinsicState values into five coarse stages, each with a
 * numeric id and a label from the dictionary. get(intrinsicState) sorts a state through four fixed
 * state sets, and get(id) resolves a stored id. active() and isActive count every stage except
 * NonActive as active.
 */
package customer.model;

import com.google.common.collect.ImmutableList;

import common.base.HasId;
import common.base.util.EnumUtils;

import customer.Dict;

import java.util.EnumSet;
import java.util.List;

public enum CustomerStage implements HasId {
    NonActive (0),
    Presale (1),
    TourSearch (2),
    Order (3),
    PostSale (4);

    public final int id;
    public final String label;

    /**
     * The label is looked up through EnumUtils.getLabel with the Dict dictionary while each
     * constant is built.
     */
    CustomerStage (int id) {
        this.id = id;
        label = EnumUtils.getLabel(this, Dict.get());
    }

    /**
     * The four sets below share no member, so the order of these checks never changes the result.
     * A state in none of them falls through to NonActive, and so does null, because
     * EnumSet.contains returns false for null. Example: Paid is in orderStates, giving Order.
     */
    public static CustomerStage get(CustomerIntrinsicState intrinsicState) {
        if (orderStates.contains(intrinsicState))
            return CustomerStage.Order;
        if (tourSearchStates.contains(intrinsicState))
            return CustomerStage.TourSearch;
        if (presaleStates.contains(intrinsicState))
            return CustomerStage.Presale;
        if (postsaleStates.contains(intrinsicState))
            return CustomerStage.PostSale;
        return CustomerStage.NonActive;
    }

    /**
     * An id with no matching constant, such as 9, yields Presale rather than NonActive.
     */
    public static CustomerStage get(int id) {
        return EnumUtils.findById(id, values()).orElse(Presale);
    }

    public int getId() {
        return id;
    }

    public static List<CustomerStage> active() {
        return ACTIVE;
    }

    public boolean isActive() {
        return active().contains(this);
    }

    private static final ImmutableList<CustomerStage> ACTIVE = ImmutableList.of(Presale, TourSearch, Order, CustomerStage.PostSale);

    private static final EnumSet<CustomerIntrinsicState> presaleStates = EnumSet.of(CustomerIntrinsicState.Presale);

    private static final EnumSet<CustomerIntrinsicState> tourSearchStates = EnumSet.of(
        CustomerIntrinsicState.TourSearch,
            CustomerIntrinsicState.TourOptionsSent,
            CustomerIntrinsicState.TourChosen
    );

    private static final EnumSet<CustomerIntrinsicState> orderStates = EnumSet.of(
        CustomerIntrinsicState.OrderCreated,
            CustomerIntrinsicState.Booked,
            CustomerIntrinsicState.Confirmed,
            CustomerIntrinsicState.NotConfirmed,
            CustomerIntrinsicState.Paid,
            CustomerIntrinsicState.DocumentsReady,
            CustomerIntrinsicState.DocumentsDelivered,
            CustomerIntrinsicState.TourCancelled
    );

    private static final EnumSet<CustomerIntrinsicState> postsaleStates = EnumSet.of(
        CustomerIntrinsicState.DepartsTomorrow,
            CustomerIntrinsicState.DepartsToday,
            CustomerIntrinsicState.OnVacation,
            CustomerIntrinsicState.TourEnded
    );

}
