/*
 * Models an airport with its code, country and terminal list, and defines content equality for it
 * and its terminals.
 */
package order.model;

import common.base.EqChain;
import common.base.Equivalence;

import java.util.List;

import tourism.model.Country;

import common.base.IdName;

public class Airport extends IdName<Airport> implements Equivalence<Airport> {

    public final String code;
    public final Country country;
    public final List<Terminal> terminals;

    public Airport(int id, String code, String name, Country country, List<Terminal> terminals) {
        super(id, name);
        this.code = code;
        this.country = country;
        this.terminals = terminals;
    }

    @Override
    public boolean equalsTo(Airport a) {
        // The airport's own id is not compared. Country is matched by id only, and the terminal
        // lists through Equivalence.areEqual.
        return EqChain.start().eq(code, a.code).eq(name, a.name).eqId(country, a.country)
                .check(Equivalence.areEqual(terminals, a.terminals))
                .result();
    }

    public static class Terminal extends IdName<Airport.Terminal> implements Equivalence<Airport.Terminal> {

        public Terminal(int id, String name) {
            super(id, name);
        }

        @Override
        public boolean equalsTo(Terminal t) {
            // Terminals count as equal when their names match, whatever their ids.
            return name.equals(t.name);
        }
    }

    /**
     * Returns a copy with the same id, code, name and country but the given terminals.
     */
    public Airport with(List<Airport.Terminal> terminals) {
        return new Airport(id, code, name, country, terminals);
    }
}
