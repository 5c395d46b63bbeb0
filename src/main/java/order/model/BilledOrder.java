/*
 * Describes an order by id, number, date and legal entity, with optional tour details in Info.
 * Orders built without Info share the blank NO_INFO instance.
 */
package order.model;

import common.base.HasId;
import common.date.OptDate;

import tourism.model.LegalEntityBase;

public class BilledOrder implements HasId {

    public final int id;
    public final String number;
    public final OptDate date;
    public final LegalEntityBase legalEntity;
    public final Info info;

    public static class Info {

        public final OptDate tourStart;
        public final OptDate tourEnd;
        public final String countries;
        public final String firstTourist;
        public final int numTourists;
        public final String confirmationNumber;
        public final OptDate confirmationDate;

        public Info(OptDate tourStart, OptDate tourEnd, String countries, String firstTourist, int numTourists, String confirmationNumber, OptDate confirmationDate) {
            this.tourStart = tourStart;
            this.tourEnd = tourEnd;
            this.countries = countries;
            this.firstTourist = firstTourist;
            this.numTourists = numTourists;
            this.confirmationNumber = confirmationNumber;
            this.confirmationDate = confirmationDate;
        }

        /**
         * Only tour start, countries and first tourist are checked; tour end, tourist count and
         * the confirmation fields do not make Info non-empty.
         */
        public boolean notEmpty() {
            return tourStart.isPresent() || !countries.isEmpty() || !firstTourist.isEmpty();
        }
    }

    /**
     * Shared blank Info with no dates, empty strings and zero tourists, so notEmpty returns false.
     */
    private static final Info NO_INFO = new Info(OptDate.noDate(), OptDate.noDate(), "", "", 0, "", OptDate.noDate());

    public BilledOrder(int id, String number, OptDate date, LegalEntityBase legalEntity) {
        this(id, number, date, legalEntity, NO_INFO);
    }

    public BilledOrder(int id, String number, OptDate date, LegalEntityBase legalEntity, Info info) {
        this.id = id;
        this.legalEntity = legalEntity;
        this.number = number;
        this.date = date;
        this.info = info;
    }

    @Override
    public int getId() {
        return id;
    }

    public static BilledOrder empty() {
        // Placeholder with id 0, an empty number, no date and a blank legal entity with id 0.
        return new BilledOrder(0, "", OptDate.noDate(), new LegalEntityBase(0, "", ""));
    }

    public String number() {
        // Falls back to the id when there is no number, so id 42 with an empty number gives 42.
        return number.isEmpty() ? String.valueOf(id) : number;
    }
}
