/*
 * Turns order costs into invoice entries. create walks the costs in order and, for each one,
 * createEntries builds a single entry through makeInvoiceEntry, which takes its description, unit
 * and quantity from the optional pack service. Flight and train entries are then expanded through
 * split, and hotel entries go through appendLastName. Without a pack service, the quantity is the
 * caller's defaultQuantity and the unit is Piece. For example, a hotel with 3 nights gives
 * quantity 3 in Days, and a flight for 2 tourists gives quantity 2 in Pieces before it is split.
 */
package financial.invoice;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import order.model.OrderCost;
import order.model.PackService;
import order.service.ServiceType;

public class InvoiceEntryCreator {

  public List<InvoiceEntry> create(List<OrderCost> costs, int defaultQuantity) {
    List<InvoiceEntry> entries = Lists.newArrayList();
    for (OrderCost oc : costs) {
      entries.addAll(createEntries(oc, defaultQuantity));
    }
    return entries;
  }

  private int getQuantity(OrderCost cost, int defaultQuantity) {
    if (cost.packService.isPresent()) {
      PackService s = cost.packService.get();
      // Hotels are counted in nights; every other service is counted per tourist.
      return s.type.isHotel() ? s.nights : s.tourists.size();
    } else {
      return defaultQuantity;
    }
  }

  private InvoiceEntry.Unit getUnit(OrderCost oc) {
    if (oc.packService.isPresent())
      return oc.packService.get().type.isHotel() ? InvoiceEntry.Unit.Day : InvoiceEntry.Unit.Piece;
    else
      return InvoiceEntry.Unit.Piece;
  }

  // Without an explicit description, builds one from the service type, name and dates
  private String makeDescription(OrderCost oc) {
    // An explicit description always wins, even when a pack service is present; a cost without a
    // pack service keeps its description, even if it is empty.
    if (oc.description.isEmpty() && oc.packService.isPresent()) {
      PackService s = oc.packService.get();
      // OtherService shows only its name, with no type prefix and no dates.
      if (s.type == ServiceType.OtherService)
        return s.name;
      StringBuilder b = new StringBuilder();
      b.append(s.type.toString());
      b.append(" ");
      b.append(s.name);
      if (s.date.isPresent()) {
        // Only hotels and insurance get a range: the start date without a year, and the end date
        // as start plus nights, with a year. A start plus 5 nights ends 5 days later. Only hotels
        // put a comma after the name.
        if (s.type.isHotel() || s.type == ServiceType.Insurance) {
          if (s.type.isHotel()) b.append(",");
          b.append(" с ");
          b.append(s.date.get().formatNoYear());
          b.append(" по ");
          b.append(s.date.get().add(s.nights).format());
        } else {
          // Other dated services get the single start date, fully formatted.
          b.append(" ").append(s.date.get().format());
        }
      }
      return b.toString();

    } else {
      return oc.description;
    }
  }

  private List<InvoiceEntry> createEntries(OrderCost oc, int defaultQuantity) {
    List<InvoiceEntry> entries = Lists.newArrayList();
    InvoiceEntry entry = makeInvoiceEntry(oc, defaultQuantity);
    if (oc.packService.isPresent()) {
      PackService s = oc.packService.get();
      if (s.type == ServiceType.Flight || s.type == ServiceType.Train) {
        entries.addAll(entry.split());
      } else if (s.type.isHotel()) {
        entries.add(entry.appendLastName());
      } else {
        entries.add(entry);
      }
    } else {
      entries.add(entry);
    }
    return entries;
  }

  private InvoiceEntry makeInvoiceEntry(OrderCost oc, int defaultQuantity) {
    // When there is no pack service, the type is empty and the tourist list is an empty list
    // rather than null.
    return new InvoiceEntry(0, 0, oc.packService.map(s -> s.type),
      makeDescription(oc), getUnit(oc), getQuantity(oc, defaultQuantity), oc.cost,
      oc.equivCost, oc.equivCurr, oc.packService.map(s -> s.tourists).orElse(Collections.emptyList()),
      oc.id, Optional.empty());
  }
}
