/*
 * Enumerates the kinds of service an order can contain, each with a numeric id, a one-letter
 * symbol and display labels. Constants can be looked up by id or by symbol, and two helpers leave
 * out Package. Declaration order differs from id order, so values() and enum comparison follow the
 * declaration, not the ids.
 */
package order.service;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import common.base.HasId;
import common.base.util.EnumUtils;
import common.swing.Resources;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import order.Dict;

public enum OrderServiceType implements HasId, Comparable<OrderServiceType> {

    Flight(0, "label.flight", "F"),
    Hotel(1, "label.hotel", "H"),
    Transfer(2, "label.transfer", "T"),
    Insurance(3, "label.insurance", "I"),
    OtherService(5, "label.otherService", "S"),
    Visa(4, "label.visa", "V"),
    ExcursionTour(8, "label.excursionTour", "E"),
    Bus(9, "label.bus", "B"),
    Train(7, "label.train", "R"),
    Package(6, "label.package", "P");

    /**
     * Maps each id to its constant for get. The ten ids 0 to 9 are distinct, since ImmutableMap's
     * builder rejects duplicate keys when the class initialises.
     */
    private static Map<Integer, OrderServiceType> map =
        ImmutableMap.<Integer, OrderServiceType>builder()
            .put(Flight.id, Flight)
            .put(Train.id, Train)
            .put(Bus.id, Bus)
            .put(Hotel.id, Hotel)
            .put(Transfer.id, Transfer)
            .put(Insurance.id, Insurance)
            .put(Visa.id, Visa)
            .put(OtherService.id, OtherService)
            .put(ExcursionTour.id, ExcursionTour)
            .put(Package.id, Package)
            .build();

    public final int id;
    public final String symbol; // single
    public final String label;
    public final String labelInGenitive;

    private OrderServiceType(int id, String labelId, String symbol) {
        this.id = id;
        this.label = EnumUtils.getLabel(this, Dict.get());
        // The genitive label comes from a resource key built from labelId; for example, label.bus
        // becomes label.busInGenitive.
        this.labelInGenitive = Resources.getText(labelId+"InGenitive", OrderServiceType.class);
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return label;
    }

    public static OrderServiceType get(int id) {
        // Returns null for an id that is not in the map, such as 10.
        return map.get(id);
    }

    @Override
    public int getId() {
        return id;
    }

    public boolean isFlight() {
        return this == Flight;
    }

    public static Collection<OrderServiceType> allButPackage() {
        // Yields an immutable copy of the nine remaining constants in declaration order.
        Predicate<OrderServiceType> predicate = (OrderServiceType t) -> t != Package;
        return ImmutableList.copyOf(
            Iterables.filter(ImmutableList.copyOf(values()), predicate));
    }

    public String getLabelInGenitive() {
        return labelInGenitive;
    }

    public static Optional<OrderServiceType> getBySymbol(String symbol) {
        // Scans the ten symbols linearly. A null or unknown symbol yields empty, because no stored
        // symbol is null.
        for (OrderServiceType serviceType : values()) {
            if (serviceType.symbol.equals(symbol)) {
                return Optional.of(serviceType);
            }
        }
        return Optional.empty();
    }

    public static Stream<OrderServiceType> streamNoPackage() {
        // Lazy stream counterpart of allButPackage, in the same declaration order.
        return Stream.of(values()).filter(st -> st != Package);
    }
}
