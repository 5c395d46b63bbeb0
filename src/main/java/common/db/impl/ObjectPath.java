/*
 * Turns dotted object paths into SQL join clauses, column references and column aliases for
 * queries over an object schema. Callers register paths with add or addInner, set the root schema
 * with setSource, then call build, which walks every prefix of each path, joins one aliased table
 * per prefix and records the alias in joinedPaths. getField, getFieldWithAS and handleCondition
 * read those aliases, so they must follow build; root columns use the bare alias "t". Static
 * helpers pull bracketed paths out of templates, find link paths between schemas and encode paths
 * as aliases through a map shared by all instances.
 */
package common.db.impl;

import com.google.common.collect.Lists;

import common.base.util.StringUtils;
import common.db.Conn;
import common.db.DatabaseType;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class ObjectPath {

    /**
     * Paths joined with left joins; a LinkedHashSet, so duplicates are dropped.
     */
    private Set<String> leftPaths = new LinkedHashSet<String>();
    /**
     * Paths joined with inner joins, or with left joins once forceOuterJoins has been called.
     */
    private Set<String> innerPaths = new LinkedHashSet<String>();
    /**
     * Number of the first join alias; build adds the inner join count to it, and the sum stays
     * stored for later builds.
     */
    private int startTableIndex = 1;
    /**
     * Maps each joined path prefix, such as "a" or "a.b", to the number of its alias, so "a" ->
     * "1" means the prefix is read as t1.
     */
    private Map<String, String> joinedPaths = new HashMap<String, String>();
    private ObjectSchema source;
    private StringBuilder joins = new StringBuilder();
    private boolean forceOuterJoins;


    /**
     * Set by build and cleared by every mutator, so getJoins gives an empty string until the paths
     * are built again.
     */
    private boolean built = false;
    private final static String INNER = "inner";
    private final static String LEFT = "left";
    /**
     * Static, so the generated alias keys and their counter are shared by every instance and reset
     * by clear on any of them.
     */
    private static Map<String, String> map = new HashMap<String, String>();
    private static int index = 1;
    private static final String SQLPATH_PREFIX = "sqlpath__";
    private static final String DOT_CODE = "__";
    private static final String COLON = "___";
    private DataSchema dataSchema;

    /**
     * Any change to the paths or the source marks the joins stale.
     */
    public void add(String path) {
        if (!leftPaths.contains(path)) {
            leftPaths.add(path);
        }

        built = false;
    }

    public void addInner(String path){
        if (!innerPaths.contains(path)) {
            innerPaths.add(path);
        }

        built = false;
    }

    public void addAllLeft(List<String> paths){
        leftPaths.addAll(paths);
        built = false;
    }

    public void addAllInner(List<String> paths){
        innerPaths.addAll(paths);
        built = false;
    }

    public void setSource(ObjectSchema source, DataSchema dataSchema) {
        this.source = source;
        this.dataSchema = dataSchema;

        built = false;
    }

    public void setStartFieldIndex(int startFieldIndex){
        built = false;
    }

    public void setStartTableIndex(int startTableIndex){
        this.startTableIndex = startTableIndex;
        built = false;
    }

    /**
     * Returns an empty string both before the first build and after any later change.
     */
    public String getJoins() {
        if (!built){
            return "";
        }

        return joins.toString();
    }

    /*
    * Builds the join clauses for the registered paths. Inner paths are joined with inner joins
    * (or left joins when outer joins are forced), the remaining paths with left joins.
    * */
    public void build(Conn conn) {
        if (conn == null){
            return;
        }

        // Starting from empty means a rebuild emits each prefix join once instead of appending to
        // the earlier clauses.
        joins = new StringBuilder();
        joinedPaths.clear();

        // Inner paths are built first; their join count advances the table index used by the left joins.
        startTableIndex += buildJoin(forceOuterJoins ? LEFT : INNER, innerPaths.toArray(), conn);
        // Left paths reuse prefixes the inner pass already joined: with inner "a.b.c" and left
        // "a.d", the inner pass makes t1 for "a" and t2 for "a.b", and the left pass emits nothing
        // for "a".
        buildJoin(LEFT, leftPaths.toArray(), conn);
        built = true;
    }


    /**
     * Emits one join per path prefix not yet in joinedPaths, numbering aliases from
     * startTableIndex, and returns how many joins it added.
     */
    private int buildJoin(String joinType, Object[] paths, Conn conn){
        int count = 0;
        // A local copy, so the field only moves when build adds the returned count.
        int startTableIndex = this.startTableIndex;
        // Sorting fixes the join order no matter the order the paths were added in.
        Arrays.sort(paths);
        for (int pathIndex = 0; pathIndex < paths.length; pathIndex++) {
            String path = (String) paths[pathIndex];
            // A single node is a column of the root table "t" and needs no join.
            if (PathUtils.isSingleNode(path)) {
                continue;
            }

            String subpath = PathUtils.subpathWithoutLast(path);
            int dotIndex = 0;
            String name = source.getName();
            String prefix;
            do {
                // Grows the prefix one node at a time; for subpath "a.b" the first pass yields "a"
                // and the second "a.b", which ends the loop. A continue inside this do-while still
                // checks that condition.
                dotIndex = subpath.indexOf('.', dotIndex + 1);
                prefix = dotIndex == -1 ? subpath : subpath.substring(0, dotIndex);
                if (joinedPaths.containsKey(prefix)) {
                    continue;
                }

                String joinedTable = getJoinedTable(prefix);
                // A top-level prefix links to the root alias "t"; a deeper one links to its
                // parent's alias, which the earlier, shorter prefixes have already recorded.
                String prefixAlias = "t" + (prefix.indexOf('.') == -1 ? "" : joinedPaths.get(PathUtils.subpathWithoutLast(prefix)));
                String leftLinkField = getLeftLinkField(prefix);
                String rightLinkField = getRightLinkField(prefix);
                // Appends, for example, "left join <table> as t2 on t1.<left field> = t2.<right
                // field>", with table and fields quoted by conn.
                joins
                        .append("\n ").append(joinType).append(" join ").append(conn.quote(joinedTable))
                        .append(" as t").append(String.valueOf(startTableIndex))
                        .append(" on ")
                        .append(prefixAlias).append(".").append(conn.quote(leftLinkField))
                        .append(
                                " = "
                        )
                        .append("t").append(String.valueOf(startTableIndex)).append(".").append(conn.quote(rightLinkField));

                // For a nested prefix the left side of the link is the parent's table; for a
                // top-level prefix it stays the root's name.
                if (prefix.indexOf('.') != -1){
                    name = getJoinedTable(PathUtils.subpathWithoutLast(prefix));
                }

                FieldSchema fieldByPath = dataSchema.getObject(joinedTable).getFieldByPath(rightLinkField);
                // When the right-side field refers to several objects and has a selector column,
                // the join also requires that column to equal the offset of the left object's
                // name.
                if (fieldByPath.getRefCount() > 1 && fieldByPath.getSelector() != null){
                    joins
                        .append(" and ")
                        .append("t").append(String.valueOf(startTableIndex)).append(".").append(conn.quote(fieldByPath.getSelector()))
                        .append(" = ").append(fieldByPath.getOffset(name));
                }

                ObjectSchema source = null;
                // The left side of the link is the root object itself, so reuse this.source
                if (this.source.getName().equals(name)){
                    source = this.source;
                }
                else{
                    source = dataSchema.getObject(name);
                }

                FieldSchema fieldByPath1 = source.getFieldByPath(leftLinkField);
                // Same restriction for a left-side field that refers to several objects, using the
                // joined table's offset.
                if (fieldByPath1.getRefCount() > 1 && fieldByPath1.getSelector() != null){
                    joins
                        .append(" and ")
                        .append(prefixAlias).append(".").append(conn.quote(fieldByPath1.getSelector()))
                        .append(" = ").append(fieldByPath1.getOffset(joinedTable));
                }

                // Records the alias so longer prefixes and getField can refer to it.
                joinedPaths.put(prefix, String.valueOf(startTableIndex));
                count++;
                startTableIndex++;
            }
            while (!prefix.equals(subpath));

        }
        return count;
    }

    /**
     * True when the last node is not itself the link field, meaning it names an object whose field
     * points back to the previous object.
     */
    private boolean isReverseFinalLink(String path){
        return !PathUtils.lastNode(path).equals(extractDestinationField(path));
    }

    /**
     * Walks the path from the root schema and returns the field that forms the last link: the
     * token itself when it is a field of the current object, or, when the token names an object,
     * its selector or that object's field referring back to the current object.
     */
    private String extractDestinationField(String path){
        String destField = null;
        ObjectSchema source = this.source;
        StringTokenizer tokenizer = new StringTokenizer(path, ".");
        while (tokenizer.hasMoreTokens()){
            String token = tokenizer.nextToken();

            if (source.hasFieldByPath(PathUtils.pointer(token))){
                // A reference moves the walk to the object named by the selector, or else to the
                // field's first referenced object.
                if (source.getFieldByPath(PathUtils.pointer(token)).isReference()) {
                    if (PathUtils.selector(token) != null) {
                        source = dataSchema.getObject(PathUtils.selector(token));
                    }
                    else{
                        String refObjectName = source.getFieldByPath(token).getRefObjectName(0);
                        source = dataSchema.getObject(refObjectName);
                    }
                }
                destField = token;
            }
            else if (dataSchema.hasObject(PathUtils.pointer(token))){
                if (PathUtils.containsSelector(token)){
                    destField = PathUtils.selector(token);
                }
                else{
                    destField = dataSchema.getObject(PathUtils.pointer(token)).getFieldReferring(source.getName());
                }

                source = dataSchema.getObject(PathUtils.pointer(token));
            }
            else if (PathUtils.containsSelector(token)){
                destField = PathUtils.selector(token);
            }

        }

        return destField;
    }

    /**
     * For a forward link such as "customer", the join is parent.customer = child.id; for a reverse
     * link it is parent.id = child.<field referring back>.
     */
    private String getLeftLinkField(String path){
        return isReverseFinalLink(path) ? "id" : cutSelector(extractDestinationField(path));
    }

    private String getRightLinkField(String path){
        return isReverseFinalLink(path) ? cutSelector(extractDestinationField(path)) : "id";
    }

    /**
     * Drops a ":selector" suffix, so "owner:Company" gives "owner"; a colon in position zero is
     * kept.
     */
    private String cutSelector(String field){
        if (field.indexOf(":") > 0){
            return field.substring(0, field.indexOf(":"));
        }
        return field;
    }

    /**
     * Follows the same steps as extractDestinationField but returns the name of the object the
     * path ends on; a token that neither is a field nor names an object leaves the current object
     * unchanged.
     */
    private String getJoinedTable(String path){
        ObjectSchema source = this.source;
        StringTokenizer tokenizer = new StringTokenizer(path, ".");
        while (tokenizer.hasMoreTokens()){
            String token = tokenizer.nextToken();
            String toObjectName = PathUtils.pointer(token);
            if (source.hasFieldByPath(toObjectName)){
                String selector = PathUtils.selector(token);
                // The selector names the target object
                if (dataSchema.getObject(selector) != null) {
                    source = dataSchema.getObject(selector);
                }
                else{
                    // Otherwise follow the field's first referenced object
                    String refObjectName = source.getFieldByPath(toObjectName).getRefObjectName(0);
                    source = dataSchema.getObject(refObjectName);
                }
            }
            else if (dataSchema.getObject(toObjectName) != null){
                source = dataSchema.getObject(toObjectName);
            }

        }
        return source.getName();
    }

    /**
     * Counts prefixes joined by the last build across both passes, not the registered paths.
     */
    public int nJoins(){
        return joinedPaths.size();
    }

    public String getFieldWithAS(String path, Conn conn){
        return getFieldWithAS(path, conn, null);
    }

    /**
     * Appends an alias from encodePath, quoted only on MariaDB and HSQLDB.
     */
    public String getFieldWithAS(String path, Conn conn, String aggregate){
        StringBuilder builder = new StringBuilder();
        builder.append(getField(path, conn, aggregate));
        builder.append(" as ").append(quote(conn, encodePath(path)));
        return builder.toString();
    }

    /**
     * Wraps the column in aggregate( ... ) when an aggregate is given, so "max" with
     * "customer.name" gives " max(  t1.<name>)" if "customer" was joined as t1.
     */
    public String getField(String path, Conn conn, String aggregate){
        StringBuilder builder = new StringBuilder();
        builder.append(" ");
        if (StringUtils.notEmpty(aggregate)){
            builder.append(aggregate).append("( ");
        }

        if (PathUtils.isSingleNode(path)){
            builder.append("t").append(".").append(getField(source, path, conn));
        }
        else{
            // A path whose prefix was not built gives "tnull", since Java string concatenation
            // renders a missing alias as null.
            ObjectSchema objectSchema = PathUtils.lastButOneObject(source, path, dataSchema);
            String lastPart = PathUtils.lastNode(path);
            builder.
                append(" t").append(joinedPaths.get(PathUtils.subpathWithoutLast(path)))
                .append(".").append(getField(objectSchema, lastPart, conn));
        }

        if (StringUtils.notEmpty(aggregate)){
            builder.append(")");
        }
        return builder.toString();
    }

    private String quote(Conn conn, String text){
        if (conn.conf().type() == DatabaseType.MariaDB || conn.isHSQLDB()){
            return conn.quote(text);
        }

        return text;
    }

    public String getField(String path, Conn conn){
        return getField(path, conn, null);
    }

    /**
     * Gives the quoted column when the node is a field of the schema, the quoted "id" when it
     * names an object, and an empty string otherwise.
     */
    private String getField(ObjectSchema schema, String path, Conn conn){
        String str = "";
        if (schema.hasFieldByPath(PathUtils.pointer(path))){
            str = conn.quote(PathUtils.pointer(path));
        }
        else if (dataSchema.hasObject(PathUtils.pointer(path))){
            // A node naming another object resolves to that object's id column
            str = conn.quote("id");
        }
        return str;
    }

    /*
    * Encodes a path as a column alias. Encoded paths longer than 127 chars are replaced
    * by a generated key kept in the static map so that decodePath can restore them.
    * */
    public static String encodePath(String path){
        // The leading "_" is skipped again by decodePath. Example: "a.b:C" becomes "_a__b___C".
        StringBuilder builder = new StringBuilder();
        builder.append("_");
        for (int i = 0; i < path.length(); i++){
            char c = path.charAt(i);
            if (c == '.'){
                builder.append(DOT_CODE);
            }
            else if (c == ':'){
                builder.append(COLON);
            }
            else{
                builder.append(c);
            }
        }

        String s = builder.toString();

        // Longer aliases become "sqlpath__1", "sqlpath__2" and so on, with the encoded text kept
        // in the static map.
        if (s.length() > 127){
            String key = SQLPATH_PREFIX + index++;
            map.put(key, s);
            s = key;
        }
        return s;
    }

    /**
     * Keys made before clear ran are no longer in the map.
     */
    public static String decodePath(String str){
        if (str.startsWith(SQLPATH_PREFIX)){
            return decodePath(map.get(str));
        }

        int n = 0;
        StringBuilder builder = new StringBuilder();
        // Runs of underscores decode by length: one stays "_", two become ".", three become ":"
        // and longer runs are dropped.
        for (int i = 1; i < str.length(); i++){
            char c = str.charAt(i);
            if (c == '_'){
                n++;
            }
            else{
                flushUnderline(builder, n);
                n = 0;
                builder.append(c);
            }
        }

        flushUnderline(builder, n);

        return builder.toString();
    }

    /**
     * Called before each ordinary character and once at the end, so a trailing run is decoded too.
     */
    private static void flushUnderline(StringBuilder builder, int n){
        if (n == 1){
            builder.append('_');
        }
        else if (n == 2){
            builder.append('.');
        }
        else if (n == 3){
            builder.append(':');
        }
    }

    public int nPaths(){
        return leftPaths.size();
    }

    /**
     * Only the path sets and the static alias map are reset; the built joins and joinedPaths stay
     * until the next build.
     */
    public void clear() {
        leftPaths.clear();
        innerPaths.clear();
        index = 1;
        map.clear();
    }

    /**
     * Returns the backing set itself, so changes made through it do not clear the built flag.
     */
    public Collection getLeftPaths() {
        return leftPaths;
    }

    /**
     * Returns the first link path found in field order, or null.
     */
    public static String findPathBetweenObjects(ObjectSchema source, ObjectSchema target){
        String path = null;
        // The first pass looks only for a direct reference to the target; the second also recurses
        // into each referenced object other than the source itself.
        for (int depth = 1; depth <= 2 && path == null ; depth++) {
            for (FieldSchema field : source.getRefFieldsIncludingToParent()) {
                for (int i = 0; i < field.getRefCount(); i++) {
                    if (target.getName().equals(field.getRefObjectName(i))) {
                        path = getLinkPath(field, i);
                    }
                    else if (depth == 2 && !source.getName().equals(field.getRefObjectName(i))) {
                        ObjectSchema connectedObject = field.getRefObject(i);
                        String otherDepth = findPathBetweenObjects(connectedObject, target);
                        if (otherDepth != null) {
                            // A two-hop result reads like "order.customer", the link to the
                            // connected object followed by its path to the target.
                            path = getLinkPath(field, i) + "." + otherDepth;
                        }
                    }

                    if (path != null) {
                        break;
                    }
                }

                if (path != null) {
                    break;
                }
            }
        }
        return path;

    }

    /**
     * Adds ":Object" only when the field refers to several objects; for example "owner" refers to
     * Person and Company and gives "owner:Company".
     */
    private static String getLinkPath(FieldSchema field, int i) {
        return field.getName() + (field.getRefCount() > 1 ? ":" + field.getRefObjectName(i) : "");
    }

    public boolean containsLeft(String path) {
        return leftPaths.contains(path);
    }

    public static List<String> extractPathsFromTemplate(String template){
        return extractPathsFromTemplate(template, null, null, null);
    }

    /**
     * Collects the text inside each [...] tag in order of appearance, keeping duplicates and
     * dropping empty tags; text after an unclosed "[" is not returned.
     */
    public static List<String> extractPathsFromTemplate(String template, String rootObjectPath, ObjectSchema root, DataSchema dataSchema){
        List arrayList = Lists.newArrayList();
        boolean inside = false;
        String currentPath = "";
        for (int j = 0; j < template.length(); j++){
            char c = template.charAt(j);
            if (c == '['){
                inside = true;
            }
            else if (c == ']'){
                // Empty brackets yield no path
                if (!currentPath.equals("")){
                    // A relative path gets the root path in front: with rootObjectPath "r",
                    // "[a.b]" becomes "r.a.b".
                    if (rootObjectPath != null && !isFullPath(currentPath, rootObjectPath, root, dataSchema)){
                        currentPath = rootObjectPath + "." + currentPath;
                    }

                    arrayList.add(currentPath);
                    currentPath = "";
                }
                inside = false;
            }
            else if (inside) {
                currentPath+=c;
            }
        }
        return arrayList;
    }

    private static boolean isFullPath(String path, String rootObjectPath, ObjectSchema root, DataSchema dataSchema) {
        // With a null root this is always false, so every path gets the root path in front.
        boolean isFullPath = (path.startsWith(rootObjectPath + ".") || path.startsWith(rootObjectPath + ":")) && !isLoop(root, rootObjectPath);

        if (isFullPath){
            // Checks whether every node of the path resolves to a field in the schema tree
            ObjectSchema source = root;
            // Walks the nodes from the root schema; a node past a non-reference field, or one that
            // is not a field, means the path is not full.
            for (String objectPath : Arrays.asList(path.split("\\."))){
                if (source == null){
                    return false;
                }

                FieldSchema fieldByPath = source.getFieldByPath(PathUtils.pointer(objectPath));
                source = null;
                if (fieldByPath != null){
                    if (fieldByPath.isReference()) {
                        source = dataSchema.getObject(PathUtils.selector(objectPath) != null ? PathUtils.selector(objectPath) : fieldByPath.getRefObjectName(0));
                    }
                }
                else{
                    return false;
                }
            }
        }

        return isFullPath;
    }

    /**
     * True when the root field is a reference to the root's own object; for such a root "parent",
     * a path "parent.name" is not full and becomes "parent.parent.name".
     */
    private static boolean isLoop(ObjectSchema root, String rootObjectPath) {
        return root != null && root.getFieldByPath(rootObjectPath).isReference() && root.getFieldByPath(rootObjectPath).getRefObjectName(0).equals(root.getName());
    }

    /**
     * Swaps each tag for its quoted path and wraps the whole template in parentheses.
     */
    public String replaceTagsWithIdentifiers(String template, Conn conn){
        String copy = template;
        Set<String> currentObjectPaths = new HashSet(extractPathsFromTemplate(template));
        // Brackets are doubled before the tags are replaced; a tag that is not replaced, such as
        // "[]", stays as "[[]]".
        String replaced = copy.replaceAll("\\[", "[[").replaceAll("\\]", "]]");
        for (String path : currentObjectPaths){
            replaced = replaced.replaceAll("\\[\\[" + path + "\\]\\]", conn.quote(path));
        }
        return "( " + replaced + " )";
    }

    /**
     * Swaps each tag for its column reference from getField, so multi-node paths need build to
     * have run first.
     */
    public String handleCondition(String template, Conn conn){
        String copy = template;
        Set<String> currentObjectPaths = new HashSet(extractPathsFromTemplate(template));
        String replaced = copy.replaceAll("\\[", "[[").replaceAll("\\]", "]]");
        for (String path : currentObjectPaths) {
            String inline = "";
            if (PathUtils.isSingleNode(path)){
                // A single node with a selector also restricts the selector column to the matching offset
                if (PathUtils.containsSelector(path)){
                    FieldSchema fieldByPath = source.getFieldByPath(PathUtils.pointer(path));
                    if (fieldByPath != null && fieldByPath.getSelector() != null) {
                        // An offset of -1 adds no restriction; otherwise a tag such as
                        // "[owner:Company]" becomes " t.<selector> = <offset> and  t.<owner>".
                        int offset = fieldByPath.getOffset(PathUtils.selector(path));
                        if (offset != -1) {
                            inline = getField(fieldByPath.getSelector(), conn) + " = " + offset + " and ";
                        }
                    }
                }
            }
            replaced = replaced.replaceAll("\\[\\[" + path + "\\]\\]", inline + getField(path, conn));
        }
        return "( " + replaced + " )";
    }

    /*
    * Returns the longest leading subpath of the first path that resolves to a field
    * and that all the given paths extend, or null if there is none.
    * */
    public static String findOutNotExtendingBasis(ObjectSchema nonSub, Collection<String> paths) {
        String notIncluded = null;
        if (paths.size() > 0){
            String path = paths.iterator().next();
            StringBuilder partial = new StringBuilder();

            // Stops while one node remains, so the last node of the first path is never part of
            // the result.
            while (PathUtils.isMultiNode(path)){
                if (partial.length() > 0){
                    partial.append(".");
                }

                partial.append(PathUtils.firstNode(path));
                path = PathUtils.subpathWithoutFirst(path);
                if (nonSub.getFieldByPathIncludingSubs(partial.toString()) != null) {
                    // check whether all the paths start with the same partial
                    boolean allsimilar = true;
                    for (String path1 : paths) {
                        if (!path1.startsWith(partial.toString() + ".")) {
                            allsimilar = false;
                            break;
                        }
                    }

                    // Later, longer matches overwrite earlier ones: for "a.b.c" and "a.b.d", with
                    // "a" and "a.b" both resolving, the result is "a.b".
                    if (allsimilar) {
                        notIncluded = partial.toString();
                    }
                }
            }
        }
        return notIncluded;
    }

    /**
     * There is no matching reset, and the flag only takes effect on the next build.
     */
    public void forceOuterJoins() {
        this.forceOuterJoins = true;
    }
}
