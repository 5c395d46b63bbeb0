/*
 * Holds a partial change to the four object rights, where null leaves a right unchanged; it is
 * read from or written to letter-sign text, merged with a newer diff and laid over a full
 * ObjectAccess.
 */
package access;

/**
 * Изменение прав доступа к объекту. Значение null означает, что право не
 * меняется.
 */
public class ObjectAccessDiff {

    public final Boolean view, add, edit, remove;

    public ObjectAccessDiff(String def) {
        // decode fills index 0 with add and index 1 with view, e.g. "V+A-" gives add false, view
        // true, edit and remove null.
        Boolean[] e = decode(def);
        add = e[0];
        view = e[1];
        edit = e[2];
        remove = e[3];
    }

    protected ObjectAccessDiff(Boolean add, Boolean view, Boolean edit,
            Boolean remove) {
        super();
        this.add = add;
        this.view = view;
        this.edit = edit;
        this.remove = remove;
    }

    /** Декодировать формат вида A+V-E+R-
     */
    public static Boolean[] decode(String def) {
        Boolean[] ok = new Boolean[4];
        // Text is read in pairs, so its length must be even; a sign other than '+' means false,
        // unknown letters are skipped and a repeated letter keeps its last value.
        for (int i = 0; i < def.length(); i += 2) {
            char a = def.charAt(i);
            char b = def.charAt(i + 1);

            if (a == 'V')
                ok[1] = b == '+';
            else if (a == 'A')
                ok[0] = b == '+';
            else if (a == 'E')
                ok[2] = b == '+';
            else if (a == 'R')
                ok[3] = b == '+';
        }
        return ok;
    }

    /**
     * Only set rights are written, always in the order A, V, E, R, so decoding the result gives
     * the same rights back.
     */
    public String encode() {
        StringBuilder a = new StringBuilder();

        if (add != null) {
            a.append("A");
            a.append(add ? "+" : "-");
        }
        if (view != null) {
            a.append("V");
            a.append(view ? "+" : "-");
        }
        if (edit != null) {
            a.append("E");
            a.append(edit ? "+" : "-");
        }
        if (remove != null) {
            a.append("R");
            a.append(remove ? "+" : "-");
        }

        return a.toString();
    }

    public ObjectAccessDiff change(ObjectAccessDiff diff) {
        ObjectAccessDiff nd = new ObjectAccessDiff(change(add, diff.add),
                change(view, diff.view), change(edit, diff.edit),
                change(remove, diff.remove));
        return nd;
    }

    /**
     * A set newer value wins, otherwise the old one stays: old true with diff null gives true, old
     * true with diff false gives false.
     */
    private Boolean change(Boolean old, Boolean diff) {
        if (old != null && diff == null)
            return old;
        else if (diff != null)
            return diff;
        else
            return null;
    }

    public ObjectAccess applyTo(ObjectAccess old) {
        return new ObjectAccess(add == null ? old.add : add,
                view == null ? old.view : view, edit == null ? old.edit : edit,
                remove == null ? old.remove : remove);
    }

}
