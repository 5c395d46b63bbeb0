/*
 * Lists the kinds of service an order can hold, each with a persisted numeric id; the ids do not
 * follow declaration order, so ordinal() cannot stand in for id.
 */
package order.model;

import common.base.HasId;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum ServiceType implements HasId {
    Flight          (0),
    Bus             (9),
    Train           (7),
    Hotel           (1),
    Transfer        (2),
    Insurance       (3),
    Visa            (4),
    OtherService    (5), // Разные
    ExcursionTour   (8), // Экскурсионные туры (Групповые туры)
;
    @Getter public final int id;
}
