package customer.report;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import common.base.IdName;
import common.date.EnclosedZonedInterval;
import common.swing.component.Funnel;

import core.model.User;

import customer.model.CustomerIntrinsicState;
import customer.model.RefusalStatRow;
import customer.model.StateChange;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Sales funnel built from customer state changes: each segment counts the customers that reached
 * at least its state. Closed sales take the customers whose sale ended in the period (paid or
 * refused); current state takes every active customer as it is now.
 */
public class SalesFunnel {

    public enum Type { ClosedSales, CurrentState }

    /** The funnel stages in sales order. */
    private static final List<CustomerIntrinsicState> STAGES = ImmutableList.of(
            CustomerIntrinsicState.Presale, CustomerIntrinsicState.TourSearch,
            CustomerIntrinsicState.TourOptionsSent, CustomerIntrinsicState.TourChosen,
            CustomerIntrinsicState.OrderCreated, CustomerIntrinsicState.Booked,
            CustomerIntrinsicState.Confirmed, CustomerIntrinsicState.Paid);
    private static final CustomerIntrinsicState LAST = CustomerIntrinsicState.TourEnded;

    public static class CustomerData {
        public final IdName customer;
        public final User manager;

        public CustomerData(IdName customer, User manager) {
            this.customer = customer;
            this.manager = manager;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CustomerData && ((CustomerData) o).customer.id == customer.id;
        }

        @Override
        public int hashCode() {
            return customer.id;
        }

        @Override
        public String toString() {
            return customer.name;
        }
    }

    public static class Segment {
        public final CustomerIntrinsicState state;
        /** Customers that reached this stage. */
        public final List<CustomerData> customers;
        /** Customers that got no further than this stage and refused. */
        public final List<CustomerData> refusedCustomers;
        public final List<RefusalStatRow> refusals;

        Segment(CustomerIntrinsicState state, List<CustomerData> customers, List<CustomerData> refusedCustomers,
                List<RefusalStatRow> refusals) {
            this.state = state;
            this.customers = customers;
            this.refusedCustomers = refusedCustomers;
            this.refusals = refusals;
        }
    }

    private static class Progress {
        final CustomerData data;
        final int level;
        final Optional<String> refusal;

        Progress(CustomerData data, int level, Optional<String> refusal) {
            this.data = data;
            this.level = level;
            this.refusal = refusal;
        }
    }

    private final List<Progress> progress;

    public SalesFunnel(Type type, Multimap<CustomerData, StateChange> changes, EnclosedZonedInterval interval) {
        progress = Lists.newArrayList();
        for (Map.Entry<CustomerData, Collection<StateChange>> e : changes.asMap().entrySet()) {
            int level = -1;
            Optional<String> refusal = Optional.empty();
            for (StateChange change : e.getValue()) {
                if (type == Type.ClosedSales && !interval.contains(change.datetime)) {
                    level = Math.max(level, level(change.previousState));
                    continue;
                }
                level = Math.max(level, Math.max(level(change.state), level(change.previousState)));
                if (change.refusal.isPresent()) {
                    refusal = Optional.of(change.refusal.get().reason.name);
                }
            }
            boolean closed = refusal.isPresent() || level == STAGES.size() - 1;
            if (level >= 0 && (type == Type.CurrentState || closed)) {
                progress.add(new Progress(e.getKey(), level, refusal));
            }
        }
    }

    /** The index of the last stage the state is at or after; -1 for states off the sales path. */
    private static int level(CustomerIntrinsicState state) {
        if (state.isAfter(LAST)) {
            return -1;
        }
        int level = -1;
        for (int i = 0; i < STAGES.size(); i++) {
            if (!state.isBefore(STAGES.get(i))) {
                level = i;
            }
        }
        return level;
    }

    public boolean isEmpty() {
        return progress.isEmpty();
    }

    /** The stages that have customers. */
    public List<Funnel.Segment<Segment>> segments() {
        return allSegments().stream().filter(s -> s.value > 0).collect(Collectors.toList());
    }

    /** Every stage, also those without customers. */
    public List<Funnel.Segment<Segment>> allSegments() {
        return segments(progress);
    }

    /** Every stage for each manager's customers, in the order of allSegments. */
    public ListMultimap<User, Funnel.Segment<Segment>> segmentsByManager() {
        ListMultimap<User, Funnel.Segment<Segment>> result = ArrayListMultimap.create();
        progress.stream().collect(Collectors.groupingBy(p -> p.data.manager))
                .forEach((manager, list) -> result.putAll(manager, segments(list)));
        return result;
    }

    private static List<Funnel.Segment<Segment>> segments(List<Progress> progress) {
        List<Funnel.Segment<Segment>> result = Lists.newArrayList();
        for (int i = 0; i < STAGES.size(); i++) {
            final int level = i;
            List<CustomerData> customers = progress.stream().filter(p -> p.level >= level)
                    .map(p -> p.data).collect(Collectors.toList());
            List<Progress> refused = progress.stream().filter(p -> p.level == level && p.refusal.isPresent())
                    .collect(Collectors.toList());
            Map<String, Long> byReason = refused.stream()
                    .collect(Collectors.groupingBy(p -> p.refusal.get(), Collectors.counting()));
            List<RefusalStatRow> refusals = byReason.entrySet().stream()
                    .map(e -> new RefusalStatRow(e.getKey(), e.getValue().intValue(),
                            (int) Math.round(100.0 * e.getValue() / refused.size())))
                    .sorted().collect(Collectors.toList());
            Segment segment = new Segment(STAGES.get(i), customers,
                    refused.stream().map(p -> p.data).collect(Collectors.toList()), refusals);
            result.add(new Funnel.Segment<>(segment, customers.size(), STAGES.get(i).label));
        }
        return result;
    }
}
