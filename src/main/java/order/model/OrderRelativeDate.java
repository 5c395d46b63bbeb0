/*
 * Anchor points in an order's timeline, each with a fixed id and a dictionary label. The Before
 * and After kinds take a day offset. resolve shifts the anchor date by that offset, and label(int)
 * fills the offset into the text when the label contains N.
 */
package order.model;

import common.base.HasId;
import common.base.util.EnumUtils;

import java.time.LocalDate;
import java.util.EnumSet;

import order.Dict;

public enum OrderRelativeDate implements HasId {

    Undefined             (0),
    BeforePayment         (1),
    Payment               (2),
    BeforeVisaDocsTaking  (3),
    VisaDocsTaking        (4),
    BeforeTourStart       (5),
    TourStart             (6),
    AfterTourStart        (7),
    BeforeTourEnd         (8),
    TourEnd               (9),
    AfterTourEnd         (10);

    public final int    id;
    public final String label;

    OrderRelativeDate(int id) {
        this.id = id;
        this.label = EnumUtils.getLabel(this, Dict.get());
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return label;
    }

    public boolean withOffset() {
        switch (this) {
        case BeforePayment       :
        case BeforeVisaDocsTaking:
        case BeforeTourStart     :
        case AfterTourStart      :
        case   BeforeTourEnd     :
        case     AfterTourEnd    : return true;
        default                  : return false;
        }
    }

    public boolean isAfter() {
        switch (this) {
        case   AfterTourStart:
        case     AfterTourEnd: return true;
        default              : return false;
        }
    }

    /**
     * Before kinds move the date earlier and After kinds move it later. With anchor day 20 and
     * offset 3, BeforeTourStart gives day 17, while AfterTourStart negates the offset and gives
     * day 23. Kinds without an offset, such as Payment or TourStart, return the date unchanged and
     * ignore offset.
     */
    public LocalDate resolve(LocalDate date, int offset) {
        if (withOffset()) {
            if (isAfter())
                offset = -offset;
            return date.minusDays(offset);
        }
        return date;
    }

    /**
     * Passes Undefined as the default for ids that match no constant.
     */
    public static OrderRelativeDate getById(int n) {
        return EnumUtils.getById(n, values(), Undefined);
    }

    /**
     * A label containing N is fetched again from the dictionary with offset as its argument; any
     * other label ignores offset.
     */
    public String label(int offset) {
        if (label.contains("N"))
            return Dict.$(EnumUtils.simpleDictKey(this), offset);
        else
            return label;
    }

    public boolean requiresOffset() {
        return REQUIRE_OFFSET.contains(this);
    }

    /**
     * Holds the same six kinds for which withOffset returns true, so the two checks agree; both
     * must change together when a kind is added.
     */
    private static final EnumSet<OrderRelativeDate> REQUIRE_OFFSET =
            EnumSet.of(BeforePayment, BeforeVisaDocsTaking, BeforeTourStart, AfterTourStart, BeforeTourEnd, AfterTourEnd);

}//-------------------------------------------------------------------------------------------------
