/*
 * Holds one diff result tagged by op(). Equal and Uncomparable carry no object, Add and Remove
 * carry the object concerned, and Update also lists the changed fields, inners and subs.
 */
package common.base.model;

import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;

public abstract class Rec {
    protected final Obj obj;

    public enum Op {Eq, Err, Add, Update, Remove}

    public abstract Op op();

    public Rec(Obj obj) {
        this.obj = obj;
    }

    public Obj obj() {
        return obj;
    }

    public static class Equal extends Rec {
        public Op op() {
            return Op.Eq;
        }

        public Equal() {
            super(null);
        }
    }

    public static class Uncomparable extends Rec {
        public Op op() {
            return Op.Err;
        }

        public Uncomparable() {
            super(null);
        }
    }

    public static class Add extends Rec {
        public Op op() {
            return Op.Add;
        }

        public Add(Obj obj) {
            super(obj);
        }
    }

    public static class Update extends Rec {
        private final List<FieldMeta> changedFields;
        private final Multimap<SubMeta, Rec> changedSubs;
        private final Map<InnerMeta, Rec> changedInners;

        public Op op() {
            return Op.Update;
        }

        /**
         * The three collections are kept by reference as passed.
         */
        public Update(Obj obj, List<FieldMeta> changedFields, Map<InnerMeta, Rec> changedInners, Multimap<SubMeta, Rec> changedSubs) {
            super(obj);
            this.changedFields = changedFields;
            this.changedInners = changedInners;
            this.changedSubs = changedSubs;
        }

        public List<FieldMeta> changedFields() {
            return changedFields;
        }

        public Multimap<SubMeta, Rec> changedSubs() {
            return changedSubs;
        }

        public Map<InnerMeta, Rec> changedInners() {
            return changedInners;
        }

        /**
         * Looks only at field and inner changes; changed subs alone leave this false.
         */
        public boolean isFieldsChanged() {
            return !changedFields.isEmpty() || !changedInners.isEmpty();
        }
    }

    public static class Remove extends Rec {
        public Op op() {
            return Op.Remove;
        }

        public Remove(Obj obj) {
            super(obj);
        }
    }

    /**
     * Unchecked cast to whatever subtype the caller assigns to, so a mismatch throws
     * ClassCastException at that assignment; check op() first.
     */
    public <T extends Rec> T cast() {
        return (T)this;
    }
}
