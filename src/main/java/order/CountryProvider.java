/*
 * Looks up the departure and arrival countries for a date, empty when none is available.
 */
package order;

import java.time.LocalDate;
import java.util.Optional;

import tourism.model.Country;

public interface CountryProvider {

  Optional<Country> getDepartureCountry(LocalDate date);

  Optional<Country> getArrivalCountry(LocalDate date);
}
