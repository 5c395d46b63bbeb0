package customer.model;

import common.base.HasId;
import common.base.util.EnumUtils;

import util.grammar.Noun;

/**
 * Age of a child in a tour search, 1 to 17 years; Unselected (age 0) means not given.
 */
public enum ChildAge implements HasId {
    Unselected(0),
    Age1(1), Age2(2), Age3(3), Age4(4), Age5(5), Age6(6), Age7(7), Age8(8), Age9(9),
    Age10(10), Age11(11), Age12(12), Age13(13), Age14(14), Age15(15), Age16(16), Age17(17);

    public final int age;
    /** E.g. "1 год", "3 года", "12 лет"; empty for Unselected. */
    public final String label;

    ChildAge(int age) {
        this.age = age;
        this.label = age == 0 ? "" : age == 1 ? "1 год" : Noun.getNumberForm("год", age);
    }

    /**
     * An unknown age gives Unselected.
     */
    public static ChildAge get(int age) {
        return EnumUtils.getById(age, values(), Unselected);
    }

    @Override
    public int getId() {
        return age;
    }

    @Override
    public String toString() {
        return label;
    }
}
