/*
 * Keeps a tree of named nodes in one table, whose rows carry id, name, parent and ordinal_number,
 * with a parent of 0 marking a root. load rebuilds the tree in memory from the flat row list, and
 * move, reorder and unsort rewrite where nodes sit. The remove methods delete a node while
 * handling the rows in other tables that point at it, as listed by refs. The two removals that
 * rewrite those references run in one transaction and roll back on SQLException.
 */
package dao;

import common.base.HasId;
import common.base.TreeNode;
import common.db.Aggregate;
import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import util.sql.SqlUpdate;

public abstract class TreeDao<P extends TreeNode<P> & HasId> extends Dao.Persisted<P> {

    /**
     * Describes a table that refers to nodes: field holds the node id. In a link table,
     * fieldToMainTable holds the id of the other linked entity; plain refs leave it empty.
     */
    public static class Ref {
        public final String object;
        public final String field;
        public final String fieldToMainTable;
        public final boolean isLinkTable;

        private Ref(String object, String field, String fieldToMainTable, boolean isLinkTable) {
            this.object = object;
            this.field = field;
            this.fieldToMainTable = fieldToMainTable;
            this.isLinkTable = isLinkTable;
        }

        public static Ref linkTable(String object, String field, String fieldToMainTable) {
            return new Ref(object, field, fieldToMainTable, true);
        }

        public static Ref ref(String object, String field) {
            return new Ref(object, field, "", false);
        }
    }

    public abstract String objectName();
    public abstract String getName(P rec);
    public abstract List<Ref> refs();

    /**
     * Selects only these four columns, so model can rely on no others.
     */
    public SqlSelect select(Conn conn) {
        SqlSelect sql = new SqlSelect(objectName(), conn);
        sql.select("id");
        sql.select("name");
        sql.select("parent");
        sql.select("ordinal_number");
        return sql;
    }

    @Override
    protected int insert(P rec, Conn conn) throws SQLException {
        SqlUpdate sql = new SqlUpdate(objectName(), conn);
        sql.setNew("name", getName(rec));
        sql.setNew("parent", rec.parentId());
        return sql.inserted();
    }

    @Override
    protected void update(P rec, P stored, Conn conn) throws SQLException {
        SqlUpdate sql = new SqlUpdate(objectName(), conn);
        sql.setIfChanged("name", getName(rec), getName(stored));
        sql.setIfChanged("parent", rec.parentId(), stored.parentId());
        sql.updateWithId(rec.getId());
    }

    /**
     * Groups rows by parent id, takes the rows with parent 0 as roots and builds each subtree.
     * Roots are sorted with the comparator of the first loaded row. Nodes whose chain of parents
     * never reaches a root are not included.
     */
    public List<P> load(Conn conn) throws SQLException {
        List<P> list = super.load(conn);
        if (list.isEmpty())
            return Collections.emptyList();
        P root = list.get(0);
        Map<Integer, List<P>> parentIdToNodes = list.stream().collect(Collectors.groupingBy(TreeNode::parentId));
        return list.stream()
                .filter(node -> node.parentId() == 0)
                .map(node -> buildSubtree(node, 0, parentIdToNodes))
                .sorted(root.comparator())
                .collect(Collectors.toList());
    }

    public List<P> loadFlat(Conn conn) throws SQLException {
        return TreeNode.flatten(load(conn));
    }

    /**
     * Roots get level 0, and each step down adds 1. Leaves only receive their level, while other
     * nodes receive their sorted children and their level together.
     */
    private P buildSubtree(P node, int level, Map<Integer, List<P>> parentIdToNodes) {
        List<P> children = parentIdToNodes.getOrDefault(node.getId(), Collections.emptyList());
        return children.isEmpty() ?
                node.withLevel(level) :
                node.withChildren(children.stream()
                        .map(child -> buildSubtree(child, level + 1, parentIdToNodes))
                        .sorted(node.comparator())
                        .collect(Collectors.toList()), level);
    }

    /**
     * Sums the references across all refs and deletes the node only when the total is 0, so a
     * non-zero return means nothing was removed. Example: 2 referencing rows in one table and 1 in
     * another return 3, and the node is kept.
     */
    public int tryRemove(P rec, Conn conn) throws SQLException {
        int count = 0;
        for (Ref ref : refs()) {
            count += getRefCount(rec, ref.object, ref.field, conn);
        }
        if (count == 0) {
            remove(rec, conn);
        }
        return count;
    }

    public void removeWithReplacement(P rec, P replacement, Conn conn) throws SQLException {
        conn.begin();
        try {
            remove(rec, conn);
            for (Ref ref : refs()) {
                // For a link table, referredIds lists the entities already linked to the
                // replacement. Moving their links from rec would duplicate those links, so the
                // update skips them and the following delete drops rec's leftover links instead.
                // Example: if A and B link to rec and A also links to the replacement, B's link
                // moves and A's link to rec is deleted. Plain refs get an empty list, so all their
                // references are moved.
                List<Integer> referredIds = getReferredToParent(ref, replacement, conn);

                SqlUpdate sql = new SqlUpdate(ref.object, conn);
                sql.set(ref.field, replacement);
                sql.condition(ref.field, rec);
                if (!referredIds.isEmpty())
                    sql.not(ref.fieldToMainTable, referredIds);
                sql.update();

                if (ref.isLinkTable && !referredIds.isEmpty()) {
                    SqlUpdate sqlDel = new SqlUpdate(ref.object, conn);
                    sqlDel.condition(ref.field, rec);
                    sqlDel.condition(ref.fieldToMainTable, referredIds);
                    sqlDel.delete();
                }
            }
            conn.commit();
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally {
            // Runs on every path, after both commit and rollback.
            conn.restoreAutoCommit();
        }
    }

    /**
     * Only link tables are queried; plain refs give an empty list.
     */
    public List<Integer> getReferredToParent(Ref ref, P rec, Conn conn) throws SQLException {
        List<Integer> referredTo = Collections.emptyList();
        if (ref.isLinkTable) {
            SqlSelect select = new SqlSelect(ref.object, conn);
            select.select(ref.fieldToMainTable);
            select.condition(ref.field, rec);
            referredTo = select.getIntList(ref.fieldToMainTable);
        }
        return referredTo;
    }

    public void removeWithRefs(P rec, Conn conn) throws SQLException {
        conn.begin();
        try {
            remove(rec, conn);
            for (Ref ref : refs()) {
                // Link rows are deleted outright, while plain references are reset to 0 rather
                // than deleted.
                if (ref.isLinkTable) {
                    SqlUpdate sql = new SqlUpdate(ref.object, conn);
                    sql.condition(ref.field, rec);
                    sql.delete();
                } else {
                    SqlUpdate sql = new SqlUpdate(ref.object, conn);
                    sql.set(ref.field, 0);
                    sql.condition(ref.field, rec);
                    sql.update();
                }
            }
            conn.commit();
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally {
            conn.restoreAutoCommit();
        }
    }

    private void remove(P rec, Conn conn) throws SQLException {
        SqlUpdate sqlDel = new SqlUpdate(objectName(), conn);
        sqlDel.condition("id", rec);
        sqlDel.delete();
    }

    private int getRefCount(P rec, String refObj, String refField, Conn conn) throws SQLException {
        SqlSelect sql = new SqlSelect(refObj, conn);
        sql.select(Aggregate.COUNT, "id");
        sql.condition(refField, rec);
        return sql.getInt("id");
    }

    /**
     * Changes only the parent; ordinal_number keeps its old value.
     */
    public void move(P rec, P target, Conn conn) throws SQLException {
        SqlUpdate sql = new SqlUpdate(objectName(), conn);
        sql.set("parent", target);
        sql.updateWithId(rec.getId());
    }

    /**
     * Queues one batched update per node, numbering the nodes from 1 in list order and moving all
     * of them under target. Example: [C, A, B] gives C = 1, A = 2, B = 3. An empty list writes
     * nothing.
     */
    public void reorder(List<P> nodes, P target, Conn conn) throws SQLException {
        if (nodes.isEmpty())
            return;

        SqlUpdate upd = new SqlUpdate(objectName(), conn);
        for (int i = 1; i <= nodes.size(); i++) {
            upd.set("ordinal_number", i);
            upd.set("parent", target);
            upd.condition("id", nodes.get(i - 1));
            upd.addBatch();
        }
        upd.update();
    }

    /**
     * Resets ordinal_number to 0 for every direct child of target.
     */
    public void unsort(P target, Conn conn) throws SQLException {
        SqlUpdate upd = new SqlUpdate(objectName(), conn);
        upd.set("ordinal_number", 0);
        upd.condition("parent", target);
        upd.update();
    }
}
