/*
 * Preset party sizes given as adult and child counts with dictionary labels, plus Input for any
 * other combination.
 */
package customer.model;

import common.base.util.EnumUtils;

import customer.Dict;

public enum TouristCounts {
    Double(2, 0),
    Single(1, 0),
    DoubleOneChild(2, 1),
    DoubleTwoChildren(2, 2),
    SingleOneChild(1, 1),
    SingleTwoChildren(1, 2),
    Triple(3, 0),
    Quadriple(4, 0),
    Input(0, 0);

    public final int adults;
    public final int children;
    public final String label;

    TouristCounts(int adults, int children) {
        this.adults = adults;
        this.children = children;
        label = EnumUtils.getLabel(this, Dict.get());
    }

    @Override
    public String toString() {
        return label;
    }


    /**
     * Returns the first constant with exactly these counts, or Input if none matches. Example: (2,
     * 1) gives DoubleOneChild, (3, 1) gives Input, and (0, 0) matches Input itself.
     */
    public static TouristCounts get(int adults, int children) {
        for (TouristCounts tc : values()) {
            if (tc.adults == adults && tc.children == children)
                return tc;
        }
        return Input;
    }

    /**
     * Runs the same search as get, with the same fallback to Input.
     */
    public static TouristCounts getOrInput(int adults, int children) {
        for (TouristCounts tc : values()) {
            if (tc.adults == adults && tc.children == children)
                return tc;
        }
        return Input;
    }


}
