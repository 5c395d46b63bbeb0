/*
 * Nodes expose their children, a level and an ordinal number, and rebuild themselves through
 * withChildren and withLevel. Sorting compares ordinal number first and toString second. flatten
 * walks each root depth-first, adding each node before its children. The sum helpers total a
 * Weight over each subtree into a map keyed by node.
 */
package common.base;

import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

// Model of a node in a hierarchy, with helpers for ordering, flattening and summing trees
public interface TreeNode<T> {
    interface Weight<T> {
      T add(T w);

      boolean isZero();
    }

    int parentId(); // parent node id

    Collection<T> children(); // children of the node

    T withChildren(List<T> children, int level);

    T withLevel(int level);

    int level();

    int ordinalNumber();

    /**
     * Ties on ordinal number fall back to an alphabetical comparison of toString.
     */
    default Comparator<TreeNode<T>> comparator() {
        return (o1, o2) -> ComparisonChain.start()
                .compare(ordinalNumber(o1), ordinalNumber(o2))
                .compare(o1, o2, alphaComparator())
                .result();
    }

    // nodes without an ordinal number are sorted after the numbered ones
    default int ordinalNumber(TreeNode<T> o) {
        int ord = o.ordinalNumber();
        // E.g. ordinals 3, 0 and 1 sort as 1, then 3, then the unnumbered node, which is treated
        // as 1000000.
        return ord == 0 ? 1000000 : ord;
    }

    default Comparator<TreeNode<T>> alphaComparator() {
        return Comparator.comparing(TreeNode::toString);
    }

    default String paddedName() {
        // Each level adds three spaces, e.g. level 2 puts six spaces before the name.
        return level() != 0 ? Strings.repeat("   ", level()) + toString() : toString();
    }

    static <N extends TreeNode<N>> List<N> flatten(List<N> source) {
        var list = Lists.<N>newArrayList();
        source.forEach(n -> appendToList(n,list));
        return list;
    }

    static <N extends TreeNode<N>> void appendToList(N node, List<N> list) {
        // Adding the node before recursing gives preorder, so a parent always precedes its
        // descendants.
        list.add(node);
        node.children().forEach(n -> appendToList(n,list));
    }

    static <N extends TreeNode<N>,R> List<R> flattenTree(List<N> source, Map<N,R> map) {
      var result = Lists.<R>newArrayList();
      // Only the nodes in source are visited, not their children; nodes missing from the map are
      // skipped and source order is kept.
      for (var node : source) {
        if (map.containsKey(node)) {
          result.add(map.get(node));
        }
      }
      return result;
    }

    static <N extends TreeNode<N>,R extends Weight<R>> Map<N,R> sum(List<N> source, Function<N,R> accessor) {
      HashMap<N,R> result = Maps.newHashMap();
      source.forEach(s -> sum(s,accessor,result));
      return result;
    }

    // adds up the weights of the node and its subtree; only non-zero sums are stored in the map
    static <N extends TreeNode<N>,R extends Weight<R>> R sum(N source, Function<N,R> accessor, Map<N,R> result) {
      // Children are summed first, which also records their own sums in result; for a leaf, reduce
      // gives an empty Optional.
      var kids = source.children().stream().map(k -> sum(k,accessor,result)).reduce(Weight::add);
      var sum = accessor.apply(source);
      // The node's own weight is the receiver of add, with the children's total as the argument,
      // when any children exist.
      sum = kids.map(sum::add).orElse(sum);
      if (!sum.isZero()) {
        result.put(source,sum);
      }
      // A zero sum is still returned, so the parent's total includes it even though it is not
      // stored.
      return sum;
    }
  }
