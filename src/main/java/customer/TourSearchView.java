/*
 * Static helpers that turn a TourSearch into short display strings for tables and summaries:
 * dates, hotel, nights, country, tourists and budget. digest chains most of them into one
 * comma-separated line. Unset values become "?" or are left out. Several helpers replace spaces
 * with non-breaking spaces so one item is not wrapped in the middle. The private short_ variants
 * drop the spaces around the dash for the compact digest.
 */
package customer;

import static customer.Dict.$;

import common.base.Currency;
import common.date.Date;

import customer.model.ChildAge;
import customer.model.TourSearch;
import customer.model.TouristCounts;

import java.util.Optional;

public class TourSearchView {

    public static String tourStartRange(TourSearch tourSearch) {
        return tourStartRange(tourSearch, false);
    }

    /**
     * A month shared with the end date is written once, and a year is written only where the two
     * dates differ in year or one date is missing. For example, two days in one month and year
     * give the start day alone, a dash, then the end date formatted by formatDMMM, with no year at
     * all.
     */
    private static String tourStartRange(TourSearch tourSearch, boolean short_) {
        StringBuilder sb = new StringBuilder();

        Optional<Date> tourStartFrom = tourSearch.tourStartFrom;
        Optional<Date> tourStartUntil = tourSearch.tourStartUntil;

        // Equal start and end dates collapse to a single date with no year.
        if (tourStartFrom.isPresent() && tourStartUntil.isPresent() && tourStartFrom.get().equals(tourStartUntil.get())) {
            sb.append(tourStartFrom.get().formatDMMM());
        }
        else {
            tourStartFrom.ifPresent(o -> {
                if (tourStartUntil.isPresent() && tourStartUntil.get().month() == o.month()) {
                    sb.append(o.day());
                }
                else {
                    sb.append(o.formatDMMM());
                }
                if (!tourStartUntil.isPresent() || tourStartUntil.get().year() != o.year()) {
                    sb.append(" ");
                    sb.append(o.year());
                    sb.append(" \u0433.");
                }
                if (tourStartUntil.isPresent()) {
                    sb.append(short_ ? "\u2013" : " \u2013 ");
                }
            });
            tourStartUntil.ifPresent(o -> {
                sb.append(o.formatDMMM());
                if (!tourStartFrom.isPresent() || tourStartFrom.get().year() != o.year()) {
                    sb.append(" ");
                    sb.append(o.year());
                    sb.append(" \u0433.");
                }
            });
        }
        // With neither date set the result is "?", so this method never returns an empty string.
        if (sb.length() == 0) {
            sb.append("?");
        }

        // All spaces, including those inside formatted dates, become non-breaking.
        return sb.toString().replace(" ", "\u00A0");
    }

    public static String hotel(TourSearch tourSearch) {
        if (!tourSearch.hotel.isEmpty()) {
            return tourSearch.hotel;
        }
        // A hotel name takes precedence over the class. The class gets the localized "andHigher"
        // text when the flag is set.
        if (!tourSearch.hotelClass.isEmpty()) {
            return tourSearch.hotelClass + (tourSearch.hotelClassAndHigher ? (" " + $("andHigher")) : "");
        }
        return "?";
    }

    public static String nights(TourSearch tourSearch) {
        if (tourSearch.nightsMin > 0) {
            if (tourSearch.nightsMax > 0) {
                // When nightsMax is set it goes to $ with key "nights". Otherwise $ gets 1 for a
                // single night and 5 for any other count.
                return $("nights", tourSearch.nightsMax);
            }
            return $("nights", tourSearch.nightsMin == 1 ? 1 : 5);
        }
        if (tourSearch.nightsMax > 0) {
            return $("nights", tourSearch.nightsMax == 1 ? 1 : 5);
        }
        return "";
    }

    public static String nightsRange(TourSearch tourSearch) {
        return nightsRange(tourSearch, false);
    }

    private static String nightsRange(TourSearch tourSearch, boolean short_) {
        if (tourSearch.nightsMin > 0) {
            if (tourSearch.nightsMax > 0) {
                // For example, min 7 and max 7 give "7"; 7 and 10 give "7 – 10", or "7–10" in
                // short form. With only one bound, the number follows a prefix word.
                if (tourSearch.nightsMin == tourSearch.nightsMax) {
                    return String.valueOf(tourSearch.nightsMax);
                }
                return String.format(short_ ? "%d\u2013%d" : "%d \u2013 %d", tourSearch.nightsMin, tourSearch.nightsMax);
            }
            return "от\u00A0" + tourSearch.nightsMin;
        }
        if (tourSearch.nightsMax > 0) {
            return "до\u00A0" + tourSearch.nightsMax;
        }
        return "";
    }

    public static String country(TourSearch tourSearch) {
        return tourSearch.country.isEmpty() ? "?" : tourSearch.country;
    }

    public static String touristsDensed(TourSearch tourSearch) {
        StringBuilder sb = new StringBuilder();
        // For example, 2 adults and 1 child give the adults abbreviation after 2, a "+", then the
        // children abbreviation after 1. Zero of both gives an empty string.
        if (tourSearch.adults > 0) {
            sb.append(tourSearch.adults);
            sb.append("\u00A0");
            sb.append($("adultsAbbr"));
        }
        if (tourSearch.children > 0) {
            if (sb.length() > 0) {
                sb.append("+");
            }
            sb.append(tourSearch.children);
            sb.append("\u00A0");
            sb.append($("childrenAbbr"));
        }
        return sb.toString();
    }

    public static String tourists(TourSearch tourSearch) {
        StringBuilder sb = new StringBuilder();
        // TouristCounts.get classifies the pair of counts. For Input the counts are spelled out;
        // any other value supplies a ready label, followed by child ages where selected.
        TouristCounts tc = TouristCounts.get(tourSearch.adults, tourSearch.children);
        if (tc == TouristCounts.Input) {
            if (tourSearch.adults > 0) {
                sb.append(tourSearch.adults);
                sb.append(" ");
                sb.append($("adultsAbbr"));
            }
            if (tourSearch.children > 0) {
                if (sb.length() > 0) {
                    sb.append(" + ");
                }
                sb.append(tourSearch.children);
                sb.append(" ");
                sb.append($("childrenAbbr"));
            }
        }
        else {
            sb.append(tc.label);
            if (tourSearch.children > 0) {
                ChildAge age1 = ChildAge.get(tourSearch.firstChildAge);
                ChildAge age2 = ChildAge.get(tourSearch.secondChildAge);
                // The second age is shown only with two or more children, and only if the first
                // age was selected.
                if (age1 != ChildAge.Unselected) {
                    sb.append(" (");
                    sb.append(age1.toString().toLowerCase());
                    if (tourSearch.children > 1 && age2 != ChildAge.Unselected) {
                        sb.append(" ");
                        sb.append($("and"));
                        sb.append(" ");
                        sb.append(age2.toString().toLowerCase());
                    }
                    sb.append(")");
                }
            }
        }
        return sb.toString();
    }

    public static String maxBudget(TourSearch tourSearch) {
        StringBuilder sb = new StringBuilder();

        sb.append(tourSearch.budgetMax);
        
        Currency curr = tourSearch.curr;
        
        // For RUB and BYR the number is followed by the thousand abbreviation, so 150 is displayed
        // as 150 thousand before the currency name is inserted.
        if (requiresThousands(curr)) {
            sb.append(" ");
            sb.append($("thousandAbbr"));
        }
        
        // "$ " is collapsed so the dollar sign sits against the number; remaining spaces become
        // non-breaking.
        return curr.insertCurrencyName(sb.toString()).replace("$ ", "$").replace(" ", "\u00A0");
    }
    
    public static boolean requiresThousands(Currency curr) {
        return "RUB".equals(curr.code) || "BYR".equals(curr.code);
    }

    public static String digest(TourSearch tourSearch) {
        StringBuilder sb = new StringBuilder();

        if (!tourSearch.country.isEmpty()) {
            sb.append(tourSearch.country);
        }
        if (!tourSearch.location.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(tourSearch.location);
        }
        String tourStartRange = tourStartRange(tourSearch, true);
        if (!tourStartRange.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(tourStartRange);
        }
        String nightsRange = nightsRange(tourSearch, true);
        if (!nightsRange.isEmpty()) {
            // tourStartRange never returns an empty string, so the text is already non-empty here,
            // and every later part can start with a separator.
            sb.append(", ");
            sb.append(nightsRange);
            sb.append("\u00A0");
            sb.append($("nightsAbbr"));
        }
        String touristsDensed = touristsDensed(tourSearch);
        if (!touristsDensed.isEmpty()) {
            sb.append(", ");
            if (tourSearch.children > 0) {
                // When there are children, the tourists part starts on a new line after the comma.
                sb.append("\n");
            }
            sb.append(touristsDensed);
        }
        if (!tourSearch.hotel.isEmpty()) {
            sb.append(", ");
            sb.append(tourSearch.hotel);
        }
        else if (!tourSearch.hotelClass.isEmpty()) {
            sb.append(", ");
            sb.append(tourSearch.hotelClass);
            if (tourSearch.hotelClassAndHigher) {
                // "+" is the compact form of the "and higher" flag.
                sb.append("+");
            }
        }
        if (!tourSearch.mealPlan.isEmpty()) {
            sb.append(", ");
            sb.append(tourSearch.mealPlan);
        }
        // A zero or negative budget is left out.
        if (tourSearch.budgetMax > 0) {
            sb.append(", ");
            sb.append($("upTo"));
            sb.append("\u00A0");
            sb.append(maxBudget(tourSearch));
        }

        return sb.toString();
    }
}
