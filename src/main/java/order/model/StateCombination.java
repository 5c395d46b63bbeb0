/*
 * Defines named filters over traveler order states, each pairing a localized title with an
 * immutable list of TravelerOrderState values to match. get resolves a stored name and falls back
 * to Active. toString returns the title, so lists display the localized text while persistence
 * goes through name().
 */
package order.model;

import com.google.common.collect.ImmutableList;

import common.base.util.EnumUtils;

import java.util.List;

import order.Dict;
import order.TravelerOrderState;

@SuppressWarnings({"squid:S1192", "squid:S00100"})
public enum StateCombination {
    // All carries no states, so its list is empty.
    All                      (Dict.$("StateCombination.all")),
    Active                   (Dict.$("StateCombination.active"), TravelerOrderState.Active, TravelerOrderState.Booked, TravelerOrderState.Confirmed, TravelerOrderState.DocumentsReady, TravelerOrderState.DocumentsGiven),
    ActiveAndArchived        (Dict.$("StateCombination.activeAndArchived"), TravelerOrderState.Active, TravelerOrderState.Booked, TravelerOrderState.Confirmed, TravelerOrderState.DocumentsReady, TravelerOrderState.DocumentsGiven, TravelerOrderState.Archived),
    Booked                   (Dict.$("StateCombination.booked"), TravelerOrderState.Booked),
    Confirmed                (Dict.$("StateCombination.confirmed"), TravelerOrderState.Confirmed),
    NotConfirmed             (Dict.$("StateCombination.notConfirmed"), TravelerOrderState.NotConfirmed),
    DocumentReady            (Dict.$("StateCombination.documentsReady"), TravelerOrderState.DocumentsReady),
    DocumentsDelivered       (Dict.$("StateCombination.documentsDelivered"), TravelerOrderState.DocumentsGiven),
    Archived                 (Dict.$("StateCombination.archived"), TravelerOrderState.Archived),
    FromArchive              (Dict.$("StateCombination.fromArchive"), TravelerOrderState.FromArchive),
    CancelledWithPenalty     (Dict.$("StateCombination.cancelledWithPenalty"), TravelerOrderState.CancelledWithPenalty),
    Cancelled                (Dict.$("StateCombination.cancelled"), TravelerOrderState.Cancelled),
    ;

    public final String title;
    public final List<TravelerOrderState> states;

    StateCombination(String title, TravelerOrderState... states){
        this.title = title;
        // Copies the varargs into an ImmutableList, so the list shared by every user of a constant
        // cannot be changed; copyOf throws on null elements.
        this.states = ImmutableList.copyOf(states);
    }

    public static StateCombination get(String name) {
        // A name that matches no constant, as findByName reports through an empty Optional, yields
        // Active rather than failing.
        return EnumUtils.findByName(name, values()).orElse(Active);
    }

    @Override
    public String toString() {
        // get looks constants up by name, not by this title, so a title cannot be fed back into
        // get.
        return title;
    }
}
