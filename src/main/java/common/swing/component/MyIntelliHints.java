/*
 * Type-ahead hints for a text component, fed in one of two modes: a searcher that returns matching
 * items, or a loader that returns a Result holding items plus per-part counts, which are also
 * passed to the updater. updateHints chooses what the popup list holds: nothing or a min-length
 * warning for short input, the items when their total count is between 1 and maxResults, or a
 * narrow-the-search warning above that. Warnings are plain Strings, so createList paints them gray
 * and acceptHint never forwards them to the acceptor.
 */
package common.swing.component;

import com.jidesoft.swing.StyledLabel;

import common.base.dict.Dict;
import common.base.util.ArrayUtils;
import common.base.util.CollectionUtils;
import common.swing.component.list.renderer.MyListRenderer;
import common.swing.util.Colors;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.text.JTextComponent;

public class MyIntelliHints<T> extends MyAbstractListIntelliHints {

  /**
   * Search outcome in which counts keeps one entry per joined part, and items may be empty even
   * when the counts are not.
   */
  public static class Result<T> {

    public final int[] counts;
    public final List<T> items;

    public Result(int count) {
      counts = new int[]{count};
      items = Collections.emptyList();
    }

    public Result(List<T> items, int count) {
      this(items, new int[]{count});
    }

    private Result(List<T> items, int[] counts) {
      this.items = items;
      this.counts = counts;
    }

    public static <T> Result<T> empty() {
      return new Result<>(0);
    }

    public int count() {
      return sum(counts);
    }

    private int sum(int[] a) {
      int sum = 0;
      for (int i : a) {
        sum += i;
      }
      return sum;
    }

    public Result<T> join(Result<T> other) {
      int[] counts = ArrayUtils.join(this.counts, other.counts);
      List<T> items = CollectionUtils.join(this.items, other.items);
      return new Result<>(items, counts);
    }

    /**
     * Over the limit, items are dropped but counts are kept, so count() still reports the total;
     * e.g. counts {20, 15} with max 30 gives no items and count 35.
     */
    public Result<T> max(int max) {
      if (count() <= max) return this;
      return new Result<>(Collections.emptyList(), counts);
    }

  }

  private final Function<String, List<T>> searcher;
  private final Function<String, Result<T>> loader;
  private final Consumer<T> acceptor;
  private final Consumer<List<Integer>> updater;
  private MyListRenderer renderer;

  private int minSymbolsToSearch = 3;
  private int maxResults = 30;
  private boolean showWarnings;

  private MyIntelliHints(JTextComponent lookedComponent, Function<String, List<T>> searcher,
                         Function<String, Result<T>> loader, Consumer<T> acceptor, Consumer<List<Integer>> updater) {
    super(lookedComponent);
    this.searcher = searcher;
    this.acceptor = acceptor;
    this.loader = loader;
    this.updater = updater;
  }

  public static <T> MyIntelliHints<T> install(JTextComponent lookedComponent, Function<String, List<T>> searcher, Consumer<T> acceptor) {
    return new MyIntelliHints<>(lookedComponent, searcher, null, acceptor, null);
  }

  /**
   * The updater is called on every search in this mode, so it must not be null.
   */
  public static <T> MyIntelliHints<T> installLoader(JTextComponent lookedComponent, Function<String, Result<T>> loader, Consumer<T> acceptor, Consumer<List<Integer>> updater) {
    return new MyIntelliHints<>(lookedComponent, null, loader, acceptor, updater);
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean updateHints(String enteredText) {
    // With the default of 3, input "ab" shows the warning only when showWarnings is set; otherwise
    // false is returned and no list is filled.
    if (enteredText.length() < minSymbolsToSearch) {
      if (showWarnings) {
        getList().setVisibleRowCount(1);
        setListData(new String[]{Dict.getBase().get("msg.inputMinSymbolsForSearching", minSymbolsToSearch)});
        return true;
      }
    } else {
      List<T> data;
      int count;
      if (loader == null) {
        data = searcher.apply(enteredText);
        count = data.size();
      } else {
        Result<T> result = loader.apply(enteredText);
        count = result.count();
        data = result.items;

        // Counts go to the updater before the count checks, so it also hears about zero and
        // over-limit results.
        List<Integer> countryCounts = Arrays.stream(result.counts).boxed().collect(Collectors.toList());
        updater.accept(countryCounts);
      }
      if (count > 0) {
        // For example, with maxResults 30, 12 hits show 12 rows, while 45 hits show the warning
        // or, without showWarnings, return false.
        if (count <= maxResults) {
          getList().setVisibleRowCount(count);
          setListData(data.toArray());
          return true;
        }
        else if (showWarnings) {
          getList().setVisibleRowCount(1);
          setListData(new String[]{Dict.getBase().get("msg.typeMoreSymbolsToNarrowResults", count)});
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void acceptHint(Object hint) {
    // String values are warning rows, so choosing one does nothing; a hint type of String would
    // therefore never reach the acceptor.
    if (hint != null && !(hint instanceof String))
      acceptor.accept((T) hint);
  }

  public <H extends MyIntelliHints> H renderer(BiConsumer<StyledLabel, T> itemPainter) {
    renderer = new MyListRenderer(itemPainter);
    return (H) this;
  }

  @Override
  protected JList createList() {
    final JList lst = super.createList();
    BiConsumer<StyledLabel, String> msgPainter = (lbl, m) -> lbl.setForeground(Colors.GRAY_DARKER);
    // The list's default renderer is kept so items with no custom renderer still use it, drawn
    // from toString or a single space for null. The renderer field is read on every paint, so
    // calling renderer() after the list exists still applies.
    final ListCellRenderer cellRenderer = lst.getCellRenderer();
    MyListRenderer msgRenderer = new MyListRenderer(msgPainter);
    // String values are messages (warnings), other values are hint items
    lst.setCellRenderer((list, value, index, isSelected, cellHasFocus) ->
      renderer != null && !(value instanceof String) ?
      renderer.getListCellRendererComponent (list, value, index, isSelected, cellHasFocus) :
      value instanceof String ?
      msgRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus) :
      cellRenderer.getListCellRendererComponent(list, value == null ? " " : value.toString(), index, isSelected, cellHasFocus))
    ;
    return lst;
  }

  public <H extends MyIntelliHints> H minSymbols(int minSymbolsToSearch) {
    this.minSymbolsToSearch = minSymbolsToSearch; return (H) this;
  }

  public <H extends MyIntelliHints> H maxResults(int maxResults) {
    this.maxResults = maxResults; return (H) this;
  }

  public <H extends MyIntelliHints> H showWarnings() {
    showWarnings = true; return (H) this;
  }

}
