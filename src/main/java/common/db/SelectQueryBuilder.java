/*
 * Turns dotted path strings into a SQL select over one base table aliased t. Each path component
 * but the last has the form field:table and names a join; the last names the column. Each distinct
 * join prefix gets alias t1, t2 and so on in order of first appearance: selects and order-by paths
 * add left joins, while filter paths add or upgrade them to inner joins. Filters are stored as
 * text with bracketed paths, which getStatement() replaces by alias.column while it builds select,
 * from, joins, where and order by in that order. Bound values gather in params in call order.
 */
package common.db;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import common.date.DateInterval;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectQueryBuilder {
    private final String table;
    /**
     * Quoting function used for table and column names; main wraps names in square brackets.
     */
    private final SqlQuoting q;

    /**
     * Selected paths in call order, duplicates kept; this fixes the select list order.
     */
    private final List<String> selectPaths = Lists.newArrayList();
    /**
     * Each distinct path seen by select or orderBy gets a 1-based number in first-seen order.
     */
    private final Map<String, Integer> paths = Maps.newLinkedHashMap();
    private final List<List<Seg>> filters = Lists.newArrayList();
    private List<String> orderByPaths = Lists.newArrayList();

    /**
     * Join prefix, such as "curr:currencies", mapped to its alias number; insertion order is the
     * join order in the output.
     */
    private Map<String, Integer> joinedTables = Maps.newLinkedHashMap();
    /**
     * Prefixes that some filter touches; these are emitted as inner joins.
     */
    private Set<String> innerJoinPaths = Sets.newHashSet();

    /**
     * Running count of '?' placeholders used by getParamIndexRange.
     */
    private int filterParamCount;
    /**
     * Starts as the shared immutable empty set and is replaced by a HashSet on the first
     * descending path.
     */
    private Set<String> orderByDesc = Collections.emptySet();
    private List<Object> params = Lists.newArrayList();

    public SelectQueryBuilder(String table, SqlQuoting q) {
        this.table = table;
        this.q = q;
    }

    public int select(String path) {
        int index = indexPath(path);
        selectPaths.add(path);
        return index;
    }

    /**
     * A new path gets size+1: "id" then "guid" give 1 and 2, and asking for "id" again gives 1
     * with no new joins. Only a new path registers left joins for its prefixes.
     */
    public int indexPath(String path) {
        final int index;
        if (paths.containsKey(path)) {
            index = paths.get(path);
        } else {
            index = paths.size() + 1;
            paths.put(path, index);
            makeJoins(path, JoinType.Left);
        }
        return index;
    }

    public Range filterEq(String path, int value) {
        // quotePath brackets the path so filter() parses it as a path; the int is written into the
        // SQL text, not bound.
        return filter(quotePath(path) + " = " + value);
    }

    public Range filterNot(String path, int value) {
        return filter(quotePath(path) + " <> " + value);
    }

    public Range filterEq(String path, String value) {
        // The value is added to params before the filter is stored, so its position matches the
        // single '?' here.
        params.add(value);
        return filter(quotePath(path) + " = ?");
    }

    public Range filterIn(String path, Collection<Integer> values) {
        // Values are written into the SQL text; an empty collection throws
        // IllegalArgumentException.
        Preconditions.checkArgument(!values.isEmpty());
        return filter(quotePath(path) + " in (" + Joiner.on(",").join(values) + ")");
    }

    public Range filterDate(String path, DateInterval interval) {
        // The start bound is inclusive and the end bound exclusive, compared against end.add(1);
        // each present bound adds its value to params in the same order as its '?'.
        Preconditions.checkArgument(interval.notEmpty());
        String seg = "";
        if (interval.start.isPresent()) {
            seg = quotePath(path) + " >= ?";
            params.add(interval.start.toSqlDate());
        }
        if (interval.end.isPresent()) {
            if (!seg.isEmpty()) {
                seg += " and ";
            }
            seg += quotePath(path) + " < ?";
            params.add(interval.end.add(1).toSqlDate());
        }
        return filter(seg);
    }

    public Range filter(String filter) {
        List<Seg> segments = parseSegments(filter);
        // Every path inside brackets becomes an inner join, or upgrades an existing left join, so
        // rows lacking that reference are filtered out.
        segments.stream().filter(s -> s instanceof PathSeg).map(s -> s.value).forEach(p -> makeJoins(p, JoinType.Inner));
        filters.add(segments);
        return getParamIndexRange(filter);
    }

    private static class Seg {
        public final String value;

        protected Seg(String value) {
            this.value = value;
        }
    }

    private static class PathSeg extends Seg {
        public PathSeg(String value) {
            super(value);
        }
    }

    private static class TextSeg extends Seg {
        protected TextSeg(String value) {
            super(value);
        }
    }

    /**
     * Splits text on bracketed paths: "[a:ta.x] <> 1" gives PathSeg "a:ta.x" and TextSeg " <> 1".
     * A ']' outside a path or an empty "[]" throws IllegalStateException. Text after an unclosed
     * '[' ends up as a TextSeg.
     */
    private List<Seg> parseSegments(String src) {
        List<Seg> segs = Lists.newArrayList();
        StringBuilder sb = new StringBuilder();
        int state = 0;

        for (char c : src.toCharArray()) {
            if (c == '[') {
                if (sb.length() > 0) {
                    segs.add(new TextSeg(sb.toString()));
                    sb.setLength(0);
                }
                state = 1;
            } else if (c == ']') {
                if (state == 0) {
                    throw new IllegalStateException("Path not started in '" + src + "'");
                }
                state = 0;
                if (sb.length() > 0) {
                    segs.add(new PathSeg(sb.toString()));
                    sb.setLength(0);
                } else {
                    throw new IllegalStateException("Empty path in '" + src + "'");
                }
            } else {
                sb.append(c);
            }
        }
        if (sb.length() > 0) {
            segs.add(new TextSeg(sb.toString()));
        }
        return segs;
    }

    public void orderBy(String path, boolean desc) {
        // Registers the path like a select, so its joins exist, without adding it to the select
        // list.
        indexPath(path);
        orderByPaths.add(path);

        if (desc) {
            if (orderByDesc.isEmpty()) {
                orderByDesc = Sets.newHashSet();
            }
            orderByDesc.add(path);
        }
    }

    private Range getParamIndexRange(String filter) {
        // Counts '?' in the raw filter text. With the counter at 0, a filter with two placeholders
        // returns [1,3) and leaves the counter at 3.
        int count = CharMatcher.is('?').countIn(filter);
        if (count > 0) {
            int start = filterParamCount + 1;
            int end = filterParamCount = start + count;
            return Range.closedOpen(start, end);
        } else {
            // filter without parameters
            return Range.closedOpen(0, 1);
        }
    }

    private String quotePath(String path) {
        return "[" + path + "]";
    }

    public String getStatement() {
        // Sections must be built in this order, and joins must come after every select, filter and
        // orderBy call, because those calls register the aliases it prints.
        StringBuilder sb = new StringBuilder();
        select(sb);
        from(sb);
        joins(sb);
        where(sb);
        orderBy(sb);
        return sb.toString();
    }

    private void select(StringBuilder sb) {
        sb.append("select \n");

        boolean first = true;
        for (String path : selectPaths) {
            if (!first) {
                sb.append(", \n");
            } else {
                first = false;
            }
            sb.append("  ").append(tableField(path));
        }
        sb.append(" \n");
    }

    private String tableField(String path) {
        // Resolves the alias of the path's prefix and strips any ":table" from the last component.
        // In main, "curr:currencies.code" gives t2 plus the quoted "code"; a path without dots
        // uses the base alias t.
        String table = tableName(path);
        String field = cutTablePart(lastComp(path));
        return table + "." + q.uote(field);
    }

    private enum JoinType {
        Left, Inner
    }

    private void makeJoins(String path, JoinType joinType) {
        // Paths without a dot live on the base table and need no join.
        if (path.contains(".")) {
            String ref2table = init(path);
            List<String> tables = Splitter.on('.').splitToList(ref2table);

            StringBuilder forPath = new StringBuilder();
            // Walks prefixes from the shortest up, so a parent join is always registered, and
            // printed, before its child: "a:ta.b:tb.col" registers "a:ta" and then "a:ta.b:tb".
            for (String table : tables) {
                if (forPath.length() > 0) {
                    forPath.append(".");
                }
                forPath.append(table);
                String key = forPath.toString();

                if (!joinedTables.containsKey(key)) {
                    // Aliases are numbered from 1, one past the largest so far.
                    int newIndex = joinedTables.values().stream().max(Comparator.naturalOrder()).orElse(0) + 1;
                    joinedTables.put(key, newIndex);
                    if (joinType == JoinType.Inner) {
                        innerJoinPaths.add(key);
                    }
                } else if (joinType == JoinType.Inner && !innerJoinPaths.contains(key)) {
                    // inner join overrides left join (upgrade left join to inner)
                    innerJoinPaths.add(key);
                }
            }
        }
    }

    private String init(String path) {
        // Everything before the last dot; callers only pass paths that contain a dot.
        return path.substring(0, path.lastIndexOf('.'));
    }

    private String tableName(String path) {
        // Alias of the join named by the path's prefix, or the base alias t for a single-component
        // path.
        if (path.contains(".")) {
            return "t" + joinedTables.get(init(path));
        } else {
            return "t";
        }
    }

    private void from(StringBuilder sb) {
        sb.append("from ").append(q.uote(table)).append(" as t");
        sb.append(" \n");
    }

    private void joins(StringBuilder sb) {
        // Each prefix joins its table on parent.field = alias.id. A top-level prefix hangs off
        // base alias t, since dependency 0 prints as plain "t". In main,
        // "tour_search:tour_search.curr:currencies" with alias 3 joins currencies as t3 on t1.curr
        // = t3.id.
        for (Map.Entry<String, Integer> e : joinedTables.entrySet()) {
            String path = e.getKey();
            int index = e.getValue();

            String field, table;
            int dependsOnTable;
            if (path.contains(".")) {
                String leaf = lastComp(path);
                field = field(leaf);
                table = table(leaf);
                dependsOnTable = joinedTables.get(init(path));
            } else {
                field = field(path);
                table = table(path);
                dependsOnTable = 0;
            }
            // A prefix that any filter touched is joined inner; all others are left joins.
            String joinType = innerJoinPaths.contains(path) ? "inner" : "left";
            sb.append("  ").append(joinType).append(" join ").append(q.uote(table)).append(" as t").append(index);
            String dep = dependsOnTable == 0 ? "" : String.valueOf(dependsOnTable);
            sb.append(" on ").append("t").append(dep).append(".").append(q.uote(field));
            sb.append(" = ").append("t").append(index).append(".").append(q.uote("id"));
            sb.append(" \n");
        }
    }

    private String field(String path) {
        // Each join component must contain ':'; without one, indexOf gives -1 and substring
        // throws.
        return path.substring(0, path.indexOf(':'));
    }

    private String table(String path) {
        return path.substring(path.indexOf(':') + 1);
    }

    private void where(StringBuilder sb) {
        if (!filters.isEmpty()) {
            sb.append("where \n");

            for (List<Seg> filter : filters) {
                // Compared by identity with the first list, so only the first filter goes without
                // "and".
                if (filter == filters.get(0)) {
                    sb.append("  ");
                } else {
                    sb.append("  and ");
                }
                for (Seg seg : filter) {
                    String text;
                    if (seg instanceof PathSeg) {
                        text = tableField(seg.value);
                    } else {
                        text = seg.value;
                    }
                    sb.append(text);
                }
                sb.append(" \n");
            }
        }
    }

    private void orderBy(StringBuilder sb) {
        // order by
        if (orderByPaths.size() > 0) {
            sb.append("order by \n");
            for (String path : orderByPaths) {
                if (!path.equals(orderByPaths.get(0))) {
                    sb.append(", \n");
                }
                sb.append("  ").append(tableField(path));
                if (orderByDesc.contains(path)) {
                    sb.append(" desc");
                }
            }
        }
    }

    /**
     * Holds values from filterEq(String) and filterDate in call order; placeholders written by
     * hand in filter() text add nothing here.
     */
    public List<Object> getParams() {
        return params;
    }

    private String lastComp(String path) {
        // The last dotted component, or the whole path when it has no dot.
        int index = path.lastIndexOf(".");
        if (index != -1) {
            return path.substring(index + 1);
        } else {
            return path;
        }
    }

    private String cutTablePart(String field) {
        // Drops a ":table" suffix, so a reference column such as "curr:currencies" selects just
        // "curr".
        if (field.contains(":")) {
            return field.substring(0, field.indexOf(":"));
        } else {
            return field;
        }
    }

    public static void main(String[] args) {
        // Builds a sample query with bracket quoting and prints the generated statement.
        SelectQueryBuilder b = new SelectQueryBuilder("tour_select", s -> "[" + s + "]");
        b.select("id");
        b.select("guid");
        b.select("tour_search:tour_search.country");
        b.select("curr:currencies.supported");
        b.select("tour_search:tour_search.curr:currencies.id");
        b.select("tour_search:tour_search.curr:currencies.name");
        b.select("curr:currencies.code");

        b.filterEq("tour_search", 0);
        b.filterEq("tour_search:tour_search.lanbevio:contractors.name", 0);
        b.filter("[tour_search:tour_search.order:traveler_order.state] <> 1");
        b.orderBy("tour_search:tour_search.order:traveler_order.date", false);
        System.out.println(b.getStatement());
    }
}
